/*
 * Requests per-object cred state through the web service helper and spreads results to listeners
 * with local broadcasts. setValue and getValue(int) start a request with this object as callback
 * and return the helper's fetch id; dataReceived turns a successful reply into a broadcast whose
 * action comes from the object id, which registerValueReceiver listens for. The methods taking an
 * Intent decode those broadcasts. The shared instance is whatever setInstance last stored, null
 * before that.
 */
package com.lorveno.common.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.lorveno.common.R;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.objects.FSObject;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_Blert;

public class FSCredHelper implements FSWebAPIServiceHelper.WebServiceHelperCallback {

	protected Context mContext = null;
	private static FSCredHelper mInstance = null;
	
	public static FSCredHelper getInstance() {
		return mInstance;
	}
	
	public static void setInstance(FSCredHelper instance) {
		mInstance = instance;
	}
	
	public FSCredHelper(Context context) {
		mContext = context;
	}
	
	/**
	 * Builds the per-object action, e.g. id 42 gives "FS_CRED_MANAGER_VALUE_42", so receivers hear
	 * only about the object they registered for.
	 */
	protected String getValueName( int objectId ) {
		return "FS_CRED_MANAGER_VALUE_"+String.valueOf(objectId);
	}

	protected String getCountName(int objectId ) {
		return "FS_CRED_MANAGER_COUNT_"+String.valueOf(objectId);
	}
	
	protected String getAllCountName() {
		return "FS_CRED_MANAGER_COUNT";
	}
	
	public int getId(Intent intent) {
		return intent.getIntExtra("OBJECT_ID", -1);
	}
	
	public String getFetchId(Intent intent ) {
		return intent.getExtras().getString("OBJECT_FETCH_ID", "");
	}
	
	public boolean getValue(Intent intent) {
		return intent.getIntExtra("OBJECT_VALUE", 0) == 0 ? false : true;
	}
	
	public int getCount(Intent intent) {
		return intent.getIntExtra("OBJECT_COUNT", 0);
	}

	public FSObject getObject(Intent intent) {
		return (FSObject)intent.getExtras().getParcelable("OBJECT");
	}
	
	public void broadcastValueInfo(String fetchId, int objectId, boolean value, FSObject object) {
		Intent intent = new Intent(getValueName(objectId));
		intent.putExtra("OBJECT_FETCH_ID", fetchId);
		intent.putExtra("OBJECT_ID", objectId);
		intent.putExtra("OBJECT", object);
		// The flag travels as 1 or 0; getValue(Intent) treats any non-zero value as true and a
		// missing extra as false.
		intent.putExtra("OBJECT_VALUE", (value == true ? 1 : 0) );
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
	
	public void registerValueReceiver(int objectId, BroadcastReceiver receiver) {
		LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, new IntentFilter(getValueName(objectId)));
	}
	
	/**
	 * LocalBroadcastManager removes every filter this receiver was registered with, not just one
	 * object id.
	 */
	public void unregisterValueReceiver(BroadcastReceiver receiver) {
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
	}

	public String setValue( int objectId, boolean value) {
		return FSWebAPIServiceHelper.getInstance().setBlertCred(this, objectId, value, false);
	}
	
	public String getValue( int objectId ) {
		return FSWebAPIServiceHelper.getInstance().getBlertCred(this, objectId, FSAuthController.getInstance().getUserId(), false);
	}
	
	public void alertUserOfSuccess() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View layout = inflater.inflate(R.layout.toast_blert_cred_given, null);
		Toast toast = new Toast(mContext);
		toast.setView(layout);
		toast.show();
	}
	
	@Override
	public void dataReceived(String fetchId, int resultCode, int responseId,
			FSResponse response) {

		FSResponse_Blert blertResponse = (FSResponse_Blert) response;
		// Failed replies and replies without a blert produce no broadcast, so listeners hear
		// nothing in those cases.
		if (resultCode == FPSWebAPIIntentService.HTTP_SUCCESS) {
			
			FSObject_Blert object = blertResponse.getBlert();
			if (object != null) {

				boolean hasUserGivenCred = blertResponse.getMetadata().getStatusFlag();
				broadcastValueInfo(fetchId, object.getId(), hasUserGivenCred, object);
			}
		}
	}
}
