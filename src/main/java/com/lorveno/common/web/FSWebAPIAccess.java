/*
 * API service that adds cancellation checks, response parsing and request headers to the base web
 * service. A request whose guid FSWebAPIServiceHelper reports as cancelled is skipped before the
 * HTTP call and again before the result is sent back. For result codes below 1000 the body is
 * parsed into an FSResponse, paging values from the response headers are copied into its metadata,
 * and the parsed object is attached to the intent. Every connection gets a date-based Api-Secure
 * token, JSON and form headers, the app version and, when available, the user's auth token.
 */
package com.lorveno.common.web;

import android.content.Intent;
import android.os.Bundle;

import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.objects.FSObjectClass;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_Metadata;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FSWebAPIAccess extends FPSWebAPIIntentService {
	/** Constants for the API calls and definition **/
	private static final String kAPIv2Salt = "API_SALT_PLACEHOLDER";
	
	public static final String FS_VERSION = "2.4";
	
	public static final String FS_API_ARG_AUTH_TOKEN = "fs_web_api_auth_token";
	public static final String FS_API_PARSED_RESPONSE = "fs_web_api_parsed_response";
   
	/**
	 * Returns the lowercase hex MD5 of the string's default-charset bytes, or the empty string if
	 * the digest cannot be created.
	 */
	private static String md5Hash(String data) {
		String returnValue = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(data.getBytes());
	
			byte[] messageDigest = md.digest();
			StringBuilder hexString = new StringBuilder();
			for (Byte b : messageDigest) {
				// Masking turns a signed byte into 0–255 and the loop pads to two digits: -1
				// becomes "ff", 10 becomes "a" and then "0a".
				String h = Integer.toHexString(0xFF & b);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			
			returnValue = hexString.toString();
		}
		catch(NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return returnValue;
	}
    
    

	public FSWebAPIAccess() {
		super("FSAPIAccess");
	}
	
	/**
	 * Lets subclasses run under a different worker name while keeping this behaviour.
	 */
	public FSWebAPIAccess(String name) {
		super(name);
	}

	@Override
	protected void sendResponse(Intent intent, int resultCode) {

		// Verify if the intent was cancelled
		String iGuid = intent.getExtras().getString("http_guid");
		// A cancelled request returns without calling super, so no result of any kind reaches the
		// receiver.
		boolean isCancelled = FSWebAPIServiceHelper.getInstance().checkIfCancelled(iGuid);

		if(!isCancelled) {
			
			// Create a parsed response object and add it to the bundle
			if (resultCode<1000) {
				// Codes of 1000 or more skip parsing and are forwarded without a parsed response.
				int type = intent.getExtras().getInt("responseType");
				byte[] response = intent.getExtras().getByteArray("http_response");
		        FSResponse fsResponse = FSObjectClass.getInstance().responseFromServer(new ByteArrayInputStream(response), type);
		        if (fsResponse!=null) {
		            if (fsResponse.getMetadata() != null) {
	
		            	// Get paging parameters from header
	                    Bundle headers = intent.getBundleExtra("http_headers");
	                    String xpage = headers.getString("X-Page");
	                    String xper = headers.getString("X-Per-Page");
	                    String xtot = headers.getString("X-Total-Pages");
	                    String xtotal = headers.getString("X-Total");
	                    // Paging is applied only when page, per-page and total-pages headers all
	                    // exist; an empty header counts as 0 and a missing X-Total also gives 0.
	                    // Example: "2", "", "5" with no X-Total sets (2, 0, 5, 0).
	                    if (xpage != null && xper != null && xtot !=null) {
		                    FSResponse_Metadata metadata = fsResponse.getMetadata();
	                        metadata.setPagingParameters(Integer.valueOf(xpage.length()>0 ? xpage : "0"), 
	                                         Integer.valueOf(xper.length()>0 ? xper : "0"), 
	                                         Integer.valueOf(xtot.length()>0 ? xtot : "0"), 
	                                         Integer.valueOf(xtotal != null && xtotal.length()>0 ? xtotal : "0"));
	                    }
		            }
		        }
	
				// Send parsed response back to sender with original intent information
				intent.putExtra(FSWebAPIAccess.FS_API_PARSED_RESPONSE, fsResponse);
	
			}
		
			super.sendResponse(intent, resultCode);
	
		}
	}

	
	@Override  
	protected void performApiCall(Intent intent) {

		// Verify if the intent was cancelled
		String iGuid = intent.getExtras().getString("http_guid");
		boolean isCancelled = FSWebAPIServiceHelper.getInstance().checkIfCancelled(iGuid);

		if(!isCancelled) {
			// Checking again here skips the network call for requests cancelled while they waited
			// in the service queue.
			super.performApiCall(intent);
		}
	}
		
	@Override
	protected void setHttpUrlConnectionExtraArgs(Intent intent, HttpURLConnection url_connection) {
        SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyy", Locale.US);
        String currentDate = sdf.format(new Date());
        // The token is the MD5 of the day formatted as MMddyyyy in the device's default time zone,
        // followed by the salt constant. It therefore changes once a day and must match the
        // server's idea of the date.
        String apiToken = md5Hash(currentDate + kAPIv2Salt);
        String apiTokenLC = apiToken.toLowerCase(Locale.US);
        
        // Get auth token
        String authToken = FSAuthController.getInstance().getToken();
        
        url_connection.setRequestProperty("Api-Secure", apiTokenLC);
        url_connection.setRequestProperty("Accept", "application/json");
        url_connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// The header is omitted rather than sent empty when FSAuthController has no token.
		if (authToken != null) {
			url_connection.setRequestProperty("Auth-Token", authToken);
		}
		url_connection.setRequestProperty("ANDROID_app_version", FSWebAPIAccess.FS_VERSION);
	}
	
}
