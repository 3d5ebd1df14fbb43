/*
 * Holds two process-wide FSTempCache references, one for web responses and one for pictures; each
 * getter returns null until its setter has been called.
 */
package com.lorveno.common.web;

public class FSCache {
	
	private static FSTempCache mWebCache = null;
	private static FSTempCache mPictureCache = null;
	
	public static void setWebCacheInstance( FSTempCache cache ) {
		mWebCache = cache;
	}
	
	public static FSTempCache getWebCacheInstance( ) {
		return mWebCache;
	}

	public static void setPictureCacheInstance( FSTempCache cache ) {
		mPictureCache = cache;
	}
	
	public static FSTempCache getPictureCacheInstance( ) {
		return mPictureCache;
	}	
}
