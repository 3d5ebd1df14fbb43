/*
 * Defines the two-way link between the host fragment and its grid or list child. The host drives
 * the child through BlertMainFragment and the child reports back through
 * BlertMainFragmentCallback; the host passes itself as caller.
 */
package com.lorveno.common.fragments;

import com.lorveno.common.objects.FSObject_Blert;

import java.util.ArrayList;

public class FSBlertMainInterfaces {

    /**
     * Implemented by each child; the host sets its delegate, list, loading state and scroll index.
     */
    public interface BlertMainFragment {
        void BlertMainFragment_setDelegate(Object caller, BlertMainFragmentCallback delegate);
        void BlertMainFragment_loading(Object caller, boolean isLoading);
        void BlertMainFragment_reloadBlerts(Object caller, ArrayList<FSObject_Blert>blerts);
        void BlertMainFragment_addBlerts(Object caller, ArrayList<FSObject_Blert>blerts);
        void BlertMainFragment_clearBlerts(Object caller);
        void BlertMainFragment_setLastIndex(Object caller, int lastIndex);
        int BlertMainFragment_getLastIndex(Object caller);
    }

    /**
     * Implemented by the host; the child asks for the next page or reports a tap.
     */
    public interface BlertMainFragmentCallback {
        void BlertMainFragmentCallback_fragmentNeeedsMoreData(Object caller);
        void BlertMainFragmentCallback_blertSelected(Object caller, FSObject_Blert blert);
    }
}
