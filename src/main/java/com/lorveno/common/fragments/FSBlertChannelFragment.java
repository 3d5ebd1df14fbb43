/*
 * Loads blerts for one named channel on top of FSBlertMainFragment's paging and display. The
 * channel and coordinates come from the saved state or the fragment arguments. For the near-me
 * channel, resetItems asks FSGPSHelper for a location, and fetchPageOfItems sends no request until
 * latitude or longitude is non-zero. The GPS callbacks then either reload with the coordinates or
 * roll back to the previous channel. The question-forum channel hides the options menu and always
 * swaps in an FSBlertTextViewFragment instead of the grid or list display.
 */
package com.lorveno.common.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.lorveno.common.R;
import com.lorveno.common.controllers.FSGPSHelper;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.web.FSObjectManager;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.util.ArrayList;

/**
 * Fragment showing the blerts of a specific channel
 *
 */
public class FSBlertChannelFragment extends FSBlertMainFragment implements FSGPSHelper.FSGPSHelperDelegate {

    /**
     * Bundle keys shared by the arguments and the saved instance state.
     */
    public static final String BLERT_CHANNEL = "channel";
    public static final String BLERT_LATITUDE = "latitude";
    public static final String BLERT_LONGITUDE = "longitude";
    public static final String BLERTS_NEAR_ME = "near_me";
    public static final String QUESTION_FORUM = "question_forum";

    
    protected String mChannel;
    /**
     * The channel before the latest setChannel, restored if the user cancels GPS setup. It is not
     * saved across rotation.
     */
    protected String mLastChannel;    
    protected double mLongitude;
    protected double mLatitude;
    protected FSGPSHelper mGPSHelper;
    
    private FSBlertChannelFragmentDelegate mChannelDelegate;
    
    /**
     * Define the delegate
     */
    public interface FSBlertChannelFragmentDelegate {
        public void FSBlertChannelFragmentDelegate_didSetChannel(String channel);
    }
    
    public void setChannelDelegate(FSBlertChannelFragmentDelegate del) {
        mChannelDelegate = del;
    }
    
    
    /** 
     * Lifecycle methods
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mLastChannel = null;
        
        if(savedInstanceState != null){
            mChannel = savedInstanceState.getString(BLERT_CHANNEL);
            mLatitude = savedInstanceState.getDouble(BLERT_LATITUDE);
            mLongitude = savedInstanceState.getDouble(BLERT_LONGITUDE);
        }else{
            Bundle arguments = getArguments();
            if(arguments != null){
                mChannel = arguments.getString(BLERT_CHANNEL);
                mLatitude = arguments.getDouble(BLERT_LATITUDE, 0.0);
                mLongitude = arguments.getDouble(BLERT_LONGITUDE, 0.0);
            }
        }
        
        // The options menu is shown for every channel except the question forum, including when
        // the channel is null.
        setHasOptionsMenu(!QUESTION_FORUM.equals(mChannel));
    }
    
    @Override
    public void onStart() {
        // Created before super.onStart so the helper exists before any base start code runs.
        // resetItems uses it without a null check.
        if (mGPSHelper == null) {
            mGPSHelper = new FSGPSHelper(getActivity(), this);
        }

        super.onStart();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        if(mGPSHelper != null){
            mGPSHelper.stop();
        }
    }

    /** 
     * Protected methods
     */
    @Override
    protected String fetchPageOfItems() {
        if ((null != mChannel) && (mChannel.length() != 0)) {
            // The near-me channel needs a location first
            if (mLatitude != 0.0 || mLongitude != 0.0 || !BLERTS_NEAR_ME.equals(mChannel)) {
                // Use the gps location based channel call
                return FSWebAPIServiceHelper.getInstance().getBlertForChannel(this, mChannel, mPageNumber, mPageSize, mLatitude, mLongitude, mShouldUseCache, true);                
            }
        }
        
        return null;
    }
    
    /** 
     *  Save off variables for rotation
     */
    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putString(BLERT_CHANNEL, mChannel);
        outState.putDouble(BLERT_LATITUDE, mLatitude);
        outState.putDouble(BLERT_LONGITUDE, mLongitude);
    }


    /**
     * Public methods
     */
    public void setChannel(String channel) {
        // Setting the same channel again does nothing, so no reload and no change to mLastChannel.
        if ((mChannel == null) || (!mChannel.equals(channel))) {
            mLastChannel = mChannel;
            mChannel = channel;

            // resetItems
            resetItems();
            setHasOptionsMenu(!QUESTION_FORUM.equals(mChannel));
            if (null != getActivity()) {
                getActivity().invalidateOptionsMenu();
            }
            
            // start again from the first item
            mLastIndex = 0;
            
            setGridView(mIsGridVisible);
        }
    }
    
    /**
     * Override methods
     */
    @Override
    public void resetItems()
    {
        setLoading(true);
        // For near me, a location is requested first. FSGPSHelper_systemDidFindLocation later
        // reloads with the coordinates.
        if ((null != mChannel) && (BLERTS_NEAR_ME.equals(mChannel))) {
            mGPSHelper.getLocation();
        }
        super.resetItems();
    }
    
    @Override
    public void setGridView(boolean shouldUseGrid) {
        // Check to see if this is a question forum channel
        if (QUESTION_FORUM.equals(mChannel)) {
            // Save the last item displayed to grid view
            if (null != mCurrentFragmentInterface) {
                // Takes the scroll position from the outgoing child and detaches it from this
                // fragment before it is replaced.
                mLastIndex = mCurrentFragmentInterface.BlertMainFragment_getLastIndex(this);
                mCurrentFragmentInterface.BlertMainFragment_setDelegate(this, null);
            }
            
            // Replace the fragment
            FragmentManager fm = getFragmentManager();
            if(fm != null){
                FragmentTransaction ft = fm.beginTransaction();
                
                // For the initial and questionforum fragment, i need to place all of the data in here.
                Bundle bundle = new Bundle();
                if(mBlerts != null){
                    // The current blerts go to the new fragment as a parcelable list in its
                    // arguments.
                    ArrayList<FSObject_Blert> blertArray = FSObjectManager.getInstance().updateBlertsAll(mBlerts);
                    bundle.putParcelableArrayList("blerts", blertArray);
                }
                bundle.putBoolean("should_show_featured", mShouldShowFeatured);
                
                FSBlertTextViewFragment textViewFragment = new FSBlertTextViewFragment();
                textViewFragment.setRefreshDelegate(this);
                textViewFragment.setArguments(bundle);
                mCurrentFragment = textViewFragment;
                mCurrentFragmentInterface = textViewFragment;
                mCurrentFragmentInterface.BlertMainFragment_setDelegate(this, this);
                mCurrentFragmentInterface.BlertMainFragment_setLastIndex(this, mLastIndex);
                mCurrentFragmentInterface.BlertMainFragment_loading(this, mIsLoading);
                ft.replace(R.id.blert_main_frag_container, mCurrentFragment, "fragment");
                ft.commit();
            }
        } else {
            super.setGridView(shouldUseGrid);
        }
    }

    
    /**
     * FSGPSHelperDelegate methods
     */
    @Override
    public void FSGPSHelper_userDidCancelSetup(FSGPSHelper gpsHelper) {
        // Reverts to the previous channel, which is null if there was none, and tells the channel
        // delegate so it can reflect the rollback.
        mChannel = mLastChannel;
        mLastChannel = null;
        if (mChannelDelegate != null) {
            mChannelDelegate.FSBlertChannelFragmentDelegate_didSetChannel(mChannel);
        }
        setLoading(false);
        
        resetItems();
        setHasOptionsMenu(!QUESTION_FORUM.equals(mChannel));
        if (null != getActivity()) {
            getActivity().invalidateOptionsMenu();
        }
        setGridView(mIsGridVisible);
    }
    
    @Override
    public void FSGPSHelper_systemDidFindLocation(FSGPSHelper gpsHelper, double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
        // Calls the base resetItems directly, because this class's override would ask the GPS
        // helper for a location again.
        super.resetItems();
    }
    
    @Override
    public void FSGPSHelper_systemDidNotFindLocation(FSGPSHelper gpsHelper) {
        // Only stops the spinner. The near-me channel stays selected with no items requested.
        setLoading(false);
    }
}
