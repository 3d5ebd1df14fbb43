/*
 * Shows species in a paged list that can be filtered by text, and reports picks either to the host
 * activity or into a selection list. fetchPageOfItems requests species 100 at a time and
 * parseResponse appends each page to mSpecies, which the unfiltered adapter wraps directly.
 * filterItems swaps in an adapter over a matching subset, and mFilterText records which kind is
 * showing so later pages reach mSpecies and, when they match, the filtered list. In single-select
 * mode a tap goes to the FSSpecieListFragmentInterface host. In multi-select mode a tap toggles
 * the species in mSelectedSpecies, which every adapter shares to mark selected rows.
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
import com.lorveno.common.objects.FSObject_Specie;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_SpecieArray;
import com.lorveno.common.views.FSSpecieViewCell;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.util.ArrayList;
import java.util.Locale;

public class FSSpecieListFragment extends FSPagingListSearchFragment {

    /**
     * Argument keys read in onCreate. SELECTED_SPECIES_PARAM also keys the selection in saved
     * state.
     */
    public static final String SHOULD_SHOW_SILVER_PARAM = "should_show_silver";
    public static final String SHOULD_ALLOW_MULTI_SELECT_PARAM = "should_allow_multi_select";
    public static final String SELECTED_SPECIES_PARAM = "selected_species";
    public static final String SELECTED_SPECIE_PARAM = "selected_specie";

    /**
     * Number of species requested per page.
     */
    protected static final int mPageSize = 100;

    protected boolean mShouldShowSilver = false;
    protected boolean mShouldAllowMultiselect = false;
    /**
     * Every adapter built here shares this list, so a toggle shows on whichever adapter is on
     * screen.
     */
    protected ArrayList<FSObject_Specie> mSelectedSpecies ;
    protected ArrayList<FSObject_Specie> mSpecies;

    private SpecieArrayAdapter mAdapter;
    /**
     * -1 means no pending scroll. filterItems applies a restored index once and then resets it to
     * -1.
     */
    private int mLastIndex = -1;
    /**
     * Filter text of the adapter currently shown; null or empty means the adapter wraps mSpecies.
     */
    private String mFilterText = null;
    private FSSpecieListFragmentInterface mDelegate = null;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are read only on a fresh creation; after recreation onViewStateRestored
        // supplies these values instead.
        if (savedInstanceState == null && mSpecies == null){
            Bundle args = getArguments();
            if (args != null){
                mShouldShowSilver = args.getBoolean(SHOULD_SHOW_SILVER_PARAM);
                mShouldAllowMultiselect = args.getBoolean(SHOULD_ALLOW_MULTI_SELECT_PARAM);
                mSelectedSpecies = args.getParcelableArrayList(SELECTED_SPECIES_PARAM);

                if (mSelectedSpecies == null){
                    mSelectedSpecies = new ArrayList<FSObject_Specie>();
                }

                if (!mShouldAllowMultiselect){
                    // In single-select mode the current species arrives under its own key and
                    // joins the list, so its row shows as selected.
                    FSObject_Specie selectedSpecie = args.getParcelable(SELECTED_SPECIE_PARAM);
                    if (selectedSpecie != null){
                        mSelectedSpecies.add(selectedSpecie);
                    }
                }
            }
        }
    }


    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement FSSpecieListFragmentInterface; otherwise this cast
        // throws ClassCastException.
        mDelegate = (FSSpecieListFragmentInterface) getActivity();
    }


    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listView = getListView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads from whichever adapter is set, so when a filter is showing the position
                // indexes the filtered list.
                FSObject_Specie specie = mAdapter.getItem(position);
                specieSelected(specie);
            }
        });

        mSearchView.setVisibility(View.VISIBLE);
        mSearchView.setBackgroundResource(R.drawable.background_blert_details);
    }

    private void specieSelected(FSObject_Specie specie){
        if (!mShouldAllowMultiselect) {
            if (mDelegate != null){
                mDelegate.FSSpecieListFragment_userDidSelectSpecie(specie);
            }

        }else{
            // contains and remove rely on FSObject_Specie's equals, so a second tap on the same
            // species removes it.
            if (mSelectedSpecies.contains(specie)){
                mSelectedSpecies.remove(specie);
            }else{
                mSelectedSpecies.add(specie);
            }
            // Passes the same list back so notifyDataSetChanged redraws each row with its new
            // selected state.
            mAdapter.setSelectedSpecies(mSelectedSpecies);
        }
    }

    public ArrayList<FSObject_Specie> getSelectedSpecies(){
        return mSelectedSpecies;
    }


    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            mSpecies = savedInstanceState.getParcelableArrayList("species");
            mSelectedSpecies = savedInstanceState.getParcelableArrayList(SELECTED_SPECIES_PARAM);
            mShouldShowSilver = savedInstanceState.getBoolean("should_show_silver");
            mShouldAllowMultiselect = savedInstanceState.getBoolean("should_allow_multi_select");
            mLastIndex = savedInstanceState.getInt("list_index");
        }
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // ListFragment.getListView throws while no view exists, so the position is refreshed only
        // when there is a view; otherwise the last known index is saved.
        if (getView() != null) {
            mLastIndex = getListView().getFirstVisiblePosition();
        }

        savedInstanceState.putParcelableArrayList("species", mSpecies);
        savedInstanceState.putParcelableArrayList(SELECTED_SPECIES_PARAM, mSelectedSpecies);
        savedInstanceState.putBoolean("should_show_silver", mShouldShowSilver);
        savedInstanceState.putBoolean("should_allow_multi_select", mShouldAllowMultiselect);
        savedInstanceState.putInt("list_index", mLastIndex);
    }

    public void onStart(){
        super.onStart();

        if (mSpecies == null){
            mSpecies = new ArrayList<FSObject_Specie>();
        }

        if (mSelectedSpecies == null){
            mSelectedSpecies = new ArrayList<FSObject_Specie>();
        }

        // The unfiltered adapter wraps mSpecies itself, so adding through the adapter grows
        // mSpecies.
        mAdapter = new SpecieArrayAdapter(mSpecies, mSelectedSpecies, mShouldShowSilver);
        setListAdapter(mAdapter);
        // Starting clears any filter, to match the fresh unfiltered adapter set just above.
        mFilterText = null;
        getListView().setSelection(mLastIndex);
        // Applies the parent's current fetching state to the newly set list.
        setLoading(mIsFetching);
    }


/*
 ************************************
 * Search Action
 ************************************
 */

    protected boolean search(String text){
        // We don't actually search.  We just filter based on 'text'
        return false;
    }


/*
 ************************************
 * Paging Delegate
 ************************************
 */
    protected boolean filterItems(String filterText){
        boolean returnValue = false;

        // With no species loaded yet, the adapter stays as it is and false is returned.
        if (mSpecies != null && mSpecies.size() != 0){

            if (filterText == null || filterText.length() == 0){
                mAdapter = new SpecieArrayAdapter(mSpecies, mSelectedSpecies,mShouldShowSilver);
            }else{
                // Filter.
                ArrayList<FSObject_Specie> filteredSpecies = new ArrayList<FSObject_Specie>();
                for (FSObject_Specie specie : mSpecies) {
                    // Case-insensitive substring match, lowercasing in the US locale. Example: the
                    // filter "bAs" matches the name "Largemouth Bass".
                    if (specie.getName().toLowerCase(Locale.US).contains(filterText.toLowerCase(Locale.US))) {
                        filteredSpecies.add(specie);
                    }
                }

                // The filtered adapter holds a new list; parseResponse adds later pages to mSpecies
                // and only the matching ones to this list.
                mAdapter = new SpecieArrayAdapter(filteredSpecies, mSelectedSpecies,mShouldShowSilver);
            }

            setListAdapter(mAdapter);
            mFilterText = filterText;

            if (mLastIndex >= 0){
                getListView().setSelection(mLastIndex);
                mLastIndex = -1;
            }

            returnValue = true;


        }

        return returnValue;
    }

    protected String fetchPageOfItems(){
        // Passes this fragment, the current page number and the page size to the web helper, and
        // returns its result unchanged.
        return FSWebAPIServiceHelper.getInstance().getSpecies(this, mPageNumber, mPageSize, true, true);

    }

    protected void parseResponse(FSResponse response){
        // Every response handled here must be an FSResponse_SpecieArray; any other type throws
        // ClassCastException.
        FSResponse_SpecieArray responseArray = (FSResponse_SpecieArray) response;
        ArrayList<FSObject_Specie> species = responseArray.getSpecies();
        for (FSObject_Specie specie : species) {
            // Added through the adapter, which refreshes the list and, for the unfiltered adapter,
            // extends mSpecies. With a filter showing, mSpecies is extended directly and only
            // matching species go to the filtered adapter.
            if (mFilterText == null || mFilterText.length() == 0) {
                mAdapter.add(specie);
            } else {
                mSpecies.add(specie);
                if (specie.getName().toLowerCase(Locale.US).contains(mFilterText.toLowerCase(Locale.US))) {
                    mAdapter.add(specie);
                }
            }
        }
    }

    protected void clearItems(){
        // There is nothing to clear until onStart has built the first adapter.
        if (mAdapter != null) {
            mAdapter.clear();
            // A filtered adapter holds its own list, so mSpecies is cleared as well.
            mSpecies.clear();
        }
    }

    /*
 ************************************
 * Adapters
 ************************************
 */

    public class SpecieArrayAdapter extends ArrayAdapter<FSObject_Specie>{
        private ArrayList<FSObject_Specie> mLocalSelectedSpecies;
        private boolean mLocalSilverBackground = false;

        public SpecieArrayAdapter(ArrayList<FSObject_Specie> species, ArrayList<FSObject_Specie> selectedSpecies, boolean silverBackground){
            super(getActivity(), 0 , species);
            mLocalSilverBackground = silverBackground;
            mLocalSelectedSpecies = selectedSpecies;
        }

        public void setSelectedSpecies(ArrayList<FSObject_Specie> selectedSpecies){
            mLocalSelectedSpecies = selectedSpecies;
            notifyDataSetChanged();
        }

        public View getView(int position, View convertView, ViewGroup parent ){

            if (convertView == null){
                convertView = getActivity().getLayoutInflater().inflate(R.layout.specie_cell, null);

                // The silver background is set only when a cell is newly inflated; a recycled cell
                // keeps it from its first use.
                if (mLocalSilverBackground){
                    if (convertView != null) {
                        convertView.setBackgroundResource(R.drawable.background_blert_details);
                    }
                }
            }

            FSSpecieViewCell specieView = (FSSpecieViewCell) convertView;
            if (specieView != null){
                FSObject_Specie specie = getItem(position);
                // A row shows as selected when the shared selection list contains its species.
                specieView.setSpecie(specie, mLocalSelectedSpecies.contains(specie));
            }

            // Check for next page of items / end of list
            if (position > getCount() - 4){
                // Example: with 100 rows, positions 97 to 99 pass the test, so drawing any of the
                // last three rows asks for the next page.
                getNextPageOfItems();
            }

            return convertView;
        }
    }



/*******************************************
 * Interfaces
 *******************************************/

    public interface FSSpecieListFragmentInterface {
        /**
         * Called only in single-select mode, once per tap, with the tapped species.
         */
        public void FSSpecieListFragment_userDidSelectSpecie(FSObject_Specie specie);
    }




}
