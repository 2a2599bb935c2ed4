/*
 * Holds the three values of one scan, set once in the constructor and never changed by this class;
 * getRawBytes hands back the very array it was given, so changes to it are seen by every holder.
 */
package com.belveria.barcode;

/**
 * Result of a barcode scan made by an outside scanner app: contents, format name and raw bytes,
 * each null when the scanner did not give it.
 */
public class ScanResult {

    private final String mContents;
    private final String mFormatName;
    private final byte[] mRawBytes;

    public ScanResult(String contents, String formatName, byte[] rawBytes) {
        mContents = contents;
        mFormatName = formatName;
        mRawBytes = rawBytes;
    }

    public String getContents() {
        return mContents;
    }

    public String getFormatName() {
        return mFormatName;
    }

    public byte[] getRawBytes() {
        return mRawBytes;
    }
}
