/*
 * Returns null from fetchPageOfItems, overriding the user search fragment's page fetch.
 */
package com.lorveno.common.fragments;

public class FSBlertCreddedByUserFragment extends FSBlertUserSearchFragment {

    @Override
    protected String fetchPageOfItems() {
        return null;
    }
}
