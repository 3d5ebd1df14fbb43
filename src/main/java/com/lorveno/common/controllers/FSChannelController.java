/*
 * Keeps the latest channel list fetched from the web API and hands it to a single delegate. The
 * constructor subscribes to auth broadcasts so that each one triggers a refetch, then starts a
 * first fetch. dataReceived stores the result and notifies the delegate. A shared instance lives
 * in a static field that the caller sets.
 */
package com.lorveno.common.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorveno.common.objects.FSObject_Channel;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_ChannelArray;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import org.apache.http.HttpStatus;

import java.util.ArrayList;

public class FSChannelController implements FSWebAPIServiceHelper.WebServiceHelperCallback {

	public static FSChannelController mInstance = null;
	private FSChannelControllerDelegate mDelegate;
	private ArrayList<FSObject_Channel> mChannels;
	
	static public FSChannelController getInstance() {
		return mInstance;
	}
	
	static public void setInstance(FSChannelController feed) {
		FSChannelController.mInstance = feed;
	}
	
	public void setDelegate(FSChannelControllerDelegate del) {
		mDelegate = del;
	}
	
	public FSChannelController() {		
		FSAuthController.getInstance().addListener(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				fetchChannels();
			}
		});
		
		// Until the first successful reply arrives, getChannels returns null.
		fetchChannels();
	}
	
	public void fetchChannels() {
		FSWebAPIServiceHelper.getInstance().getChannels(this, true, true);
	}
	
	public ArrayList<FSObject_Channel> getChannels() {
		return mChannels;
	}
	
	@Override
	public void dataReceived(String id, int resultCode, int responseType, FSResponse response) {
		// A non-OK result keeps the previous list in place, and the delegate is not told.
		if (resultCode == HttpStatus.SC_OK) {
			FSResponse_ChannelArray channels = (FSResponse_ChannelArray) response;
			mChannels = channels.getChannels();
			if (mDelegate != null) {
				// The delegate gets the same list object that is stored here, so any change it
				// makes shows through getChannels.
				mDelegate.FSChannelController_channelsUpdated(mChannels);
			}
		}
	}
	
	
	// Delegate notified when the channel list changes
    public interface FSChannelControllerDelegate {
        public void FSChannelController_channelsUpdated(
        		ArrayList<FSObject_Channel> channels);
    }
}
