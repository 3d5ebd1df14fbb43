/*
 * Shows FSObject_Blert items in a ListFragment's list inside a pull-to-refresh layout. The item
 * list comes from fragment arguments or the saved-state Bundle and gets a fresh BlertArrayAdapter
 * on each onStart and reload. ArrayAdapter keeps the list it is given, so add and clear change the
 * list that is saved. Each adapter reports selection and more-data callbacks to this fragment,
 * which forwards them to mMainActivityDelegate with itself as caller, while swipes go to a
 * separate refresh delegate.
 */
package com.lorveno.common.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorveno.common.R;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.views.FSBlertListViewCell;

import java.util.ArrayList;

public class FSBlertListViewFragment extends ListFragment implements FSBlertMainInterfaces.BlertMainFragmentCallback, FSBlertMainInterfaces.BlertMainFragment
{
	protected FSBlertMainInterfaces.BlertMainFragmentCallback mMainActivityDelegate = null;
	protected ArrayList<FSObject_Blert> mBlerts = null;
	protected ArrayAdapter<FSObject_Blert> mAdapter = null;
	/**
	 * First visible list position, captured on stop, on save, in getLastIndex and in reload, and
	 * applied again in onStart and reload.
	 */
	protected int mLastIndex = 0;
	protected boolean mIsLoading = false;
	protected SwipeRefreshLayout mSwipeRefreshLayout;
	protected FSPagingInterface.FSRefreshDelegate mRefreshDelegate;

	public void setRefreshDelegate(FSPagingInterface.FSRefreshDelegate delegate)
	{
		mRefreshDelegate = delegate;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Arguments only seed a fresh fragment that has no list yet. Restored state replaces the
		// list later, in onViewStateRestored.
		if((savedInstanceState == null) && (mBlerts == null))
		{
			Bundle args = getArguments();
			if(args != null)
			{
				mBlerts = args.getParcelableArrayList("blerts");
			}
			else
			{
				mBlerts = new ArrayList<FSObject_Blert>();
			}
		}
	}

	/**
	 * Returns the outer fragment, because inside the anonymous refresh listener this refers to the
	 * listener.
	 */
	private ListFragment getListFragment()
	{
		return this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		View rtn = inflater.inflate(R.layout.base_list_fragment_refresh, container, false);

		mSwipeRefreshLayout = (SwipeRefreshLayout) rtn.findViewById(R.id.refresher);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				if(mRefreshDelegate != null)
				{
					mRefreshDelegate.FSPaging_requestedRefresh(getListFragment());
				}
			}
		});

		mSwipeRefreshLayout.setColorScheme(R.color.light_gray_color,
				R.color.light_gray_color,
				R.color.light_gray_color,
				R.color.dark_gray_color);

		// Reapply the current loading state to the refresh indicator.
		BlertMainFragment_loading(this, mIsLoading);

		return rtn;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		ListView lv = getListView();
		// Divider height and side padding are in pixels, not dp. The background is made
		// transparent so the parent shows through.
		lv.setDividerHeight(30);
		lv.setPadding(30, 0, 30, 0);
		view.setBackgroundResource(R.color.transparent);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState)
	{
		super.onViewStateRestored(savedInstanceState);

		if(savedInstanceState != null)
		{
			mBlerts = savedInstanceState.getParcelableArrayList("blerts");
			mLastIndex = savedInstanceState.getInt("last_index");
			mIsLoading = savedInstanceState.getBoolean("isLoading");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Reads the live position so the saved index matches the screen.
		mLastIndex = getListView().getFirstVisiblePosition();

		savedInstanceState.putParcelableArrayList("blerts", mBlerts);
		savedInstanceState.putInt("last_index", mLastIndex);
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

		// Rebuilt on every start over the current mBlerts. setSelectionFromTop with offset 0 puts
		// the stored first item at the top edge.
		mAdapter = new BlertArrayAdapter(mBlerts, this);
		setListAdapter(mAdapter);

		getListView().setSelectionFromTop(mLastIndex, 0);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		mLastIndex = getListView().getFirstVisiblePosition();

		if(mSwipeRefreshLayout != null)
		{
			mSwipeRefreshLayout.setRefreshing(false);
		}
	}


	@Override
	public void BlertMainFragmentCallback_blertSelected(Object caller, FSObject_Blert blert)
	{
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
		// Adds are dropped until onStart has built an adapter; each add goes through ArrayAdapter
		// into the shared list.
		if(mAdapter != null)
		{
			for(int i = 0; i < blerts.size(); i++)
			{
				mAdapter.add(blerts.get(i));
			}

			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void BlertMainFragment_clearBlerts(Object caller)
	{
		if(mAdapter != null)
		{
			// Clears the list the adapter wraps, which is also the list onSaveInstanceState
			// stores.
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
		if(getListView() != null)
		{
			mLastIndex = getListView().getFirstVisiblePosition();
		}

		return mLastIndex;
	}

	@Override
	public void BlertMainFragment_reloadBlerts(Object caller, ArrayList<FSObject_Blert> blerts)
	{
		// Captures the position before the swap so the new adapter reopens at the same first item
		// instead of the top.
		mLastIndex = getListView().getFirstVisiblePosition();
		mAdapter.notifyDataSetChanged();

		mBlerts = blerts;

		mAdapter = new BlertArrayAdapter(mBlerts, this);
		getListView().setAdapter(mAdapter);

		getListView().setSelection(mLastIndex);
	}

	@Override
	public void BlertMainFragment_loading(Object caller, boolean loading)
	{
		mIsLoading = loading;

		if(mSwipeRefreshLayout != null)
		{
			// Applies the state inline, whereas the grid version posts it to the view's queue.
			mSwipeRefreshLayout.setRefreshing(loading);
		}
	}

	/**
	 * Binds each item to a list cell and asks for more data near the end, reporting to the
	 * delegate it was built with, which is this fragment.
	 */
	public class BlertArrayAdapter extends ArrayAdapter<FSObject_Blert>
	{
		private FSBlertMainInterfaces.BlertMainFragmentCallback mDelegate;

		public void setDelegate(FSBlertMainInterfaces.BlertMainFragmentCallback delegate)
		{
			mDelegate = delegate;
		}

		public BlertArrayAdapter(ArrayList<FSObject_Blert> blerts, FSBlertMainInterfaces.BlertMainFragmentCallback delegate)
		{
			// Passes resource 0 because getView inflates its own cell layout, so ArrayAdapter's
			// default view creation is not used.
			super(getActivity(), 0, blerts);
			setDelegate(delegate);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			FSBlertListViewCell blertView = null;

			if(convertView == null)
			{
				// A cell is inflated only when no recycled view is offered.
				convertView = getActivity().getLayoutInflater().inflate(R.layout.blert_list_cell, null);
			}

			blertView = (FSBlertListViewCell) convertView;

			FSObject_Blert blert = (FSObject_Blert) getItem(position);

			blertView.setBlert(blert, mDelegate, getActivity());

			int count = getCount();
			// Binding any of the last three positions requests more data. For example, with 10
			// items, positions 7, 8 and 9 trigger it, and this repeats on each such bind until the
			// list grows.
			if(position > count - 4)
			{
				if(mDelegate != null)
				{
					mDelegate.BlertMainFragmentCallback_fragmentNeeedsMoreData(this);
				}
			}

			return convertView;
		}
	}
}
