/*
 * Holds two callbacks a paged fragment uses: asking for a refresh, and reporting loading plus
 * whether refresh is allowed.
 */
package com.lorveno.common.fragments;

import android.support.v4.app.Fragment;

public class FSPagingInterface {
    public interface FSRefreshDelegate {
        void FSPaging_requestedRefresh(Fragment fragment);
    }
    
    public interface FSPagingDelegate {
        void FSPaging_setLoading(Fragment fragment, boolean isLoading, boolean shouldAllowRefresh);
    }
}
