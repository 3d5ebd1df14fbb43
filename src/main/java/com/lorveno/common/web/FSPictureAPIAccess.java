/*
 * Picture-download service that plugs the shared picture cache from FSCache into the base
 * service's cache hooks, keyed by request guid. Each hook does nothing when no picture cache is
 * registered. For reads, that case returns null like any cache miss. Flushing here only removes
 * expired entries.
 */
package com.lorveno.common.web;

import android.content.Intent;

public class FSPictureAPIAccess extends FPSWebAPIIntentService {
	
	public FSPictureAPIAccess() {
		super("FSPictureAPIAccess");
	}
	
	@Override  
	protected byte[] getCachedResponseForGuid(String guid) {
		FSTempCache pictureCache = FSCache.getPictureCacheInstance();
		if (pictureCache != null) {
			return pictureCache.readDataForId(guid);
		} else {
			return null;
		}
	}	
	@Override
	protected void setCachedResponseForGuid(String guid, byte[] response) {
		FSTempCache pictureCache = FSCache.getPictureCacheInstance();
		if (pictureCache != null) {
			pictureCache.writeDataForId(guid, response);
		}
	}
	
	@Override
	protected void flushCache() {
		FSTempCache pictureCache = FSCache.getPictureCacheInstance();
		if (pictureCache != null) {
			pictureCache.removeExpiredIds();
		}
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		super.onHandleIntent(intent);
	}
}
