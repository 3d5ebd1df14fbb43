/*
 * Shows FSObject_Blert items in a GridView inside a pull-to-refresh layout, and passes item taps
 * and near-end scrolling to an outside delegate. The item list comes from fragment arguments, is
 * kept across recreation in the saved-state Bundle, and gets a new inner BlertGridAdapter on every
 * onStart and reload. The adapter holds the same list object, so add and clear change the list
 * that is saved. The adapter reports back to this fragment, which forwards each callback to
 * mMainActivityDelegate with itself as caller. Swipes go to a separate refresh delegate, and the
 * loading flag is stored and shown on the refresh spinner.
 */
package com.lorveno.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.lorveno.common.R;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.views.FSBlertGridViewCell;

import java.util.ArrayList;

/**
 * Plays two roles: it is the fragment the host drives (add, clear, reload, loading, last index),
 * and it is the callback its own adapter reports to.
 */
public class FSBlertGridViewFragment extends Fragment implements FSBlertMainInterfaces.BlertMainFragment, FSBlertMainInterfaces.BlertMainFragmentCallback
{
	private BlertGridAdapter mAdapter = null;
	private FSBlertMainInterfaces.BlertMainFragmentCallback mMainActivityDelegate = null;
	protected SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * Receives pull-to-refresh requests; while it is null, a swipe calls no one.
	 */
	protected FSPagingInterface.FSRefreshDelegate mRefreshDelegate;
	private GridView mGridView = null;
	private ArrayList<FSObject_Blert> mBlerts = null;
	/**
	 * First visible grid position. It is captured on stop, on save, in getLastIndex and in reload,
	 * and applied with setSelection in onStart and reload, so the scroll position survives adapter
	 * swaps.
	 */
	private int mLastIndex = 0;
	private boolean mShouldShowFeatured = false;
	/**
	 * Last state passed to BlertMainFragment_loading, kept so it can be applied again once the
	 * refresh layout exists and saved across recreation.
	 */
	private boolean mIsLoading = false;

	public void setRefreshDelegate(FSPagingInterface.FSRefreshDelegate delegate)
	{
        mRefreshDelegate = delegate;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Arguments are read only on a fresh creation with no list yet. A restored fragment gets
		// its list in onViewStateRestored, which runs after this and before onStart.
		if((savedInstanceState == null) && (mBlerts == null))
		{
			Bundle args = getArguments();
			if(args != null)
			{
				mBlerts = args.getParcelableArrayList("blerts");
				mShouldShowFeatured = args.getBoolean("should_show_featured");
			}
			else
			{
				// Without arguments the grid starts empty rather than null.
				mBlerts = new ArrayList<FSObject_Blert>();
			}
		}

	}

    /**
     * Returns the outer fragment, because inside the anonymous refresh listener this refers to the
     * listener.
     */
    private Fragment getFragment()
    {
        return this;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View rtn = inflater.inflate(R.layout.blert_grid_fragment, container, false);

		if(rtn == null)
		{
			rtn = null;
		}
		else
		{
			mGridView = (GridView) rtn.findViewById(R.id.gridview);
			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id)
				{
					FSObject_Blert blert = (FSObject_Blert) mAdapter.getItem(position);
					// The callback ignores caller and forwards with the fragment as caller, so the
					// listener object passed here never reaches the delegate.
					BlertMainFragmentCallback_blertSelected(this, blert);
				}
			});

            mSwipeRefreshLayout = (SwipeRefreshLayout) rtn.findViewById(R.id.refresher);
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
            {
                @Override
                public void onRefresh()
                {
                    if(mRefreshDelegate != null)
                    {
                        mRefreshDelegate.FSPaging_requestedRefresh(getFragment());
                    }
                }
            });

            mSwipeRefreshLayout.setColorScheme(R.color.light_gray_color,
                    R.color.light_gray_color,
                    R.color.light_gray_color,
                    R.color.dark_gray_color);

			// Reapply the current loading state to the refresh indicator.
            BlertMainFragment_loading(this, mIsLoading);
		}


		return rtn;
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState)
	{
		super.onViewStateRestored(savedInstanceState);

		// Saved state, when present, overrides what onCreate read from the arguments, including
		// the featured flag, which is stored under a different key here.
		if(savedInstanceState != null)
		{
			mBlerts = savedInstanceState.getParcelableArrayList("blerts");
			mLastIndex = savedInstanceState.getInt("last_index");
			mShouldShowFeatured = savedInstanceState.getBoolean("shouldShowFeatured");
			mIsLoading = savedInstanceState.getBoolean("isLoading");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Reads the live scroll position so the saved index matches what is on screen, not the
		// value from the last stop.
		mLastIndex = mGridView.getFirstVisiblePosition();

		savedInstanceState.putParcelableArrayList("blerts", mBlerts);
		savedInstanceState.putInt("last_index", mLastIndex);
		savedInstanceState.putBoolean("shouldShowFeatured", mShouldShowFeatured);
		savedInstanceState.putBoolean("isLoading", mIsLoading);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		if(mBlerts == null)
		{
			mBlerts = new ArrayList<FSObject_Blert>();
		}

		// A new adapter over mBlerts is built on each start, so restored items or items held while
		// stopped are shown. setSelection then returns to the stored first position.
		mAdapter = new BlertGridAdapter(mBlerts, this);
		mGridView.setAdapter(mAdapter);

		mGridView.setSelection(mLastIndex);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Remembers the scroll position for the next onStart and clears the spinner so it is not
		// left running while the fragment is off screen.
		mLastIndex = mGridView.getFirstVisiblePosition();

        if(mSwipeRefreshLayout != null)
        {
            mSwipeRefreshLayout.setRefreshing(false);
        }
	}


	@Override
	public void BlertMainFragmentCallback_blertSelected(Object caller, FSObject_Blert blert)
	{
		// The delegate is optional; with none set, selections are dropped.
		if(mMainActivityDelegate != null)
		{
			mMainActivityDelegate.BlertMainFragmentCallback_blertSelected(this, blert);
		}
	}

	@Override
	public void BlertMainFragmentCallback_fragmentNeeedsMoreData(Object caller)
	{
		if(mMainActivityDelegate != null)
		{
			mMainActivityDelegate.BlertMainFragmentCallback_fragmentNeeedsMoreData(this);
		}
	}

	@Override
	public void BlertMainFragment_addBlerts(Object caller, ArrayList<FSObject_Blert> blerts)
	{
		// Calls are dropped until onStart has built an adapter. Items are appended in order, and
		// the grid is notified once after the loop.
		if(mAdapter != null)
		{
			for(FSObject_Blert blert: blerts)
			{
				mAdapter.add(blert);
			}

			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void BlertMainFragment_clearBlerts(Object caller)
	{
		if(mAdapter != null)
		{
			// Empties the shared list itself. notifyDataSetInvalidated, rather than
			// notifyDataSetChanged, tells the grid the old data is no longer valid.
			mAdapter.clear();
			mAdapter.notifyDataSetInvalidated();
		}
	}

	@Override
	public void BlertMainFragment_setDelegate(Object caller, FSBlertMainInterfaces.BlertMainFragmentCallback delegate)
	{
		mMainActivityDelegate = delegate;
	}

	@Override
	public void BlertMainFragment_setLastIndex(Object caller, int lastIndex)
	{
		mLastIndex = lastIndex;
	}

	@Override
	public int BlertMainFragment_getLastIndex(Object caller)
	{
		// With a grid present, the live scroll position updates mLastIndex first; otherwise the
		// stored value is returned.
		if(mGridView != null)
		{
			mLastIndex = mGridView.getFirstVisiblePosition();
		}

		return mLastIndex;
	}

	@Override
	public void BlertMainFragment_reloadBlerts(Object caller, ArrayList<FSObject_Blert> blerts)
	{
		// The position is taken before the adapter swap and applied after it. For example, if item
		// 12 is first visible, the new adapter opens at position 12 instead of the top.
		mLastIndex = mGridView.getFirstVisiblePosition();

		// The fragment now holds the caller's list object, so later adds go into that same list.
		mBlerts = blerts;

		mAdapter = new BlertGridAdapter(mBlerts, this);
		mGridView.setAdapter(mAdapter);

		mGridView.setSelection(mLastIndex);
	}

	@Override
	public void BlertMainFragment_loading(Object caller, boolean loading)
	{
        // Stored first so onCreateView can apply it again when the refresh layout does not exist
        // yet.
        mIsLoading = loading;

        if(mSwipeRefreshLayout != null)
        {
            if(loading)
            {
                // The change is posted to the layout's message queue rather than applied inline,
                // so a call made while the view is being built runs after that pass.
                mSwipeRefreshLayout.post(new Runnable()
                {
                    @Override public void run()
                    {
                        mSwipeRefreshLayout.setRefreshing(true);
                    }
                });
            }
            else
            {
                mSwipeRefreshLayout.post(new Runnable()
                {
                    @Override public void run()
                    {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        }
	}

	/**
	 * Wraps the list it is given without copying, so the fragment's mBlerts and this adapter see
	 * the same items until a reload swaps both.
	 */
	public class BlertGridAdapter extends BaseAdapter
	{

		private FSBlertMainInterfaces.BlertMainFragmentCallback mDelegate;
		private ArrayList<FSObject_Blert> mBlerts;

		public void setDelegate(FSBlertMainInterfaces.BlertMainFragmentCallback delegate)
		{
			mDelegate = delegate;
		}

		public BlertGridAdapter(ArrayList<FSObject_Blert> blerts, FSBlertMainInterfaces.BlertMainFragmentCallback delegate)
		{
			mBlerts = blerts;

			// A null list becomes an empty one so that getCount and getItem never meet null.
			if(mBlerts == null)
			{
				mBlerts = new ArrayList<FSObject_Blert>();
			}

			setDelegate(delegate);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			FSBlertGridViewCell blertView = null;

			if(convertView == null)
			{
				// A cell is inflated only when the grid offers no recycled view; recycled cells
				// are bound to the new item below.
				convertView = getActivity().getLayoutInflater().inflate(R.layout.blert_grid_cell, null);
			}

			blertView = (FSBlertGridViewCell) convertView;

			if(blertView != null)
			{
				// The featured flag is read from the outer fragment on every bind, so it also
				// applies to recycled cells.
				blertView.setEnableFeatured(mShouldShowFeatured);

				FSObject_Blert blert = (FSObject_Blert) getItem(position);
				blertView.setBlert(blert, mDelegate, getActivity());
			}

			int count = getCount();
			// Binding any of the last three positions asks for more data. For example, with 20
			// items, positions 17, 18 and 19 trigger it. The request repeats on each such bind
			// until the list grows.
			if(position > count - 4)
			{
				if(mDelegate != null)
				{
					mDelegate.BlertMainFragmentCallback_fragmentNeeedsMoreData(this);
				}
			}

			return convertView;
		}

		@Override
		public int getCount()
		{
			return mBlerts.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mBlerts.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The position doubles as the id, so an id follows the slot, not the item, after
			// inserts or reloads.
			return position;
		}

		public void add(Object object)
		{
			mBlerts.add((FSObject_Blert)object);
		}

		public void clear()
		{
			mBlerts.clear();
		}
	}
}
