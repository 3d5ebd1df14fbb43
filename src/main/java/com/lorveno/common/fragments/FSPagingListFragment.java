/*
 * Drives page-by-page loading of a list from the web service helper, leaving subclasses to start
 * each request, parse each reply and empty their own rows. getNextPageOfItems advances mPageNumber
 * and asks fetchPageOfItems for a fetch id. dataReceived later matches that id, stores the page
 * totals, hands the response to parseResponse and clears the busy state. mTotalPages of -1 means
 * nothing has arrived yet. The page counter is rolled back whenever a request fails, is refused or
 * is dropped in onStop, and a pull-to-refresh restarts from page one while keeping the old rows
 * until the first new page arrives.
 */
package com.lorveno.common.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorveno.common.R;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.web.FPSWebAPIIntentService;
import com.lorveno.common.web.FSWebAPIServiceHelper;

abstract public class FSPagingListFragment extends ListFragment implements FSWebAPIServiceHelper.WebServiceHelperCallback {
    /**
     * True from the moment a fetch id is obtained until its reply is handled or the request is
     * dropped; while set, getNextPageOfItems requests nothing.
     */
    protected boolean mIsFetching = false;
    /**
     * Last page requested, counting from 1; 0 means no page has been requested yet.
     */
    protected int mPageNumber = 0;
    /**
     * Stays -1 until a reply has been parsed; both hasFetchedItems and isFinished read it.
     */
    protected int mTotalPages = -1;
    protected int mTotalItems = -1;
    protected boolean mShouldUseCache = true;
    /**
     * Id returned by fetchPageOfItems for the outstanding request, used to pick this fragment's
     * reply out of the dataReceived callbacks.
     */
    protected String mFetchId = null;
    /**
     * Set by refreshPressed so that resetItems keeps the rows on screen and dataReceived clears
     * them only once the fresh first page arrives.
     */
    protected boolean mWasRefresh = false;
    protected FSPagingInterface.FSPagingDelegate mPagingDelegate;
    protected FSPagingInterface.FSRefreshDelegate mRefreshDelegate;

    protected SwipeRefreshLayout mSwipeRefreshLayout;

    public void setPagingDelegate(FSPagingInterface.FSPagingDelegate delegate) {
        mPagingDelegate = delegate;
    }

    public void setRefreshDelegate(FSPagingInterface.FSRefreshDelegate delegate) {
        mRefreshDelegate = delegate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a brand-new fragment with nothing loaded starts from a clean paging state; an
        // instance that already holds data keeps it.
        if (savedInstanceState == null && !hasFetchedItems()) {
            mPageNumber = 0;
            mTotalPages = -1;
            mTotalItems = -1;
            mShouldUseCache = true;
            mWasRefresh = false;
        }
    }

    /**
     * Lets the anonymous refresh listener pass this fragment, since inside that listener this
     * names the listener itself.
     */
    private ListFragment getListFragment() {
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The view from super is discarded; this layout must contain a SwipeRefreshLayout with id
        // refresher, as the cast below requires.
        View v = inflater.inflate(R.layout.base_list_fragment_refresh, container, false);

        if (v == null) { return null; }

        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refresher);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!mIsFetching) {
                    if (mRefreshDelegate != null) {
                        mRefreshDelegate.FSPaging_requestedRefresh(getListFragment());
                    } else {
                        refreshPressed();
                    }
                } else {
                    // A pull during a fetch starts nothing new; posting keeps the spinner showing
                    // until the running request ends and setLoading(false) hides it.
                    mSwipeRefreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            mSwipeRefreshLayout.setRefreshing(true);
                        }
                    });
                }
            }
        });
        mSwipeRefreshLayout.setColorScheme(R.color.light_gray_color, R.color.light_gray_color, R.color.light_gray_color, R.color.dark_gray_color);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundResource(R.color.transparent);
    }

    @Override
    public void onStart() {
        super.onStart();

        // A first start with no data begins at page one; afterwards the spinner just mirrors
        // whether a request is still running.
        if (!hasFetchedItems()) {
            resetItems();
        }

        setLoading(mIsFetching);
    }

    @Override
    public void onStop() {
        // Drops the outstanding request and undoes its page increment, so the same page is
        // requested again the next time getNextPageOfItems runs.
        if (mFetchId != null) {
            FSWebAPIServiceHelper.getInstance().removeListener(this, mFetchId);
            mFetchId = null;
            mPageNumber--;
        }
        mIsFetching = false;
        super.onStop();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Saved values are used only when this instance has no loaded data of its own, so live
        // paging state is not overwritten.
        if (savedInstanceState != null && !hasFetchedItems()) {
            mPageNumber = savedInstanceState.getInt("pageNumber");
            mTotalPages = savedInstanceState.getInt("totalPages");
            mTotalItems = savedInstanceState.getInt("totalItems");
            mShouldUseCache = savedInstanceState.getBoolean("shouldUseCache");
            mWasRefresh = savedInstanceState.getBoolean("wasRefresh");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("pageNumber", mPageNumber);
        savedInstanceState.putInt("totalPages", mTotalPages);
        savedInstanceState.putInt("totalItems", mTotalItems);
        savedInstanceState.putBoolean("shouldUseCache", mShouldUseCache);
        savedInstanceState.putBoolean("wasRefresh", mWasRefresh);
    }

    //////////////////////////////////////////////
    // pagination
    ////////////////////////////////////////////////

    public boolean isFinished() {
        // Never true before the first reply, since mTotalPages is then -1; with 3 total pages it
        // becomes true once page 3 has been received.
        return mPageNumber == mTotalPages;
    }

    public boolean hasFetchedItems() {
        return mTotalPages >= 0;
    }

    public void refreshPressed() {
        mWasRefresh = true;
        mShouldUseCache = false;
        resetItems();
    }

    /**
     * Restarts paging from page one and requests it at once; a running request is detached first
     * so that its reply no longer reaches this fragment.
     */
    public void resetItems() {
        mPageNumber = 0;
        mTotalPages = -1;
        mTotalItems = -1;

        // don't clear items on a refresh load
        if (!mWasRefresh) {
            clearItems();
        }


        if (mIsFetching && mFetchId != null) {
            FSWebAPIServiceHelper.getInstance().removeListener(this, mFetchId);
            mIsFetching = false;
        }
        getNextPageOfItems();
    }

    public void getNextPageOfItems() {
        // only run this request if we are not busy
        if (!mIsFetching && !isFinished()) {
            // The page is counted before the request so fetchPageOfItems reads the page it should
            // ask for; a null id means nothing was sent and the count is undone.
            mPageNumber++;
            mFetchId = fetchPageOfItems();
            if (mFetchId != null) {
                mIsFetching = true;
                setLoading(true);
            } else {
                setLoading(false);
                mPageNumber--;
            }
        }
    }

    public void setLoading(boolean isLoading) {
        if (mPagingDelegate != null) {
            // shouldRefresh is false only while the very first non-refresh load runs, e.g.
            // isLoading true, no pages yet and mWasRefresh false.
            boolean shouldRefresh = !isLoading || hasFetchedItems() || mWasRefresh;
            mPagingDelegate.FSPaging_setLoading(this, isLoading, shouldRefresh);
        }

        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(isLoading);
        }
    }

    ///////////////////////
    // children override
    ////////////////////////

    // implement this, and return the fetch id
    protected String fetchPageOfItems() {
        // Returning null, as this default does, makes getNextPageOfItems undo its page increment
        // and send nothing.
        return null;
    }

    protected void parseResponse(FSResponse response) {
        return;
    }

    protected void clearItems() {
        return;
    }

    /**
     * Replies to other requests made through the same helper callback fall through untouched.
     */
    @Override
    public void dataReceived(String fetchId, int resultCode, int responseType, FSResponse response) {
        // is this our web service call?
        if (mFetchId != null && mFetchId.equals(fetchId)) {

            // was there an error?
            if (resultCode != FPSWebAPIIntentService.HTTP_SUCCESS) {
                // On error the page number is rolled back, so the failed page is retried by the
                // next getNextPageOfItems call.
                mPageNumber--;
                mIsFetching = false;
                mFetchId = null;
                setLoading(false);
            } else {
                // if this was a refresh, clear the list
                if (mWasRefresh) {
                    clearItems();
                    mWasRefresh = false;
                }

                // On success the response and its metadata are read without a null check.
                mTotalPages = response.getMetadata().getTotalPages();
                mTotalItems = response.getMetadata().getTotalItems();

                parseResponse(response);

                // no page count reported: treat the current page as the last
                if (mTotalPages == 0) {
                    // E.g. page 2 arriving with a total of 0 sets mTotalPages to 2, so isFinished
                    // then blocks further requests.
                    mTotalPages = mPageNumber;
                }

                // update state
                mIsFetching = false;
                setLoading(false);
                mFetchId = null;
            }
        }
    }
}
