/*
 * Shows a paged, searchable list of the waterbodies in one region and reports which one the user
 * taps. Pages are requested in fetchPageOfItems and come back as an FSResponse_WaterbodyArray to
 * parseResponse, which passes each item through addWaterbody into both the adapter and
 * mWaterbodies, the master list that filterItems searches. The adapter asks for the next page when
 * it draws a row near the end. The region, the selected waterbody, the silver flag, the loaded
 * list and the scroll row survive recreation through the instance-state bundle, and they are
 * restored before onStart builds the adapter. A tap on the "Not Listed" row starts an e-mail
 * instead of notifying the host activity.
 */
package com.lorveno.common.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorveno.common.R;
import com.lorveno.common.objects.FSObject_Region;
import com.lorveno.common.objects.FSObject_Waterbody;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_WaterbodyArray;
import com.lorveno.common.views.FSWaterbodyViewCell;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.util.ArrayList;
import java.util.Locale;

public class FSWaterbodyListFragment extends FSPagingListSearchFragment {
	
	/**
	 * Argument keys read in onCreate. The region is required, because fetchPageOfItems reads its
	 * id.
	 */
	public final static String REGION_PARAM = "region";
	public final static String SELECTED_WATERBODY_PARAM = "selected_waterbody";
	public final static String SHOULD_SHOW_SILVER_PARAM = "should_show_silver";
	
    /**
     * Name of the placeholder row. It is matched by name both when the row is added and when it is
     * tapped.
     */
    private static final String NOT_LISTED = "Not Listed";
	
	
	
	/**
	 * Number of items asked for in each page request.
	 */
	protected static final int mPageSize = 100;
	private WaterbodyArrayAdapter mAdapter;
	
	/**
	 * Master list of every loaded item. With no filter the adapter wraps this same list, so items
	 * added through the adapter also appear here.
	 */
	protected ArrayList<FSObject_Waterbody> mWaterbodies;
	protected FSObject_Waterbody mSelectedWaterbody = null;
	protected FSObject_Region mRegion = null;
	protected boolean mShouldShowSilver = false;
	/**
	 * Row to scroll back to after recreation. filterItems sets it to -1 once it has used it, so
	 * later filters keep the current position.
	 */
	private int mLastIndex = 0;
	
	/**
	 * Host activity set in onAttach. It receives taps on real waterbodies.
	 */
	private FSWaterbodyListFragmentInterface mDelegate = null;
	
	public interface FSWaterbodyListFragmentInterface {
		public void FSWaterbodyListFragment_userDidSelectWaterbody(FSObject_Waterbody waterbody);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement FSWaterbodyListFragmentInterface, or this cast throws
		// ClassCastException.
		mDelegate = (FSWaterbodyListFragmentInterface) getActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Only a fresh start reads the arguments, and they must be set or getArguments() returns
		// null here. On recreation these fields come back in onViewStateRestored instead.
		if (savedInstanceState == null) {
			mWaterbodies = new ArrayList<FSObject_Waterbody>();
			mSelectedWaterbody = null;
			mShouldShowSilver = false;
			
			Bundle args = getArguments();
			mRegion = args.getParcelable(REGION_PARAM);
			mSelectedWaterbody = args.getParcelable(SELECTED_WATERBODY_PARAM);
			mShouldShowSilver = args.getBoolean(SHOULD_SHOW_SILVER_PARAM);
		}
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		
		ListView listView = getListView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				FSObject_Waterbody waterbody = mAdapter.getItem(position);
                // The placeholder entry opens an e-mail to request a missing waterbody
                if (NOT_LISTED.equals(waterbody.getName())) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setType("text/html");
                    intent.putExtra(Intent.EXTRA_SUBJECT, "New WaterBody Request");

                    String msg = "Waterbody Name:\n\rNear City/State:";
                    intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(msg));

                    intent.setData(Uri.parse("mailto:waterbody@app.example"));

                    startActivity(intent);
                } else {
                    // Any other row goes to the host activity, if one is attached.
                    if (mDelegate != null)
                        mDelegate.FSWaterbodyListFragment_userDidSelectWaterbody(waterbody);
                }
			}
		});
		
		mSearchView.setVisibility(View.VISIBLE);
		mSearchView.setBackgroundResource(R.drawable.background_blert_details);
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		
		// Reads the keys that onSaveInstanceState writes. This runs before onStart, which builds
		// the adapter over the restored list.
		if (savedInstanceState != null) {
			mWaterbodies = savedInstanceState.getParcelableArrayList("waterbodies");
			mShouldShowSilver = savedInstanceState.getBoolean("should_show_silver");
			
			mSelectedWaterbody = savedInstanceState.getParcelable("selected_waterbody");
			mRegion = savedInstanceState.getParcelable("region");
			
			mLastIndex = savedInstanceState.getInt("list_index");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Records the first visible row, when the list view exists, so the list can scroll back
		// to it after recreation.
		if (getView() != null) {
			mLastIndex = getListView().getFirstVisiblePosition();
		}
		
		// Each key is read back under the same name in onViewStateRestored.
		outState.putParcelableArrayList("waterbodies", mWaterbodies);
		outState.putParcelable("region", mRegion);
		outState.putParcelable("selected_waterbody", mSelectedWaterbody);
		outState.putBoolean("should_show_silver", mShouldShowSilver);
		outState.putInt("list_index", mLastIndex);
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// getParcelableArrayList returns null when the key is absent. An empty list keeps the
		// adapter and addWaterbody working.
		if (mWaterbodies == null) {
			mWaterbodies = new ArrayList<FSObject_Waterbody>();
		}
		int selectedId = (mSelectedWaterbody == null) ? -1 : mSelectedWaterbody.getId();
		// ArrayAdapter keeps the list it is given, so pages added through mAdapter go into
		// mWaterbodies. A filtered adapter is built on a separate list, so pages added while a
		// filter is active are also added to mWaterbodies in parseResponse.
		mAdapter = new WaterbodyArrayAdapter(mWaterbodies, selectedId, mShouldShowSilver);
		setListAdapter(mAdapter);
		// Reapplies the inherited mIsFetching flag to the new view, so a request started before
		// recreation still shows through setLoading.
		getListView().setSelection(mLastIndex);
		setLoading(mIsFetching);
	}

	@Override
	protected boolean search(String query) {
		return false;
	}

	@Override
	protected boolean filterItems(String query) {
		boolean result;
		if (mWaterbodies == null || mWaterbodies.size() == 0) {
			result = false;
		} else {
			int selectedId = (mSelectedWaterbody == null) ? -1 : mSelectedWaterbody.getId();
			
			if (query == null || query.length() == 0) {
				mAdapter = new WaterbodyArrayAdapter(mWaterbodies, selectedId, mShouldShowSilver);
			} else {
				ArrayList<FSObject_Waterbody> items = new ArrayList<FSObject_Waterbody>();
				for (FSObject_Waterbody waterbody : mWaterbodies) {
					if (waterbody.getName().toLowerCase(Locale.US).contains(query.toLowerCase(Locale.US))) {
						items.add(waterbody);
					}
				}
				
				mAdapter = new WaterbodyArrayAdapter(items, selectedId, mShouldShowSilver);
			}
			setListAdapter(mAdapter);
			
			// The saved row is applied only on the first filter after start or restore, and -1
			// marks it as used.
			if (mLastIndex >= 0) {
				getListView().setSelection(mLastIndex);
				mLastIndex = -1;
			}
			
			result = true;
		}
		
		return result;
	}

	@Override
	protected String fetchPageOfItems() {
		// Needs mRegion from the arguments or the saved state. The page number and the cache flag
		// come from the paging base class.
		return FSWebAPIServiceHelper.getInstance().getRegionLocales(this, mRegion.getId(), mPageNumber, mPageSize, mShouldUseCache, true);
	}

	@Override
	protected void parseResponse(FSResponse response) {
		// The cast assumes the reply to this request is a waterbody array.
		FSResponse_WaterbodyArray responseArray = (FSResponse_WaterbodyArray) response;
		ArrayList<FSObject_Waterbody> items = responseArray.getWaterbodies();
        // The "Not Listed" placeholder heads the first page only.
        if (mPageNumber == 1) {
            addWaterbody(new FSObject_Waterbody(NOT_LISTED));
        }

		for (FSObject_Waterbody waterbody : items) {
			addWaterbody(waterbody);
		}
	}
	
	/**
	 * With no filter, the adapter's list is mWaterbodies itself, so after mAdapter.add the item is
	 * already the last element there. The identity test below then skips adding a second copy.
	 * With a filter, the last element differs and the item is appended.
	 */
	private void addWaterbody(FSObject_Waterbody waterbody) {
		mAdapter.add(waterbody);
		// A filtered adapter holds its own list, so the item is also kept in mWaterbodies.
		if (mWaterbodies.isEmpty() || mWaterbodies.get(mWaterbodies.size() - 1) != waterbody) {
			mWaterbodies.add(waterbody);
		}
	}
	
	@Override
	protected void clearItems() {
		// Nothing is cleared until onStart has built an adapter.
		if (mAdapter != null) {
			mAdapter.clear();
			// A filtered adapter holds its own list, so mWaterbodies is cleared as well.
			mWaterbodies.clear();
		}
	}
	
	/**
	 * Each row is an FSWaterbodyViewCell. The row whose id equals mSelectedWaterbodyId is drawn as
	 * selected, and drawing a row near the end requests the next page.
	 */
	public class WaterbodyArrayAdapter extends ArrayAdapter<FSObject_Waterbody> {
		
		private int mSelectedWaterbodyId = -1;
		private boolean mSilverBackground = false;
		
		public WaterbodyArrayAdapter(ArrayList<FSObject_Waterbody> waterbodies, int selectedWaterbodyId, boolean silverBackground) {
			super(FSWaterbodyListFragment.this.getActivity(), 0, waterbodies);
			
			setSelectedWaterbodyId(selectedWaterbodyId, silverBackground);
		}
		
		void setSelectedWaterbodyId(int selectedWaterbodyId, boolean silverBackground) {
			mSelectedWaterbodyId = selectedWaterbodyId;
			mSilverBackground = silverBackground;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			
			if (v == null) {
				// The silver background is set only on newly inflated rows. A recycled row keeps
				// the background it got at that point.
				v = FSWaterbodyListFragment.this.getActivity().getLayoutInflater().inflate(R.layout.waterbody_cell, null);
				
				if (mSilverBackground) {
					if (v != null) {
						v.setBackgroundResource(R.drawable.background_blert_details);
					}
				}
			}
			
			FSWaterbodyViewCell regionView = (FSWaterbodyViewCell) v;
			if (regionView != null) {
				FSObject_Waterbody waterbody = getItem(position);
				// The selected id is -1 when nothing is selected, so a row is marked only if its
				// id matches.
				regionView.setWaterbody(waterbody, (mSelectedWaterbodyId == waterbody.getId()));
			}
			
			// Load the next page when nearing the end of the list
			if (position > getCount() - 4) {
				getNextPageOfItems();
			}
			
			return v;
		}		
	}
}
