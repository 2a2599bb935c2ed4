/*
 * Holds pagination settings (page number, page size, page limit and last result id) that become
 * PaginatedQueryParams. The same object serves both the API and the local database. Parcel
 * handling is left to the parent. NONE has no page size and so produces no paging parameters.
 * COUNT_ONLY asks for one item per page.
 */
package com.belveria.data.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvelin.libs.data.api.PageInfo;
import com.fenvelin.libs.sityapi.pagination.PaginatedQueryParams;

public class STPageInfo extends PageInfo {

    public static final int DEFAULT_ITEMS_PER_PAGE = 10;

    public STPageInfo(int itemsPerPage)
    {
        // Starts at page 1 with no page limit (-1). The -1 last id is boxed to an Integer, so
        // STPageInfo(10) later sends page 1, size 10 and last result id -1.
        this(1,itemsPerPage,-1,-1);
    }

    public STPageInfo(int page, int itemsPerPage, int maxPages, Object lastIDResult)
    {
        super(page, itemsPerPage, maxPages, lastIDResult);
        // The fields are assigned again after the parent call, so these values hold whatever the
        // parent constructor stored.
        mPageNumber = page;
        mItemsPerPage = itemsPerPage;
        mMaxPages = maxPages;
        mLastIDResult = lastIDResult;
        mTotalResults = 0;
    }

    @Override
    public PaginatedQueryParams buildObjectForAPI()
    {
        // A page size of zero or less means no paging, and the method returns null, as it does for
        // NONE.
        if (mItemsPerPage<=0) {
            return null;
        }
        PaginatedQueryParams pageParams = new PaginatedQueryParams();
        pageParams.setPageSize(mItemsPerPage);
        pageParams.setPageNumber(mPageNumber);
        if (mLastIDResult != null) {
            // The cast requires an Integer last id. A non-null id of another type throws
            // ClassCastException.
            pageParams.setLastResultId((Integer) mLastIDResult);
        }
        return pageParams;
    }

    @Override
    public PaginatedQueryParams buildObjectForLocalDatabase()
    {
        return buildObjectForAPI();
    }

    // Parcelable related implementation

    protected STPageInfo(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest,flags);
    }

    public static final Parcelable.Creator<STPageInfo> CREATOR = new Parcelable.Creator<STPageInfo>() {
        @Override
        public STPageInfo createFromParcel(Parcel in) {
            return new STPageInfo(in);
        }

        @Override
        public STPageInfo[] newArray(int size) {
            return new STPageInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public static final STPageInfo NONE = new STPageInfo(1,-1,-1,null);
    /**
     * COUNT_ONLY uses page Integer.MAX_VALUE, page size 1 and a single-page limit.
     */
    public static final STPageInfo COUNT_ONLY = new STPageInfo(Integer.MAX_VALUE,1,1,null);
}
