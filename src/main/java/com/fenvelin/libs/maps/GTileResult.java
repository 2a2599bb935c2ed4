/*
 * Pairs a downloaded tile with one of the status codes below; the constructor accepts any int and
 * does not check it against them.
 */
package com.fenvelin.libs.maps;

public class GTileResult {
    public static final int STATUS_OK = 200;
    public static final int STATUS_ERROR = 500;
    public static final int STATUS_NOT_FOUND = 404;
    public static final int STATUS_EXISTS = 100;

    private GTile mTile;
    private int mStatus;

    public GTileResult(GTile tile, int status) {
        mTile = tile;
        mStatus = status;
    }

    public GTile getTile() {
        return mTile;
    }

    public int getStatus() {
        return mStatus;
    }
}
