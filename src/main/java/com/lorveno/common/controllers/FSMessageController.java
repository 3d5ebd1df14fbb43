/*
 * Shows server messages and one-time notice dialogs. displayMessage opens a full-screen message
 * activity from the stored context. Each display...Message method shows its dialog only the first
 * time it runs. It remembers this with a flag in a private preferences file, under a separate key
 * for each notice. A shared instance is kept in a static field that the caller sets.
 */
package com.lorveno.common.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lorveno.common.R;
import com.lorveno.common.activities.FSShowMessageActivity;
import com.lorveno.common.objects.FSResponse_Message;

public class FSMessageController {
		
	/**
	 * Name of the preferences file that holds the shown-once flags.
	 */
	private static final String PREFS_NAME = "FsPrefsFile";
	private static final String HAS_ALERTED_NEW_2_3_FEATURES = "HAS_ALERTED_NEW_2_3_FEATURES";
	private static final String HAS_ALERTED_SHARE_LOCATION = "HAS_ALERTED_SHARE_LOCATION";


	private static FSMessageController mInstance = null;
	static public FSMessageController getInstance() {
		return mInstance;
	}
	
	static public void setInstance(FSMessageController messageController) {
		FSMessageController.mInstance = messageController;
	}
	
	private Context mMainContext = null;
	
	public FSMessageController(Context context) {
		// Used only by displayMessage. The notice methods use the Activity passed to them, because
		// a dialog needs an Activity.
		mMainContext = context;
	}
	
	
	public void displayMessage(FSResponse_Message message) {
		String body = message.getBody();

		// A null or empty body opens nothing.
		if (body != null && body.length() > 0) {
			Intent i = FSShowMessageActivity.createCommentIntent(
					new Intent(mMainContext, FSShowMessageActivity.class), message);
			// Needed because starting an activity from a context that is not an Activity requires
			// a new task.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mMainContext.startActivity(i);
		}
	}
	
	public void startupMessages(Activity activity) {
		// Only the 2.3 notice runs at startup. The share-location notice appears only when its own
		// method is called.
		displayNewFeatures2_3Message(activity);
	}

	
	// Returns whether the message had already been shown before this call
	public boolean displayNewFeatures2_3Message(Activity activity) {
		// Restore preferences
		SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, 0);
		// Mode 0 is private, and a missing key reads as false, so a fresh install shows the
		// notice.
		boolean hasAlerted = settings.getBoolean(HAS_ALERTED_NEW_2_3_FEATURES, false);
		if (hasAlerted == false) {
			// Remember that the message was shown
			{
		    	SharedPreferences preferenceSettings = activity.getSharedPreferences(PREFS_NAME, 0);
		    	SharedPreferences.Editor settingsEditor = preferenceSettings.edit();
		    	// The flag is written before the dialog appears, so the notice counts as shown
		    	// however the dialog or the app is then closed.
		    	settingsEditor.putBoolean(HAS_ALERTED_NEW_2_3_FEATURES, true);
	
		    	// Commit the edits!
		    	settingsEditor.commit();
			}

			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity); 
			alertBuilder.setTitle(activity.getResources().getString(R.string.new_features_2_3_title)); 
			alertBuilder.setMessage(activity.getResources().getString(R.string.new_features_2_3_body));

			// A null listener means the button only closes the dialog.
			alertBuilder.setPositiveButton(activity.getResources().getString(R.string.dismiss), null); 
			alertBuilder.show();
		}
		
		return hasAlerted;
	}
	
	// Returns whether the message had already been shown before this call
	public boolean displayShareLocationMessage(Activity activity) {
		// Restore preferences
		SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, 0);
		// Same pattern as the 2.3 notice but with its own key, so the two notices are tracked
		// separately.
		boolean hasAlerted = settings.getBoolean(HAS_ALERTED_SHARE_LOCATION, false);
		if (hasAlerted == false) {
			// Remember that the message was shown
			{
		    	SharedPreferences preferenceSettings = activity.getSharedPreferences(PREFS_NAME, 0);
		    	SharedPreferences.Editor settingsEditor = preferenceSettings.edit();
		    	settingsEditor.putBoolean(HAS_ALERTED_SHARE_LOCATION, true);
	
		    	// Commit the edits!
		    	settingsEditor.commit();
			}

			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity); 
			alertBuilder.setTitle(activity.getResources().getString(R.string.share_location_title)); 
			alertBuilder.setMessage(activity.getResources().getString(R.string.share_location_body));

			alertBuilder.setPositiveButton(activity.getResources().getString(R.string.dismiss), null); 
			alertBuilder.show();
		}
		
		return hasAlerted;
	}
}
