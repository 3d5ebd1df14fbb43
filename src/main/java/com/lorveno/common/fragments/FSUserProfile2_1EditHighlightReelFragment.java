/*
 * Lets the user choose which blerts are featured by tapping them in a grid. Each tap sends a
 * request that flips the blert's featured flag. The reply is matched by a request ID containing
 * "feature"; it updates the shared object store and refreshes the shown blerts. Any other reply
 * goes to the parent search fragment.
 */
package com.lorveno.common.fragments;

import android.os.Bundle;

import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_Blert;
import com.lorveno.common.web.FPSWebAPIIntentService;
import com.lorveno.common.web.FSObjectManager;
import com.lorveno.common.web.FSWebAPIServiceHelper;

public class FSUserProfile2_1EditHighlightReelFragment extends FSBlertUserSearchFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Flags from the parent fragment that turn on featured display and the grid layout. This
        // screen shows no options menu.
        mShouldShowFeatured = true;
        mIsGridVisible = true;
        
        setHasOptionsMenu(false);
    }

    // Selecting a blert toggles whether it is featured
    @Override
    public void BlertMainFragmentCallback_blertSelected(Object caller, FSObject_Blert b) {
        // Sends the opposite of the current flag, so tapping a featured blert unfeatures it and
        // tapping an unfeatured one features it.
        FSWebAPIServiceHelper.getInstance().setBlertFeatured(this, b.getId(), !b.getFeatured(), false);
    }

    @Override
    public void dataReceived(String requestID, int resultCode, int responseType, FSResponse response) {
       
        if (requestID.contains("feature")) {
            // Only a success result changes anything. The returned blert replaces the stored copy
            // before the refresh, so the grid shows the new flag.
            if (resultCode == FPSWebAPIIntentService.HTTP_SUCCESS) {
                FSResponse_Blert r = (FSResponse_Blert)response;
                FSObject_Blert b = r.getBlert();
                FSObjectManager.getInstance().updateBlert(b);
                
                refreshBlerts();
                
                        
            }
            
        } else {
            super.dataReceived(requestID, resultCode, responseType, response);
        }
        
    }
   
}
