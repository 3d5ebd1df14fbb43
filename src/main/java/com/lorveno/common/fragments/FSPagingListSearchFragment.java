/*
 * Adds a search box to the paging list: each text change goes to filterItems and each submit goes
 * to search, both left to subclasses. The typed query is read from the box in onStop, kept with
 * the instance state, and put back into the box in onStart without submitting it.
 */
package com.lorveno.common.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.SearchView;

import com.lorveno.common.R;

abstract public class FSPagingListSearchFragment extends FSPagingListFragment implements SearchView.OnQueryTextListener {
    protected SearchView mSearchView;
    protected String mSearchString;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The fragment's view must contain a SearchView with id search_view; onStart uses it
        // without a null check.
        mSearchView = (SearchView) view.findViewById(R.id.search_view);
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setQueryHint("");
        mSearchView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            mSearchString = savedInstanceState.getString("searchString");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("searchString", mSearchString);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Passing false only sets the text, so restoring the query does not run search.
        mSearchView.setQuery(mSearchString, false);
    }

    @Override
    public void onStop() {
        // Captured before the base onStop runs; a missing view or query is stored as an empty
        // string.
        String searchString = "";
        if (mSearchView != null && mSearchView.getQuery() != null) {
            searchString = mSearchView.getQuery().toString();
        }
        mSearchString = searchString;
        super.onStop();
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return search(s);
    }

    @Override
    public boolean onQueryTextChange(String s) {
        return filterItems(s);
    }

    abstract protected boolean filterItems(String s);

    abstract protected boolean search(String s);
}
