/*
 * Runs HTTP requests on the IntentService worker thread and reports each outcome through a
 * ResultReceiver carried in the request Intent. Callers build the Intent with createIntentRequest
 * or createMultipartIntentRequest, which pack URL, method, bodies, content type, flags and a
 * receiver into extras. onHandleIntent routes it to performApiCall, which checks connectivity,
 * consults the cache hook, then opens, writes and reads the connection in stages guarded by an
 * error flag. Result bytes, error text and headers go back into the same Intent's extras, which
 * are sent whole to the receiver; empty hooks let subclasses add connection setup, caching and
 * cache flushing.
 */
package com.lorveno.common.web;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.lorveno.common.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class FPSWebAPIIntentService extends IntentService {

	// IntentService Name
	protected static final String SERVICE_NAME = "WebAPIIntentService";

	// Intent Actions
	public static final String ACTION_API_CALL = "action_api_call";
	public static final String ACTION_FLUSH_CACHE = "action_flush_cache";
	
	// Intent Extras
	protected static final String HTTP_RESPONSE = "http_response";
	protected static final String HTTP_RECEIVER = "http_receiver";
	protected static final String HTTP_BODY = "http_body";
	protected static final String HTTP_MULTIPART_BODY = "http_multipart_body";
	protected static final String HTTP_URL = "http_url";
	protected static final String HTTP_CACHED = "http_cached";
	protected static final String HTTP_DEBUG = "http_debug";
	protected static final String HTTP_GUID = "http_guid";
	protected static final String HTTP_REQUEST_CONTENT_TYPE = "http_request_content_type";
	protected static final String HTTP_REQUEST_METHOD = "http_request_method";
	protected static final String HTTP_REQUEST_METHOD_GET = "GET";
	protected static final String HTTP_REQUEST_METHOD_POST = "POST";
	protected static final String HTTP_REQUEST_METHOD_PUT = "PUT";
	protected static final String HTTP_REQUEST_METHOD_DELETE = "DELETE";
	protected static final String HTTP_WAS_CACHED_USED = "http_was_cached_used";
	protected static final String HTTP_ERROR_MESSAGE = "http_error_message";
	protected static final String HTTP_HEADERS = "http_headers";

	// Response Codes
	public static final int HTTP_NO_NETWORK = 1000;
	/**
	 * Codes from 1000 up are produced locally when no usable HTTP status exists; 401 and 200 share
	 * values with real statuses, and performApiCall reports every 2xx status as 200.
	 */
	public static final int HTTP_SERVER_UNREACHABLE = 1001;
	public static final int HTTP_MALFORMED_URL = 1002;
	public static final int HTTP_RESPONSE_PARSE_ERROR = 1003;
	public static final int HTTP_RESPONSE_BUFFER_ERROR = 1004;
	public static final int HTTP_AUTH_ERROR = 401;
	public static final int HTTP_SUCCESS = 200;
	
	// Error codes for filters - only used when no response was received from server
	public static final int HTTP_NO_RESPONSE_ERRORS = 1000;
	
	public FPSWebAPIIntentService(String name) {
		super(name);
	}
	
	/**
	 * Delivers all extras of the request Intent, including what performApiCall added, to the
	 * receiver packed by the create methods; overriding this lets a subclass post-process before
	 * delivery.
	 */
	protected void sendResponse(Intent intent, int resultCode) {
		ResultReceiver rec = intent.getParcelableExtra(HTTP_RECEIVER);
		rec.send(resultCode, intent.getExtras());
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// IntentService handles one Intent at a time on its worker thread, so requests run in
		// sequence; any other action is ignored and gets no reply.
		if(intent.getAction().equals(ACTION_API_CALL)) {
			performApiCall(intent);
		}
		else if(intent.getAction().equals(ACTION_FLUSH_CACHE)) {
			flushCache();
		}
	}
	
	private boolean isNetworkAvailable() {
		
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	    // if no network is available networkInfo will be null, otherwise check if we are connected
	    if (networkInfo != null && networkInfo.isConnected()) {
	        return true;
	    } 
	    return false;
	}
	
	/**
	 * The Handler binds to the calling thread's Looper, so this must run on a thread with one, and
	 * results arrive on that thread. The multipart extra is an empty array because performApiCall
	 * reads its length unconditionally.
	 */
	protected static Intent createIntentRequest(Intent intent, FPSWebAPIResultReceiver.Receiver resultReciever, String guid, String url, String body, String requestMethod, String requestHeaderContentType, boolean debugMode, boolean isCached) {
		
		intent.setAction(ACTION_API_CALL);
		
		FPSWebAPIResultReceiver rReceiver = new FPSWebAPIResultReceiver(new Handler());
		rReceiver.setReceiver(resultReciever);
		
		intent.putExtra(HTTP_RECEIVER, rReceiver);
		intent.putExtra(HTTP_GUID, guid);
		intent.putExtra(HTTP_URL, url);
		intent.putExtra(HTTP_BODY, body);
		intent.putExtra(HTTP_MULTIPART_BODY, new byte[0]);
		intent.putExtra(HTTP_REQUEST_METHOD, requestMethod);
		intent.putExtra(HTTP_REQUEST_CONTENT_TYPE, requestHeaderContentType);
		intent.putExtra(HTTP_DEBUG, debugMode);
		intent.putExtra(HTTP_CACHED, isCached);
		
		return intent;
	}
	
	/**
	 * The text body is set to an empty string because performApiCall calls getBytes on it for
	 * Content-Length; the non-empty byte array selects the multipart write path.
	 */
	protected static Intent createMultipartIntentRequest(Intent intent, FPSWebAPIResultReceiver.Receiver resultReciever, String guid, String url, byte[] body, String requestMethod, String requestHeaderContentType, boolean debugMode, boolean isCached) {
		
		intent.setAction(ACTION_API_CALL);
		
		FPSWebAPIResultReceiver rReceiver = new FPSWebAPIResultReceiver(new Handler());
		rReceiver.setReceiver(resultReciever);
		
		intent.putExtra(HTTP_RECEIVER, rReceiver);
		intent.putExtra(HTTP_GUID, guid);
		intent.putExtra(HTTP_URL, url);
		intent.putExtra(HTTP_MULTIPART_BODY, body);
		intent.putExtra(HTTP_BODY, "");
		intent.putExtra(HTTP_REQUEST_METHOD, requestMethod);
		intent.putExtra(HTTP_REQUEST_CONTENT_TYPE, requestHeaderContentType);
		intent.putExtra(HTTP_DEBUG, debugMode);
		intent.putExtra(HTTP_CACHED, isCached);
		
		return intent;
	}
	
	/**
	 * Only the action is set and no receiver is packed, so a flush sends no reply.
	 */
	protected static Intent createIntentCacheFlush(Intent intent) {
		
		intent.setAction(ACTION_FLUSH_CACHE);
		
		return intent;
	}

	/**
	 * Runs right after the connection opens and before Content-Type and method are applied, so a
	 * non-empty content type from the Intent replaces one set here.
	 */
	protected void setHttpUrlConnectionExtraArgs(Intent intent, HttpURLConnection connection) {
		// do nothing, it's up to the inheriting class to do anything here
	}
	
	/**
	 * A non-null result for a cached request skips the network and is delivered as a 200; the base
	 * returns null, so every request reaches the server.
	 */
	protected byte[] getCachedResponseForGuid(String guid) {
		// do nothing, it's up to the inheriting class to do anything here
		return null;
	}
	
	/**
	 * Only bodies reported as 200 arrive here, keyed by the request GUID; error-stream bodies
	 * never do.
	 */
	protected void setCachedResponseForGuid(String guid, byte[] response) {
		// do nothing, it's up to the inheriting class to do anything here
	}

	protected void flushCache() {
		// do nothing, it's up to the inheriting class to do anything here
	}
	
	/**
	 * After the cache check each stage runs only while isError is false, so the first failure
	 * fixes responseCode and errorMessage and later stages are skipped; every path ends in one
	 * sendResponse call.
	 */
	protected void performApiCall(Intent intent) {
		
		// Http Request
		URL url = null;
		HttpURLConnection urlConnection = null; 
		byte[] response = null;
		String errorMessage = "";
		// Starts as success so a cache hit, which never contacts the server, is reported as 200
		// with an empty error message.
		int responseCode = HTTP_SUCCESS;
		boolean fetchFromServer = true;
		OutputStream output = null;
		
		// Incoming request
		Bundle args = intent.getExtras();
		final String iGuid = args.getString(HTTP_GUID);
		final String iUrl = args.getString(HTTP_URL);
		final String iBody = args.getString(HTTP_BODY);
		final String iRequestMethod = args.getString(HTTP_REQUEST_METHOD);
		final String iContentType = args.getString(HTTP_REQUEST_CONTENT_TYPE);
		final boolean iDebug = args.getBoolean(HTTP_DEBUG);
		final boolean iCached = args.getBoolean(HTTP_CACHED);
		final byte[] multipartBody = intent.getExtras().getByteArray(HTTP_MULTIPART_BODY);
		final boolean iHasMultipart = (multipartBody.length > 0) ? true : false;
		
		// Connectivity is checked before the cache, so a request that could be answered from cache
		// still fails with HTTP_NO_NETWORK while offline.
		if( !isNetworkAvailable() ) {
			intent.putExtra(HTTP_ERROR_MESSAGE, getResources().getString(R.string.http_error_no_network));
			sendResponse(intent, HTTP_NO_NETWORK);
			return;
		}
		
		boolean useCachedValue = false;
		if( iCached ) {
			response = getCachedResponseForGuid(iGuid);
			if( response != null ) {
				fetchFromServer = false;
				useCachedValue = true;
			}
		}		
			
		intent.putExtra(HTTP_WAS_CACHED_USED, useCachedValue);

		if (fetchFromServer) {
			
			boolean isError = false;
			// Create a URL for the web address
			if( !isError ) { 
				try {
					url = new URL(iUrl);
				} catch (IOException e) {
					responseCode = HTTP_MALFORMED_URL;
					errorMessage = getResources().getString(R.string.http_error_bad_url);
					isError = true;
					e.printStackTrace();
				}
			}
			
			// Open Connection
			if( !isError ) { 
				try {
					
					urlConnection = (HttpURLConnection) url.openConnection();	// Throws IOException
					setHttpUrlConnectionExtraArgs(intent, urlConnection);
					if( iContentType != null && iContentType.length() > 0 ) {
						urlConnection.setRequestProperty("Content-Type", iContentType);
					}
					urlConnection.setUseCaches(iCached);
					// 20000 ms, i.e. 20 seconds of waiting for data.
					urlConnection.setReadTimeout(20000);
					urlConnection.setRequestMethod(iRequestMethod);
				
				} catch (IOException e) {
					
					responseCode = HTTP_SERVER_UNREACHABLE;
					errorMessage = getResources().getString(R.string.http_error_server_unreachable);
					isError = true;
					e.printStackTrace();
				}
			}
			
			// Write Request Body if applicable
			if( !isError && ( ( iBody != null && iBody.length() > 0 ) || multipartBody.length > 0 ) ) {
				
				// A multipart request carries an empty text body and a plain one an empty byte
				// array, so the Content-Length sum equals the length of the single body in use.
				try {
					
					// Content-Length counts the encoded bytes, not the characters
					urlConnection.setRequestProperty("Content-Length", String.format("%d", iBody.getBytes("UTF-8").length + multipartBody.length));
					urlConnection.setDoOutput(true);
					output = urlConnection.getOutputStream();
					
					if( !iHasMultipart ) {
						if( iBody.length() > 0 ) {
							output.write(iBody.getBytes("UTF-8"));
							if( iDebug ) {
								Log.d("FPSWebApi", iBody);
							}
						}
					} else {
						if( multipartBody.length > 0 ) {
							output.write(multipartBody);
						}
					}
					
				} catch (IOException e){
					
					responseCode = HTTP_SERVER_UNREACHABLE;
					errorMessage = getResources().getString(R.string.http_error_server_unreachable);
					isError = true;
					e.printStackTrace();
				}
			}
			
			// Get our response back.
			if( !isError ) {
				
				try {
					responseCode = urlConnection.getResponseCode();
					
					// Any 2xx such as 201 or 204 becomes HTTP_SUCCESS and only then are headers
					// collected; statuses like 404 stay as returned, with an empty error message.
					if( responseCode >= 200 && responseCode < 300 ) {
						
						responseCode = HTTP_SUCCESS;
						
						Bundle headers = new Bundle();
						for( String key : urlConnection.getHeaderFields().keySet() ) {
							headers.putString(key, urlConnection.getHeaderField(key));
						}
						intent.putExtra(HTTP_HEADERS, headers);
					}

				} catch (IOException e) {
					
					// An IOException whose message mentions "authentication" becomes 401; any
					// other failure here becomes HTTP_SERVER_UNREACHABLE.
					if( e.getMessage() != null && e.getMessage().contains("authentication") ) {
						responseCode = HTTP_AUTH_ERROR;
						errorMessage = getResources().getString(R.string.http_error_auth_error);
					} else {
						responseCode = HTTP_SERVER_UNREACHABLE;
						errorMessage = getResources().getString(R.string.http_error_server_unreachable);
					}
					isError = true;
					e.printStackTrace();
				}
			}
			
			// Read the input stream bytes.
			if( !isError ) {
				
				try {
					
					InputStream rawIn;
					if ( responseCode == HTTP_SUCCESS ) {
						rawIn = urlConnection.getInputStream();
					} else {
						rawIn = urlConnection.getErrorStream();
					}
					InputStream in = new BufferedInputStream(rawIn);
					// Reads into 10240-byte chunks, records how much each read filled, then copies
					// them back to back into one exact-size array: reads of 10240, 10240 and 3000
					// give finalLength 23480 at offsets 0, 10240 and 20480.
					int bufferSize = 10240;
					int finalLength = 0;
					byte [] temp = new byte [bufferSize];
					ArrayList<byte[]> buffers = new ArrayList<byte[]>();
					ArrayList<Integer> bufferSizes = new ArrayList<Integer>();
					int value = 0;
					while ( value != -1 ) {
						value = in.read(temp);
						if( value != -1 ) {
							finalLength += value;
							bufferSizes.add(value);
							buffers.add(temp);
							// A new chunk per read is needed because the list keeps references;
							// reusing temp would overwrite stored data.
							temp = new byte[bufferSize];
						}
					}
					in.close();
					response = new byte[finalLength];
					
					int tempOffset = 0;
					for( int i = 0; i < buffers.size(); i++ ) {

						byte[] tempBuffer = buffers.get(i);
						int tempSize = bufferSizes.get(i);
						
						System.arraycopy(tempBuffer, 0, response, tempOffset, tempSize);
						
						tempOffset += tempSize;
					}
					
					// Only a successful server body is handed to the cache hook.
					if( responseCode == HTTP_SUCCESS ) {
						setCachedResponseForGuid(iGuid, response);
					}
					
				} catch (IOException e) {
					// A read failure is reported to the receiver as a buffer error.
					responseCode = HTTP_RESPONSE_BUFFER_ERROR;
					errorMessage = getResources().getString(R.string.http_error_server_unreachable);
					isError = true;
					e.printStackTrace();
				}
			}

			// Close the connection
			if(urlConnection != null) {
				// Runs for every server fetch, even after a failed stage; a failure closing the
				// output stream is only logged.
				urlConnection.disconnect();
			}
			
			if( output != null ) {
				try {
					output.close();            
				} catch (IOException e){
					e.printStackTrace();
				}
			}
		}

		// Holds cached bytes on a cache hit and stays null when any stage failed.
		intent.putExtra(HTTP_ERROR_MESSAGE, errorMessage);
		intent.putExtra(HTTP_RESPONSE, response);
		
		// Post the result back to the receiver
		sendResponse(intent, responseCode);
	}
}
