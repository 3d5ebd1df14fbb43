package com.lorveno.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lorveno.common.R;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.web.FPSWebAPIIntentService;
import com.lorveno.common.web.FSWebAPIServiceHelper;

//---------------------------------------------------------------------
// NOTE: This class is for a fragment which is a paged list of items,
// which gets its items by making a web API call (which is potentially
// a paged response).  To use this, any fragment which makes use of it,
// needs to extend this class, then:
// 1.) Override onViewCreated
// 2.) Override fetchPageOfItems
// 3.) Override parseResponse and store any items
// 4.) Override clearItems
//
// Then the parent can call getNextPageOfItems, refreshPressed or resetItems.
// 
public class FSPagingFragment extends Fragment implements
        FSWebAPIServiceHelper.WebServiceHelperCallback {
    protected FSPagingInterface.FSPagingDelegate mPagingDelegate;
    protected boolean mIsFetching = false;
    protected int mPageNumber = 0;
    /**
     * -1 means no page has been received yet; hasFetchedItems and the onCreate/restore guards
     * depend on this sentinel.
     */
    protected int mTotalPages = -1;
    protected int mTotalItems = -1;
    protected boolean mShouldUseCache = true;
    protected String mFetchId = null;
    protected boolean mWasRefresh = false;
    
    //---------------------------------------------------------------------
    // Lifecycle
    //---------------------------------------------------------------------
 	public void setPagingDelegate(FSPagingInterface.FSPagingDelegate pagingDelegate) {
 	    mPagingDelegate = pagingDelegate;
 	}
 	
 	@Override
 	public void onCreate(Bundle savedInstanceState) {
 	    super.onCreate(savedInstanceState);
 	    
 	    // If the fragment was restored, the paging state is set
 	    // during onViewStateRestored.  We should only set the paging
 	    // state here if we aren't restoring, and we haven't fetched
 	    // anything before.
 	    if ((savedInstanceState == null) && (!hasFetchedItems())) {
 	        mPageNumber = 0;
            mTotalPages = -1;
            mTotalItems = -1;
            mShouldUseCache = true;
            mWasRefresh = false;
 	    }
 	}
 	
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundResource(R.color.transparent);
    }
    
 	@Override
    public void onStart() {
        super.onStart();
        
        // If we have not fetched any items yet, make sure
        // we clear whatever items there are and start fetching.
        if (!hasFetchedItems()) {
            resetItems();
        }
        
        // Update loading state
        setLoading(mIsFetching);
    }
 	
	@Override
    public void onStop() {
	    if (mFetchId != null) {
	        // Remove listener
	        FSWebAPIServiceHelper.getInstance().removeListener(this, mFetchId);
	        mFetchId = null;
	        // Roll back the increment so the cancelled page is requested again
	        mPageNumber--;
	    }
	    
	    // Set fetching to false, since we removed the listener
	    mIsFetching = false;
	    
	    // Call super
	    super.onStop();
	}
 	
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        
        // Restore paging state only if we have a restored instance
        // and we haven't previously fetched any items.
        if ((savedInstanceState != null) && (!hasFetchedItems())) {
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
 	
 	//---------------------------------------------------------------------
    // Some Accessors
    //---------------------------------------------------------------------
 	public boolean isFinished() {
 		// Pages are numbered from 1. Before any response this compares 0 with -1, so it is never
 		// finished before the first page arrives.
 		return mPageNumber == mTotalPages;
 	}
 	
 	public boolean hasFetchedItems() {
 	    return mTotalPages >= 0;
 	}
 	
 	//---------------------------------------------------------------------
    // Meat n' potatoes
    //---------------------------------------------------------------------
 	public void refreshPressed() {
 	    mWasRefresh = true;
 	    // Refresh turns caching off for this and every later fetch, and the shown items stay until
 	    // the first refreshed page arrives.
 	    mShouldUseCache = false;
 	    resetItems();
 	}
 	
 	public void resetItems() {
 	    // Reset state
 	    mPageNumber = 0;
 	    mTotalPages = -1;
 	    mTotalItems = -1;
 	    
 	    // Clear items, NOTE: Don't clear
 	    // items if we had a refresh, this prevents
 	    // an empty view from showing before the
 	    // first page of items are refreshed
 	    if (!mWasRefresh) {
 	        clearItems();
 	    }
 	    
 	    // Remove listener if necessary
         if (mIsFetching && mFetchId != null) {
             // Remove listener and set fetching
             // state to stopped
             FSWebAPIServiceHelper.getInstance().removeListener(this, mFetchId);
             mIsFetching = false;
         }
 	    
 	    // Now go ahead and request the next page of items
 	    getNextPageOfItems();
 	}
 	
 	public void getNextPageOfItems() {
        if ((!mIsFetching) && (!isFinished())) {
            // Increment page number
            mPageNumber++;
            
            // Now invoke subclass, and start
            // listening for changes if necessary
            mFetchId = fetchPageOfItems();
            if (mFetchId != null) {
                mIsFetching = true;
                setLoading(true);
            }
            else {
                // NOTE: No request was made, so make sure
                // we aren't loading and restore the page
                // number so a new request can be made
                setLoading(false);
                // Rolls back the increment so a retry asks for the same page again.
                mPageNumber--;
            }
        }
    }
 	
 	public void setLoading(boolean loading) {
        if (mPagingDelegate != null) {
            // NOTE: Allow refresh if we aren't loading, OR if we
            // have already fetched items OR if a refresh is in
            // progress, otherwise the refresh button is disabled
            // during the first call to get some items
            boolean allowRefresh = !loading || hasFetchedItems() || mWasRefresh;
            mPagingDelegate.FSPaging_setLoading(this, loading, allowRefresh);
        }
    }
 	
 	//---------------------------------------------------------------------
    // Helpers for subclasses
    //---------------------------------------------------------------------
 	// NOTE: Returns the fetch id, optional to override
 	protected String fetchPageOfItems() {
 	    return null;
 	}
 	
 	// NOTE: Optional to override
 	protected void parseResponse(FSResponse response) {
 	    // Do nothing
 	}
 	
 	// NOTE: Optional to override
 	protected void clearItems() {
 	    // Do nothing
 	}
 	
 	//---------------------------------------------------------------------
    // Callbacks
    //---------------------------------------------------------------------
    @Override
    public void dataReceived(String id, int status, int responseType,
            final FSResponse response) {
	    // Responses for other requests, or ones that arrive after the listener was removed, are
	    // ignored by matching the stored id.
	    if ((mFetchId != null) && (mFetchId.equals(id))) {
             // Handle status
             if (status != FPSWebAPIIntentService.HTTP_SUCCESS) {
                 // No longer fetching or loading
                 mIsFetching = false;
                 setLoading(false);
                 
                 // Roll back the increment so a retry asks for the same page again
                 mPageNumber--;
                 
                 // Remove listener
                 mFetchId = null;
             }
             else {
                 // Clear items now that a refresh is successful
                 if (mWasRefresh) {
                     clearItems();
                     mWasRefresh = false;
                 }
                 
                 // Set total pages and items
                 mTotalPages = response.getMetadata().getTotalPages();
                 mTotalItems = response.getMetadata().getTotalItems();
                 
                 // Parse response
                 parseResponse(response);
                 
                 // If total pages is zero, have currentPage be our total pages
                 if (mTotalPages == 0) {
                     // A total of 0 marks the current page as the last. For example, page 1 with
                     // total 0 sets totals to 1, so isFinished is true and no further fetch
                     // starts.
                     mTotalPages = mPageNumber;
                 }
                 
                 // Set no longer fetching
                 mIsFetching = false;
     	         setLoading(false);
     	         
     	         // Remove listener
     	         mFetchId = null;
             }
	    }
    }
}
