/*
 * Hosts a paged list of blerts and shows it through a child grid or list fragment that is swapped
 * in through the fragment manager. Subclasses supply the page request; each parsed page passes
 * through the object manager and is then appended both to the child and to mBlerts. The child
 * reports back when it needs more data or when a blert is selected, and a selection opens the
 * detail activity with the whole list. The child holds the scroll position, so the host reads it
 * before replacing the child or saving state, and hands it to the next child.
 */
package com.lorveno.common.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lorveno.common.R;
import com.lorveno.common.activities.FSBlertDetailActivity;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_BlertArray;
import com.lorveno.common.web.FSObjectManager;

import java.util.ArrayList;

public class FSBlertMainFragment extends FSPagingFragment implements FSBlertMainInterfaces.BlertMainFragmentCallback,
        FSPagingInterface.FSRefreshDelegate {
    /**
     * Argument key for a ready list, used both by callers of this fragment and when passing the
     * list on to each child; the saved state uses the same "blerts" string.
     */
    public static final String BLERTS = "blerts";
    public static final String SHOULD_SHOW_FEATURED = "should_show_featured";
    /**
     * Page size that every subclass passes to its search request.
     */
    protected static final int mPageSize = 12;
    /**
     * Told of an empty result only when a parsed response leaves the inherited total page count at
     * zero.
     */
    private FSBlertNoresultsFragmentCallback mBlertDelegate;
    protected Fragment mCurrentFragment;
    /**
     * Same object as mCurrentFragment, typed as the child interface; null before the first swap
     * and after onDestroy, which is why most calls check it.
     */
    protected FSBlertMainInterfaces.BlertMainFragment mCurrentFragmentInterface;
    protected MenuItem mGridListSelect;
    /**
     * Set true in onCreate, onStart and onViewStateRestored, and false in onStop and
     * onSaveInstanceState. setGridView does nothing while it is false, so no fragment transaction
     * is committed after state is saved, which would throw.
     */
    protected boolean mIsForeground;
    protected boolean mIsGridVisible;
    protected boolean mIsLoading;
    /**
     * Scroll position copied out of the child before it is replaced, saved or stopped, then given
     * to the next child.
     */
    protected int mLastIndex;
    protected boolean mShouldShowFeatured;
    /**
     * Every blert loaded so far, in arrival order; selection passes an index into this list to the
     * detail activity.
     */
    protected ArrayList<FSObject_Blert> mBlerts = null;

    public void setBlerDelegate(FSBlertNoresultsFragmentCallback blertDelegate) {
        mBlertDelegate = blertDelegate;
    }

	////////////////////////////////////////////////
	// Fragment method overrides 
	////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsForeground = true;
        // Only a fresh creation with no list yet starts an empty list in grid mode; after
        // recreation these fields come back in onViewStateRestored.
        if (savedInstanceState == null && mBlerts == null) {
            mBlerts = new ArrayList<>();
            Bundle args = getArguments();
            // featured blerts are shown unless the arguments say otherwise
            mShouldShowFeatured = args == null || args.getBoolean(SHOULD_SHOW_FEATURED);
            mIsGridVisible = true;
        }
        // A list in the arguments replaces the empty one, but onViewStateRestored runs later and
        // puts back the saved list when there is one.
        Bundle args = getArguments();
        if (args != null) {
            ArrayList<FSObject_Blert> blerts = args.getParcelableArrayList(BLERTS);
            if (blerts != null) {
                mBlerts = blerts;
                // A list handed in is the whole content, so the first start keeps it instead of
                // clearing it for a fetch.
                mPageNumber = mTotalPages = 1;
            }
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view from super is discarded and this layout is used instead.
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.blert_main_fragment, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.action_bar_menu_grid_list, menu);
        mGridListSelect = menu.findItem(R.id.ab_menu_grid_list);
        // Sets the toggle icon for the current mode once the menu exists; setGridViewHeader does
        // nothing before that.
        setGridViewHeader();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.ab_menu_grid_list) {
            mIsGridVisible = !mIsGridVisible;
            setGridView(mIsGridVisible);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        mIsForeground = true;
        // Reads back the keys written in onSaveInstanceState. The setLoading(false) call below
        // also stores false in mIsLoading, so onStart shows no loading state after a restore.
        if (savedInstanceState != null) {
            mBlerts = savedInstanceState.getParcelableArrayList("blerts");
            mIsGridVisible = savedInstanceState.getBoolean("isGridVisible");
            mIsLoading = savedInstanceState.getBoolean("isLoading");
            mLastIndex = savedInstanceState.getInt("lastIndex");
            mShouldShowFeatured = savedInstanceState.getBoolean("shouldShowFeatured");
            setLoading(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mIsForeground = false;
        // Reads the child's scroll position before saving so the stored index is current; clearing
        // mIsForeground first stops setGridView from committing after this point.
        mLastIndex = mCurrentFragmentInterface.BlertMainFragment_getLastIndex(this);
        outState.putParcelableArrayList("blerts", mBlerts);
        outState.putBoolean("isGridVisible", mIsGridVisible);
        outState.putBoolean("isLoading", mIsLoading);
        outState.putInt("lastIndex", mLastIndex);
        outState.putBoolean("shouldShowFeatured", mShouldShowFeatured);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Empties the loaded list, then rebuilds the child so it gets the empty list; the toast is
        // shown only while attached to an activity.
        mBlerts.clear();
        if (getActivity() != null) {
            setGridView(mIsGridVisible);
            Toast.makeText(getActivity(), "Oops.  The system is running out of memory.  Need to clear the Blerts",
                    Toast.LENGTH_SHORT).show();
        }
    }

	@Override
	public void onStart() {
		super.onStart();
        mIsForeground = true;

        // Every start builds a new child from the current list, index and mode; setLoading then
        // passes the loading flag to that child.
        setGridView(mIsGridVisible);

        setLoading(mIsLoading);
	}

	@Override
	public void onStop() {
		super.onStop();
		mIsForeground = false;
        if (mCurrentFragmentInterface != null) {
            // Keeps the scroll position so the rebuild in the next onStart can restore it.
            mLastIndex = mCurrentFragmentInterface.BlertMainFragment_getLastIndex(this);
        }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
        mCurrentFragmentInterface = null;
        mCurrentFragment = null;
	}


    @Override
    public void setLoading(boolean isLoading) {
        // Stored so that setGridView can hand the flag to a child created later.
        mIsLoading = isLoading;

        super.setLoading(isLoading);
        if (mCurrentFragmentInterface != null) {
            mCurrentFragmentInterface.BlertMainFragment_loading(this, isLoading);
        }
    }

    public ArrayList<FSObject_Blert> getBlerts() {
        return mBlerts;
    }

    /**
     * The icon shows the mode the toggle switches to: a list icon while the grid is visible, a
     * grid icon otherwise.
     */
    private void setGridViewHeader()
    {
        if (mGridListSelect != null && getActivity() != null) {
            if (mIsGridVisible) {
                mGridListSelect.setIcon(getResources().getDrawable(R.drawable.ic_action_view_as_list));
            }
            else {
                mGridListSelect.setIcon(getResources().getDrawable(R.drawable.ic_action_view_as_grid));
            }
        }
    }

    public void setGridView(boolean isGridVisible) {
        // While stopped or saved, neither the child nor mIsGridVisible changes.
        if (!mIsForeground) {
            return;
        }

        // Takes the old child's scroll position and clears its delegate so it no longer calls back
        // into this fragment.
        if (mCurrentFragmentInterface != null) {
            mLastIndex = mCurrentFragmentInterface.BlertMainFragment_getLastIndex(this);
            mCurrentFragmentInterface.BlertMainFragment_setDelegate(this, null);
        }
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            FragmentTransaction ft = fm.beginTransaction();

            Bundle arguments = new Bundle();
            if (mBlerts != null) {
                // The child receives the list returned by updateBlertsAll, not mBlerts itself.
                ArrayList<FSObject_Blert> blerts = FSObjectManager.getInstance().updateBlertsAll(mBlerts);
                arguments.putParcelableArrayList(FSBlertMainFragment.BLERTS, blerts);
            }
            arguments.putBoolean(FSBlertMainFragment.SHOULD_SHOW_FEATURED, mShouldShowFeatured);

            if (isGridVisible) {
                FSBlertGridViewFragment fragment = new FSBlertGridViewFragment();
                // Refresh requests from the child come back through FSPaging_requestedRefresh.
                fragment.setRefreshDelegate(this);

                fragment.setArguments(arguments);
                mCurrentFragment = fragment;
                mCurrentFragmentInterface = fragment;
            }
            else {
                FSBlertListViewFragment fragment = new FSBlertListViewFragment();
                fragment.setRefreshDelegate(this);

                fragment.setArguments(arguments);
                mCurrentFragment = fragment;
                mCurrentFragmentInterface = fragment;
            }
            // Delegate, scroll index and loading flag are set on the new child before the
            // transaction is committed.
            mCurrentFragmentInterface.BlertMainFragment_setDelegate(this, this);
            mCurrentFragmentInterface.BlertMainFragment_setLastIndex(this, mLastIndex);

            mCurrentFragmentInterface.BlertMainFragment_loading(this, mIsLoading);
            // Replaces whatever fragment is in the container, under the tag "fragment".
            ft.replace(R.id.blert_main_frag_container, mCurrentFragment, "fragment");
            ft.commit();
        }
        // Mode and icon are updated even when there is no FragmentManager.
        mIsGridVisible = isGridVisible;
        setGridViewHeader();
    }

    public void refreshBlerts() {
        mBlerts = FSObjectManager.getInstance().updateBlertsAll(mBlerts);
        // The child gets a copy, so its list and mBlerts are separate objects afterwards.
        mCurrentFragmentInterface.BlertMainFragment_reloadBlerts(this, new ArrayList<FSObject_Blert>(mBlerts));
    }

	@Override
    protected void parseResponse(FSResponse response) {
        // Each response that reaches here must be a blert array; any other type throws
        // ClassCastException.
        FSResponse_BlertArray blertResponse = (FSResponse_BlertArray)response;
        ArrayList<FSObject_Blert> newBlerts = blertResponse.getBlerts();
        newBlerts = FSObjectManager.getInstance().updateBlertsAll(newBlerts);
        if (mCurrentFragmentInterface != null) {
            // The child gets the new page first, then the same blerts are appended to mBlerts,
            // keeping both in the same order.
            mCurrentFragmentInterface.BlertMainFragment_addBlerts(this, newBlerts);
        }
        for (FSObject_Blert blert : newBlerts) {
            mBlerts.add(blert);
        }
        // For example, a search with no matches leaves mTotalPages at 0, so the delegate is told
        // there are no results.
        if (mBlertDelegate!=null && mTotalPages==0) {
            mBlertDelegate.FSBlertMainFragment_noResults(this);
        }
	}

    @Override
    protected void clearItems() {
        if (mCurrentFragmentInterface != null) {
            // Empties both the child's list and the loaded list so the next pages start from
            // scratch.
            mCurrentFragmentInterface.BlertMainFragment_clearBlerts(this);
        }
        if (mBlerts != null) {
            mBlerts.clear();
        }

    }

    ////////////////////////////////////////////////
    // FSBlertMainInterfaces.BlertMainFragmentCallback interface 
    ////////////////////////////////////////////////
	@Override
	public void BlertMainFragmentCallback_fragmentNeeedsMoreData(Object caller) {
		// Hands the request to the inherited getNextPageOfItems.
		getNextPageOfItems();
	}

	@Override
	public void BlertMainFragmentCallback_blertSelected(Object caller,
			FSObject_Blert blert) {
        Intent intent = new Intent(getActivity(), FSBlertDetailActivity.class);
        // The detail activity gets the whole list and the selected position, found with indexOf;
        // the third loaded blert gives index 2.
        intent = FSBlertDetailActivity.createBlertsIntent(intent, mBlerts, mBlerts.indexOf(blert));
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
	}

    ////////////////////////////////////////////////
    // FSPagingInterface.FSRefreshDelegate interface
    ////////////////////////////////////////////////
    @Override
    public void FSPaging_requestedRefresh(Fragment sender) {
        // Uses the inherited refreshPressed.
        refreshPressed();
    }

    /**
     * Lets an owner react when a search comes back with no pages.
     */
    public interface FSBlertNoresultsFragmentCallback {
        void FSBlertMainFragment_noResults(FSBlertMainFragment fragment);
    }

}
