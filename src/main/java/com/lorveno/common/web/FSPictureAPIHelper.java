package com.lorveno.common.web;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.util.LruCache;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Singleton that fetches pictures through FSPictureAPIAccess, keeps decoded bitmaps in memory and
 * fans results out to every listener waiting on the same key.
 */
public class FSPictureAPIHelper implements FPSWebAPIResultReceiver.Receiver {
	// The actual picture API object is singleton
	private static FSPictureAPIHelper instance = new FSPictureAPIHelper();
	
	// Data members
	private LruCache<String, Bitmap> mMemoryCache;
	/**
	 * Upper bound on requests started but not yet answered; analyzeDispatch also allows just one
	 * fetch in progress at a time.
	 */
	private int mMaxInQueue=5;
    private int mInQueue = 0;
	
	
	// Delegates are kept in a map to provide proper callbacks
    private Hashtable<String, ArrayList<PictureServiceHelperCallback>> mDelegateTable = new Hashtable<String, ArrayList<PictureServiceHelperCallback>>();
	
    // Dispatch is done in a list
    private ArrayList<Intent> mDispatchList = new ArrayList<Intent>();
    /**
     * Kept in step with mDispatchList: index n of each list belongs to the same request.
     */
    private ArrayList<Context> mContextList = new ArrayList<Context>();
    
	private boolean mIsFetchInProgress = false;
	// Interface for the callback
	public interface PictureServiceHelperCallback {
		public void imageReceived(String guid, int resultCode, Bitmap imageData);
	}	
	
	
	public FSPictureAPIHelper() {	
		// Cache gets one eighth of the heap, in kilobytes; with a 64 MB heap that is 65536 KB / 8
		// = 8192 KB.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		final int cacheSize = maxMemory / 8;

		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
	        protected int sizeOf(String key, Bitmap bitmap) {
	            // The cache size will be measured in kilobytes rather than
	            // number of items.
	            return bitmap.getByteCount() / 1024;
	        }
	    };
	}
	
	public static FSPictureAPIHelper getInstance() {
		return FSPictureAPIHelper.instance;
	}

	// This method adds a picture to a memory cache
    private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // An existing entry is never replaced, and null bitmaps from failed decodes are not
        // stored.
        if (getBitmapFromMemCache(key) == null && bitmap!=null) {
        	this.mMemoryCache.put(key, bitmap);
        }
    }

    // This method gets a picture from the memory cache
    private Bitmap getBitmapFromMemCache(String key) {
        return this.mMemoryCache.get(key);
    }
	
	/**
	 * The key is the plain concatenation, so "a" + "bc" and "ab" + "c" give the same key.
	 */
	private String createStatusObject(String uri, String field, String method) {
		// Concatenate values to form a unique id
		return uri+field+method;
	}
	
    // Method to manage dispatching to the service
    private void dispatchIntent(Intent i, Context c) {
		// New requests go to the front, so the most recently asked picture is fetched first.
		this.mDispatchList.add(0, i);
		this.mContextList.add(0, c);
    	this.analyzeDispatch();
    }
    
    // Launch intent
    private void analyzeDispatch() {
    	// Starts at most one request; the next is only started from onReceiveResult.
    	if (this.mIsFetchInProgress == false && mDispatchList.size() > 0 && this.mInQueue < this.mMaxInQueue) {
	    	Intent i = mDispatchList.get(0);
	    	Context c = mContextList.get(0);
	    	c.startService(i);
	    	this.mIsFetchInProgress = true;
			mDispatchList.remove(0);
			mContextList.remove(0);
			this.mInQueue++;
    	}
    } 

	
	/**
	 * A callback is registered at most once per key, so it is told only once when the picture
	 * arrives.
	 */
	public void addListener(PictureServiceHelperCallback callback, String key) { 
		if (callback != null && key != null) {
			ArrayList<PictureServiceHelperCallback> listOfDelegates;
			if (this.mDelegateTable.containsKey(key)) {
				listOfDelegates = this.mDelegateTable.get(key);
			} else {
				listOfDelegates = new ArrayList<PictureServiceHelperCallback>();
			}
			
			// If the listOfDelegate doesn't contain the callback, add it
			if(!listOfDelegates.contains(callback)) {
				listOfDelegates.add(callback);
			}
			
			this.mDelegateTable.put(key, listOfDelegates);
		}
	}	
	
	
	public void removeListener(PictureServiceHelperCallback callback, String key) {
		if (callback != null && key != null) {
			if (this.mDelegateTable.containsKey(key)) {
				ArrayList<PictureServiceHelperCallback> listOfDelegates;
				listOfDelegates = this.mDelegateTable.get(key);
				listOfDelegates.remove(callback);
				// Empty lists are removed so the table does not keep keys with no listeners.
				if (listOfDelegates.size() == 0) {
					this.mDelegateTable.remove(key);
				}
			}
		}
	}	
	
	public void setMaxInQueue(int maxInQueue) {
		this.mMaxInQueue = maxInQueue;
	}
	
	public void flushCache(Context context) {
		// Update cache
		Intent i = new Intent(context, FSPictureAPIAccess.class);
		i = FSPictureAPIAccess.createIntentCacheFlush(i);
		context.startService(i);		
	}

	/**
	 * Memory lookup only; returns null instead of starting a fetch when the picture is absent.
	 */
	public Bitmap getImageFromCache(String uri) {
		String method = "GET";
		String keyHttp = this.createStatusObject(uri, "", method);
		return this.getBitmapFromMemCache(keyHttp);
	}
	
	// Method to retrieve a local image if available
	public String getImageLocalPath(String uri) {
		String method = "GET";
		String keyHttp = this.createStatusObject(uri, "", method);
		
		FSTempCache pictureCache = FSCache.getPictureCacheInstance();
		// Throws if the picture cache was never created, unlike FSPictureAPIAccess which checks
		// for null.
		return pictureCache.readPathForId(keyHttp);
    }

	
	// Method to retrieve an image
	public String getImage(Context context, PictureServiceHelperCallback callback, String uri, boolean cached, boolean debug) {   
		String method = "GET";
		String keyHttp = this.createStatusObject(uri, "", method);
		
		// Add to listener
		this.addListener(callback, keyHttp);
		
		// Queue the request to the service
		Intent i = new Intent(context, FSPictureAPIAccess.class);
		// The key doubles as the guid that comes back in the result, tying the response to its
		// listeners.
		i = FSPictureAPIAccess.createIntentRequest(i, this, keyHttp, uri, "", method, null, debug, cached);
		this.dispatchIntent(i, context);

		
		return keyHttp;
	}
 
    
	// Callback function from the wrapper to send image data received from server to an activity
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) { 
		// On any other result code listeners get a null bitmap and are removed, and the queue
		// still advances.
		if (resultCode == FPSWebAPIIntentService.HTTP_SUCCESS) {
			// Get the GUID and raw data from the call
			String guid = resultData.getString("http_guid");
			byte[] response = resultData.getByteArray("http_response");
			
			// Convert the data to a bitmap
	        Bitmap bmp = BitmapFactory.decodeByteArray(response, 0, response.length);
			
			// Add bitmap to memory cache
			this.addBitmapToMemoryCache(guid, bmp);
			
			// Iterate over the list of delegates and send the callback
			if (this.mDelegateTable.containsKey(guid)) {
				ArrayList<PictureServiceHelperCallback> listOfDelegates;
				listOfDelegates = this.mDelegateTable.get(guid);
				for (int i=0; i<listOfDelegates.size(); i++) {
					PictureServiceHelperCallback callback = listOfDelegates.get(i);
					callback.imageReceived(guid, resultCode, bmp);
				}

				// Remove all delegates associated with this guid
				this.mDelegateTable.remove(guid);
			}
		} else {
			String guid = resultData.getString("http_guid");
			ArrayList<PictureServiceHelperCallback> listOfDelegates = this.mDelegateTable.remove(guid);
			if (listOfDelegates != null) {
				for (int i=0; i<listOfDelegates.size(); i++) {
					listOfDelegates.get(i).imageReceived(guid, resultCode, null);
				}
			}
		}
		
		// Launch next intent
		this.mIsFetchInProgress = false;
		// Counters are released for every result so the next queued request can start.
		this.mInQueue--;
		this.analyzeDispatch();
	}
	
}
