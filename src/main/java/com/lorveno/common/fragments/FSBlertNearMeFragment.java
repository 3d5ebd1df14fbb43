package com.lorveno.common.fragments;

import android.os.Bundle;

/**
 * Fragment showing the blerts near the device: the near-me channel of FSBlertChannelFragment, which
 * asks FSGPSHelper for a location and fetches once one is found. It needs no arguments.
 */
public class FSBlertNearMeFragment extends FSBlertChannelFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate may already have set mChannel. Only a null channel becomes near-me.
        if (mChannel == null) {
            mChannel = BLERTS_NEAR_ME;
        }
    }
}
