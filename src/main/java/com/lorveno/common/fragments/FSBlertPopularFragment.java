/*
 * Specializes the blert main fragment with a page fetch that starts no request and returns null.
 */
package com.lorveno.common.fragments;

public class FSBlertPopularFragment extends FSBlertMainFragment {

	@Override
	protected String fetchPageOfItems() {
		return null;
	}

}
