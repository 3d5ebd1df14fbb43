/*
 * Queues the ids of blerts the user has viewed and sends them to the web API in batches. Each view
 * also bumps the blert's local view count and timestamp right away. setBlertAsViewed adds to the
 * queue and calls flushViewedBlerts once the queue grows past ten. The server replies with a list
 * of blerts, which replaces the local copies through the object manager. One shared instance is
 * held in a static field that the caller sets.
 */
package com.lorveno.common.controllers;

import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_BlertArray;
import com.lorveno.common.web.FSObjectManager;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import org.apache.http.HttpStatus;

import java.util.ArrayList;
import java.util.Date;

public class FSBlertViewsController {
	
	public static FSBlertViewsController mInstance = null;
	private ArrayList<String> mBlertIds = null;
	
	static public FSBlertViewsController getInstance() {
		return mInstance;
	}
	
	static public void setInstance(FSBlertViewsController feed) {
		FSBlertViewsController.mInstance = feed;
	}

	public FSBlertViewsController() {
		mBlertIds = new ArrayList<String>();
	}
	
	public void setBlertAsViewed(FSObject_Blert blert) {
		// The id is stored as a decimal string because the batch call takes a String array.
		mBlertIds.add(String.format("%d", blert.getId()));
		blert.setViewsCount(blert.getViewsCount() + 1);
		blert.setUpdatedAt(new Date());
		
		FSObjectManager.getInstance().updateBlert(blert);
		
		// Flush once more than 10 views are queued
		if (mBlertIds.size() > 10) {
			// With ten ids already queued, the eleventh view makes the size 11 and sends all
			// eleven at once.
			flushViewedBlerts();
		}
	}
	
	public void flushViewedBlerts() {
		FSWebAPIServiceHelper.getInstance().updateBlertViews(new FSWebAPIServiceHelper.WebServiceHelperCallback() {
			@Override
			public void dataReceived(String id, int resultCode, int responseType,
					FSResponse response) {
				if (resultCode == HttpStatus.SC_OK) {
					FSResponse_BlertArray blertResponse = (FSResponse_BlertArray) response;
					if (blertResponse.getBlerts() != null) {
						FSObjectManager.getInstance().updateBlertsAll(blertResponse.getBlerts());
					}
				}
			}
		}, mBlertIds.toArray(new String[mBlertIds.size()]), false);
		
		// The queue is emptied as soon as the request is issued rather than in the callback, so
		// ids from a failed call are not resent by this controller.
		mBlertIds.clear();
	}
}
