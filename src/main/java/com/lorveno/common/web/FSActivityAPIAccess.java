/*
 * Merges activities returned by the server with those saved from earlier fetches, keeps the 30
 * newest, delivers them to the receiver and saves that list as a JSON array in the app's files
 * directory. getLastFetchDate has to run before a response arrives, because it sets the static
 * flag that makes sendResponse read the saved file. setLastFetchDate records the date and user
 * that later calls check against.
 */
package com.lorveno.common.web;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.ResultReceiver;
import android.util.JsonReader;
import android.util.JsonWriter;

import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.objects.FSObjectClass;
import com.lorveno.common.objects.FSObject_Activity;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_ActivityArray;
import com.lorveno.common.utilities.FSUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class FSActivityAPIAccess extends FSWebAPIAccess {
	
	public static final String PREFS_NAME = "FsActivitiesFile";
	public static final String PREFS_PAYLOAD_NAME = "FsActivitiesPayload";
	/**
	 * Shared by all instances and set only by getLastFetchDate, so it stays false until that runs.
	 */
	private static boolean mShouldUseSavedStorage = false;
	/**
	 * 30 days in milliseconds (30 × 86,400,000).
	 */
	private static final long oneMonth = 2592000000L;

	public FSActivityAPIAccess() {
		super("FSActivityAPIAccess");
	}
	
		public static Date getLastFetchDate(Context context) {

			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
			boolean hasStoreLocation = settings.getBoolean("hasStoreLocation", false);
			int userId = settings.getInt("userId", -1);
			String date = settings.getString("lastFetchedDate", null);
			Date returnDate;
			// The saved date counts only if it was written for the user now signed in; another
			// user's date falls back to the 60-day window.
			if (date != null && hasStoreLocation == true && userId == FSAuthController.getInstance().getUserId()) {
				returnDate = FSUtil.dateFromString(date);
				mShouldUseSavedStorage = true;
			}
			// If nothing is stored for this user, only fetch the last two months of
			// Activities.
			else {
				returnDate = new Date(System.currentTimeMillis() - oneMonth * 2);
				mShouldUseSavedStorage = false;
			}
			return returnDate;
		}

		public static void setLastFetchDate(Context context) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
			SharedPreferences.Editor editor = settings.edit();
			// I need some way of ensuring that the person checking in has the same
			// sort of activities.
			editor.putBoolean("hasStoreLocation", true);
			editor.putString("lastFetchedDate", FSUtil.stringFromDate(new Date()));
			editor.putInt("userId", FSAuthController.getInstance().getUserId());
			// commit writes synchronously, so the values are stored when this returns.
			editor.commit();
		}



	@Override
	protected void sendResponse(Intent intent, int resultCode) {
		// make a place to put in the old points.
		
		ArrayList<FSObject_Activity> storedActivities = new ArrayList<FSObject_Activity>();
		
		if (mShouldUseSavedStorage == true) {
			File fileDir = this.getFilesDir();
			String filePath = fileDir.getPath();
	        filePath = filePath+"/"+PREFS_PAYLOAD_NAME;
	        try {
	            // A read failure is only logged; activities parsed before it are kept, and a
	            // missing file leaves the list empty.
	            JsonReader reader = new JsonReader(new FileReader(filePath));
	        	reader.beginArray();
		        while( reader.hasNext() ) {
		        	FSObject_Activity temp = new FSObject_Activity(reader);
		        	if( temp != null ) {
		        		storedActivities.add(temp);
		        	}
		        }
		        reader.endArray();
	        }
	        catch (IOException exception) {
	        	exception.printStackTrace();
	        }
		}
		// we put in the old points so that the results don't need to parse the file each time. 
		if( resultCode == HTTP_SUCCESS ) {

			// The type comes from a "responseType" extra the caller must add, and the cast below
			// requires the parser to yield an activity array for it.
			int type = intent.getExtras().getInt("responseType");
			byte[] response = intent.getExtras().getByteArray(HTTP_RESPONSE);
			FSResponse responseObject = FSObjectClass.getInstance().responseFromServer(new ByteArrayInputStream(response), type);
			FSResponse_ActivityArray activityResponse = (FSResponse_ActivityArray) responseObject;
			
			// Stored activities are added only if not already present by equals. E.g. 25 fetched
			// plus 12 stored with 4 overlapping gives 33; after sorting newest first, indices 32
			// to 30 are removed, leaving 30.
			for (int i = 0; i < storedActivities.size(); i++) {
				FSObject_Activity activity = storedActivities.get(i);
				if (!activityResponse.getActivitys().contains(activity)) {
					activityResponse.getActivitys().add(activity);
				}
			}
			
			Collections.sort(activityResponse.getActivitys(), new ActivityDateComparator());
			
			for (int i = activityResponse.getActivitys().size()-1; i >= 30; i--) {
				activityResponse.getActivitys().remove(i); 
			}
			
			// Caps the new-activity count to match the 30-item list.
			if (activityResponse.getNewActivities() > 30) {
				activityResponse.setNewActivities(30);
			}
			
			intent.putExtra("fs_web_api_parsed_response", activityResponse);
			
			// The receiver gets the result before the file is rewritten, so a write failure does
			// not affect delivery.
			ResultReceiver rec = intent.getParcelableExtra(HTTP_RECEIVER);
			rec.send(resultCode, intent.getExtras());
			
			File fileDir = this.getFilesDir();
			String filePath = fileDir.getPath();
			filePath = filePath+"/"+PREFS_PAYLOAD_NAME;
			
			try {
				// FileWriter replaces the file, so it ends up holding only the trimmed list.
				JsonWriter writer = new JsonWriter(new FileWriter(filePath));
				writer.beginArray();
				
				for (int i = 0; i < activityResponse.getActivitys().size(); i++) {
					FSObject_Activity currentActivity = activityResponse.getActivitys().get(i);
					currentActivity.writeMessage(writer);
				}
				
				writer.endArray();
				writer.close();
			} catch (IOException exc) {
				exc.printStackTrace();
			}
		}
		else {
			// Non-success results are forwarded unchanged and leave the saved file untouched.
			ResultReceiver rec = intent.getParcelableExtra(HTTP_RECEIVER);
			rec.send(resultCode, intent.getExtras());
		}
	}
	
	public class ActivityDateComparator implements Comparator<FSObject_Activity>
	{
	    @Override
	    public int compare(FSObject_Activity left, FSObject_Activity right) {
	        // Compares right to left so later createdAt dates sort first.
	        return right.getCreatedAt().compareTo(left.getCreatedAt());
	    }
	}
	
}
