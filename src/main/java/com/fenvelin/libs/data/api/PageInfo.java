/*
 * Tracks the state of a paged query and turns it into paging parameters for the API or the local
 * database. The state is the page number, page count, page size, total results and last result id.
 * Callers move with nextPage, previousPage and firstPage, then feed each response back through
 * mergeWithPaginatedQueryResult, which updates the page count, page number and total. Moving to
 * another page clears the cancelled flag. Parceling keeps the counters and a type-tagged last id,
 * but not the last-page or cancelled flags, which come back false.
 */
package com.fenvelin.libs.data.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvelin.libs.sityapi.Identifiable;
import com.fenvelin.libs.sityapi.pagination.PaginatedQueryParams;
import com.fenvelin.libs.sityapi.pagination.PaginatedQueryResult;

public abstract class PageInfo implements Parcelable, QueryCommandable {
    protected int mPageNumber;
    protected int mMaxPages;
    protected int mItemsPerPage;
    protected int mTotalResults = Integer.MAX_VALUE;
    protected Object mLastIDResult;
    protected boolean mIsLast = false;
    protected boolean mCancelled = false;
    protected String mLastIDResultType;

    /**
     * Reads in the same order writeToParcel writes; the string tag written there selects how to
     * read the last id, and a null or unknown tag leaves it null.
     */
    protected PageInfo(Parcel parcel) {
        mPageNumber = parcel.readInt();
        mMaxPages = parcel.readInt();
        mItemsPerPage = parcel.readInt();
        mTotalResults = parcel.readInt();
        mLastIDResultType = parcel.readString();
        if (mLastIDResultType != null) {
            if (mLastIDResultType.equals(Integer.class.toString())){
                mLastIDResult = parcel.readInt();
            } else if (mLastIDResultType.equals(Long.class.toString())){
                mLastIDResult = parcel.readLong();
            } else if (mLastIDResultType.equals(String.class.toString())){
                mLastIDResult = parcel.readString();
            }
        }

    }

    public PageInfo(int pageNumber, int itemsPerPage, int maxPage, Object lastIDResult) {
        mPageNumber = pageNumber;
        mItemsPerPage = itemsPerPage;
        mMaxPages = maxPage;
        mLastIDResult = lastIDResult;
        mTotalResults = 0;
    }

    public PageInfo(int itemsPerPage) {
        // Starts at page 1 with a page count of -1 and a last id of -1, boxed as an Integer, which
        // buildObjectForAPI then sends as the last result id.
        this(1, itemsPerPage, -1, -1);
    }



    public int getPageNumber() {
        return mPageNumber;
    }

    public int getMaxPages() {
        return mMaxPages;
    }

    public int getTotalResultsCount() {
        return mTotalResults;
    }

    public Object getLastIDResult() {
        return mLastIDResult;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    public void setCancelled(boolean cancelled) {
        mCancelled = cancelled;
    }

    public void nextPage() {
        mPageNumber++;
        mCancelled = false;
    }

    public void previousPage() {
        // Stops at 0, one below the 1 that firstPage uses as the first page.
        if (mPageNumber > 0) {
            mPageNumber--;
            mCancelled = false;
        }
    }

    public void firstPage() {
        mPageNumber = 1;
        mCancelled = false;
        // With no last id, the next request carries no last result id.
        mLastIDResult = null;
        mIsLast = false;
    }

    public void flagAsLastPage() {
        mIsLast = true;
    }
    public boolean isLastPage() {
        return mIsLast;
    }

    @Override
    public PaginatedQueryParams buildObjectForAPI() {
        // A page size of 0 or less means no paging parameters at all.
        if (mItemsPerPage <= 0) {
            return null;
        }
        PaginatedQueryParams paginatedQueryParams = new PaginatedQueryParams();
        paginatedQueryParams.setPageSize(mItemsPerPage);
        paginatedQueryParams.setPageNumber(mPageNumber);


        if (mLastIDResult != null) {
            // The last id must be an Integer here; a Long or String would throw
            // ClassCastException.
            Integer lastIDnum = (Integer)mLastIDResult ;
            paginatedQueryParams.setLastResultId((int)lastIDnum);
        }

        return paginatedQueryParams;
    }

    @Override
    public PaginatedQueryParams buildObjectForLocalDatabase() {
        return buildObjectForAPI();
    }

    public void mergeWithPaginatedQueryResult(PaginatedQueryResult paginatedQueryResult) {
        if (paginatedQueryResult == null) {
            return;
        }
        // The page count comes from the response when given; otherwise an empty page means the
        // previous one was last, e.g. an empty page 4 gives 3 pages, or 0 when the page number is
        // absent, and a non-empty page leaves the count unbounded at Integer.MAX_VALUE.
        if (paginatedQueryResult.getMaxPages() != null) {
            mMaxPages = paginatedQueryResult.getMaxPages();
        } else if (paginatedQueryResult.getResults().isEmpty()) {
            mMaxPages = paginatedQueryResult.getPageNumber() == null ? 0 : paginatedQueryResult.getPageNumber() - 1;
        } else {
            mMaxPages = Integer.MAX_VALUE;
        }

        if (paginatedQueryResult.getPageNumber() != null) {
            mPageNumber = paginatedQueryResult.getPageNumber();
        }
        if (paginatedQueryResult.getTotalResults() != null) {
            mTotalResults = (int)paginatedQueryResult.getTotalResults();
        } else {
            // Without a total, only this page's result count is kept, e.g. 20 results give a total
            // of 20.
            mTotalResults = paginatedQueryResult.getResults().size();
        }
        if (paginatedQueryResult.getResults().size() > 0) {
            Object lastIDResult = paginatedQueryResult.getResults().get(paginatedQueryResult.getResults().size() - 1);
            if (lastIDResult instanceof Identifiable) {
            }
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(mPageNumber);
        parcel.writeInt(mMaxPages);
        parcel.writeInt(mItemsPerPage);
        parcel.writeInt(mTotalResults);

        // Each branch writes a tag from Class.toString followed by the value, matching the reader
        // in the Parcel constructor; a last id of any other type is written as no last id.
        if (mLastIDResult instanceof Integer) {
            parcel.writeString(Integer.class.toString());
            parcel.writeInt((int)mLastIDResult);
        } else if (mLastIDResult instanceof Long) {
            parcel.writeString(Long.class.toString());
            parcel.writeLong((long)mLastIDResult);
        } else if (mLastIDResult instanceof String) {
            parcel.writeString(String.class.toString());
            parcel.writeString((String)mLastIDResult);
        } else {
            // the reader always expects a type tag; null means no last ID
            parcel.writeString(null);
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }
}
