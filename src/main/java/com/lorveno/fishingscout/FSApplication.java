package com.lorveno.fishingscout;

import android.app.Application;

import com.android.vending.billing.GoogleBillingApiV3;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.controllers.FSBlertViewsController;
import com.lorveno.common.controllers.FSChannelController;
import com.lorveno.common.controllers.FSMessageController;
import com.lorveno.common.web.FSCache;
import com.lorveno.common.web.FSCredHelper;
import com.lorveno.common.web.FSObjectManager;
import com.lorveno.common.web.FSPictureAPIHelper;
import com.lorveno.common.web.FSTempCache;
import com.lorveno.common.web.FSWebAPIServiceHelper;

/**
 * Main Application class that controls the life cycle of the entire application
 */
public class FSApplication extends Application{

	//CACHE TIMEOUTS
	private static final long FS_WEB_CACHE_TIMEOUT = 1000 * 60 * 10;
	/**
	 * Cache lifetimes are in milliseconds: 1000 * 60 * 10 is 600000 (ten minutes) for web data,
	 * 1000 * 60 * 60 * 24 is 86400000 (one day) for pictures.
	 */
	private static final long FS_IMAGE_CACHE_TIMEOUT = 1000 * 60 * 60 * 24;
	
	//----
	// onCreate() - method called when the FSApplication is first created
	//----
	@Override
	public void onCreate()
	{
		// Singletons below are built from the application context, not an activity, so they can
		// outlive any screen.
		super.onCreate();
		
		//Initialize all globally-accessible classes
		//==========================================
		
		//Web API Service
		FSWebAPIServiceHelper.setInstance(new FSWebAPIServiceHelper(getApplicationContext()));

		//Cache
		if( FSCache.getWebCacheInstance() == null )
		{
			// Only done when no web cache exists yet, so a cache set earlier is kept;
			// FSWebAPIServiceHelper must already be set above because its flushCache runs next.
			FSCache.setWebCacheInstance(new FSTempCache(getApplicationContext(), FS_WEB_CACHE_TIMEOUT, "fsWebCacheFile.db"));
			FSWebAPIServiceHelper.getInstance().flushCache(getApplicationContext());
		}
		if( FSCache.getPictureCacheInstance() == null )
		{
			// Pictures get their own file and the longer one-day timeout, separate from web
			// responses.
			FSCache.setPictureCacheInstance(new FSTempCache(getApplicationContext(), FS_IMAGE_CACHE_TIMEOUT, "fsPictureCacheFile.db"));
			FSPictureAPIHelper.getInstance().flushCache(getApplicationContext());
		}
		
		//Auth/User controllers
		FSAuthController.setInstance(new FSAuthController(getApplicationContext()));
		FSMessageController.setInstance(new FSMessageController(getApplicationContext()));
		FSCredHelper.setInstance(new FSCredHelper(getApplicationContext()));
		
		//FSObjectManager (singleton Global Object Manager)
		FSObjectManager.setInstance(new FSObjectManager(getApplicationContext()));

		//FSChannelController (singleton)
		FSChannelController.setInstance(new FSChannelController());
		
		//FSBlertViewsController (singleton)
		FSBlertViewsController.setInstance(new FSBlertViewsController());

		//Initialize GoogleBillingApiV3
		GoogleBillingApiV3.setInstance(new GoogleBillingApiV3(getApplicationContext()));
	}
	
	//----
	// onLowMemory() - method called when the FSApplication detects low-memory
	//----
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		
		// Under memory pressure only the object manager is emptied; the caches and controllers
		// stay in place.
		FSObjectManager.getInstance().clear();
	}
	
}
