/*
 * Lists regions page by page, 100 at a time, loading more as the user nears the bottom, and
 * reports a tapped region to the host activity. The selected region and a silver background option
 * come from the fragment arguments. They are kept in the saved state together with the loaded
 * regions and the scroll row. Each start builds a fresh adapter over mRegions and tells it which
 * region id to highlight. When the first page is parsed, the signed-in user's region, if any, is
 * placed at the top before the fetched regions.
 */
package com.lorveno.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorveno.common.R;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.objects.FSObject_Region;
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_RegionArray;
import com.lorveno.common.views.FSRegionViewCell;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.util.ArrayList;

public class FSRegionListFragment extends FSPagingListFragment {
    /**
     * Argument keys; the same strings serve as saved state keys below.
     */
    public static final String SELECTED_REGION_PARAM = "selected_region";
    public static final String SHOULD_SHOW_SILVER_PARAM = "should_show_silver";

    protected ArrayList<FSObject_Region> mRegions = null;
    protected FSObject_Region mSelectedRegion = null;
    protected boolean mShouldShowSilver = false;

    private RegionArrayAdapter mAdapter;
    protected static final int mPageSize = 100;
    private int mLastIndex = 0;

    public interface FSRegionListFragmentInterface {
        public void FSRegionListFragment_userDidSelectRegion(FSObject_Region region);
    }
    /**
     * Host activity, set in onAttach; taps are forwarded only when it is present.
     */
    private FSRegionListFragmentInterface mDelegate = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement FSRegionListFragmentInterface, or this cast throws a
        // ClassCastException.
        mDelegate = (FSRegionListFragmentInterface)getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh instance reads the arguments; when none are given there is no selection and no
        // silver background.
        if (savedInstanceState == null && mRegions == null) {
            mRegions = new ArrayList<FSObject_Region>();

            Bundle arguments = getArguments();

            if (arguments != null) {
                mSelectedRegion = arguments.getParcelable(SELECTED_REGION_PARAM);
                mShouldShowSilver = arguments.getBoolean(SHOULD_SHOW_SILVER_PARAM);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView listView = getListView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                FSObject_Region region = mAdapter.getItem(position);

                if (mDelegate != null) {
                    mDelegate.FSRegionListFragment_userDidSelectRegion(region);
                }
            }
        });
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            mRegions = savedInstanceState.getParcelableArrayList("regions");
            mSelectedRegion = savedInstanceState.getParcelable("selected_region");
            mShouldShowSilver = savedInstanceState.getBoolean("should_show_silver");
            mLastIndex = savedInstanceState.getInt("list_index");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The list view can be read only while the fragment has a view; otherwise the last
        // recorded row is saved.
        if (getView() != null) {
            mLastIndex = getListView().getFirstVisiblePosition();
        }
        savedInstanceState.putParcelableArrayList("regions", mRegions);
        savedInstanceState.putParcelable("selected_region", mSelectedRegion);
        savedInstanceState.putBoolean("should_show_silver", mShouldShowSilver);

        savedInstanceState.putInt("list_index", mLastIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mRegions == null) {
            mRegions = new ArrayList<FSObject_Region>();
        }

        // Each start makes a new adapter over the same mRegions list, so regions loaded before a
        // stop reappear without being fetched again.
        mAdapter = new RegionArrayAdapter(mRegions);
        setListAdapter(mAdapter);

        // -1 is passed when no region was selected.
        int regionId = -1;
        if (mSelectedRegion != null) {
            regionId = mSelectedRegion.getId();
        }
        mAdapter.setSelectedRegionId(regionId, mShouldShowSilver);
        mAdapter.notifyDataSetChanged();

        getListView().setSelection(mLastIndex);

        setLoading(mIsFetching);
    }

    /////////////////////////////////////////////
    // region adapter
    /////////////////////////////////////////////

    /// private array adapter for regions
    public class RegionArrayAdapter extends ArrayAdapter<FSObject_Region> {
        /**
         * Stays -1 when no region is selected.
         */
        private int mSelectedRegionId = -1;
        private boolean mSilverBackground = false;

        public RegionArrayAdapter(ArrayList<FSObject_Region> regions) {
            super(getActivity(), 0, regions);
        }

        void setSelectedRegionId(int selectedRegionId, boolean showSilver) {
            mSelectedRegionId = selectedRegionId;
            mSilverBackground = showSilver;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // if we weren't given a view, inflate one
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.region_cell, null);

                // The silver background is set only when a row is inflated; recycled rows keep the
                // background they already have.
                if (mSilverBackground && convertView != null) {
                    convertView.setBackgroundResource(R.drawable.background_blert_details);
                }
            }

            FSRegionViewCell regionView = (FSRegionViewCell) convertView;
            if (regionView != null) {
                FSObject_Region region = getItem(position);
                regionView.setRegion(region, mSelectedRegionId == region.getId());
            }

            //only load more if toward the bottom of the loaded regions
            if (position > getCount() - 4) {
                // With 100 rows loaded, drawing row 97, 98 or 99 asks for the next page; the base
                // class ignores this while busy or after the last page.
                getNextPageOfItems();
            }

            return convertView;
        }
    }

    /////////////////////
    // pagination
    ///////////////////////

    @Override
    protected String fetchPageOfItems() {
        // Requests page mPageNumber with 100 regions per page.
        return FSWebAPIServiceHelper.getInstance().getRegions(this, mPageNumber, mPageSize, true, true);
    }

    @Override
    protected void parseResponse(FSResponse response) {
        FSResponse_RegionArray responseArray = (FSResponse_RegionArray)response;
        ArrayList<FSObject_Region> newRegions = responseArray.getRegions();

        // add the authed user's region, if present
        FSObject_User authedUser = FSAuthController.getInstance().getUser();
        // An empty adapter means this is the first page, so the user's region goes first in the
        // list.
        if (authedUser != null && authedUser.getRegion() != null && mAdapter.getCount() == 0) {
            mAdapter.add(authedUser.getRegion());
        }

        // add all fetched regions
        for (FSObject_Region region : newRegions) {
            // Fetched regions are appended in reply order after any rows already shown.
            mAdapter.add(region);
        }
    }

    @Override
    protected void clearItems() {
        if (mAdapter != null) {
            mAdapter.clear();
        }
    }
}
