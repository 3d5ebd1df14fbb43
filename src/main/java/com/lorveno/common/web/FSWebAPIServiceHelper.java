/*
 * Turns API calls for the app's server into service intents and routes each result back to the
 * callbacks that asked for it. Each public endpoint method fills a path template, encodes its
 * parameters as a URL query, a form body or a multipart body, and passes them to a private call
 * helper. The helper registers the caller's callback under a request key, starts FSWebAPIAccess
 * with an intent, and returns that key. Results come back through onReceiveResult, which shows
 * toasts for auth, network and server errors, may start a stored-credential login, and then calls
 * and forgets the callbacks under that key. The delegate table, the cancellation set and the alert
 * and retry flags are shared state across all of these calls.
 */
package com.lorveno.common.web;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.lorveno.common.R;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.controllers.FSMessageController;
import com.lorveno.common.objects.FSObjectClass;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.utilities.DeviceUuidFactory;
import com.lorveno.common.utilities.FSUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.Semaphore;

/**
 * Registers itself as the result receiver in every intent it builds, so every response for a
 * request started here returns to onReceiveResult on this same instance.
 */
public class FSWebAPIServiceHelper implements FPSWebAPIResultReceiver.Receiver {

    /**
     * Only one of these ever becomes the base URL: the constructor picks it, unless a caller later
     * overrides it with setBaseURL.
     */
    public static final String FS_PRODUCTION_SERVER_ADDRESS = "https://api.tackle-app.example";
    public static final String FS_STAGING_SERVER_ADDRESS = "https://staging.tackle-app.example";

    /**
     * Endpoint paths are relative to the versioned API root that getFullUrl prepends. Each %d is
     * filled by String.format in argument order. For example, FS_API_USERS_ID_SPONSORS_ID with 7
     * and 3 becomes "/users/7/sponsors/3".
     */
    private static final String FS_API_AUTH_LOGIN = "/auth/login";
    private static final String FS_API_AUTH_PUSH_TOKEN = "/auth/push_token";
    private static final String FS_API_AUTH_LOGOUT = "/auth/logout";

    private static final String FS_API_SPECIES = "/species";
    private static final String FS_API_CHANNELS = "/channels";

    private static final String FS_API_USERS = "/users";
    private static final String FS_API_USERS_SEARCH = "/users/search";
    private static final String FS_API_USERS_LOOKUP = "/users/lookup";
    /**
     * Templates with two %d placeholders take the parent id first and the child id second,
     * matching the order the endpoint methods pass them.
     */
    private static final String FS_API_USERS_ID = "/users/%d";
    private static final String FS_API_USERS_ID_STATS = "/users/%d/stats";
    private static final String FS_API_USERS_ID_DETAILS = "/users/%d/details";
    private static final String FS_API_USERS_ID_ACTIVITIES = "/users/%d/activities";
    private static final String FS_API_USERS_ID_FOLLOW = "/users/%d/follow";
    private static final String FS_API_USERS_ID_FOLLOWERS = "/users/%d/followers";
    private static final String FS_API_USERS_ID_FOLLOWING = "/users/%d/followings";
    private static final String FS_API_USERS_ID_MUTE = "/users/%d/mute";
    private static final String FS_API_USERS_ID_MUTED = "/users/%d/muted";
    private static final String FS_API_USERS_ID_MUTERS = "/users/%d/muters";
    private static final String FS_API_USERS_ID_SPONSORS = "/users/%d/sponsors";
    private static final String FS_API_USERS_ID_SPONSORS_ID = "/users/%d/sponsors/%d";

    private static final String FS_API_BLERTS = "/blerts";
    private static final String FS_API_BLERTS_VIEWS = "/blerts/views";
    private static final String FS_API_BLERTS_LOOKUP = "/blerts/lookup";
    private static final String FS_API_BLERTS_ID = "/blerts/%d";
    private static final String FS_API_BLERTS_FEED = "/blerts/feed";
    private static final String FS_API_BLERTS_SEARCH = "/blerts/search";
    private static final String FS_API_BLERTS_CREATE_PHOTO = "/blerts/create_photo";
    private static final String FS_API_BLERTS_ID_COMMENTS = "/blerts/%d/comments";
    private static final String FS_API_BLERTS_ID_COMMENTS_ID = "/blerts/%d/comments/%d";
    private static final String FS_API_BLERTS_ID_FEATURE = "/blerts/%d/feature";
    private static final String FS_API_BLERTS_ID_CREDDERS = "/blerts/%d/credders";
    private static final String FS_API_BLERTS_ID_CRED = "/blerts/%d/cred";
    private static final String FS_API_BLERTS_ID_FLAGS = "/blerts/%d/flags";

    private static final String FS_API_LOCALES = "/locales";
    private static final String FS_API_LOCALES_NEARME = "/locales/nearme";
    private static final String FS_API_LOCALES_ID_STATS = "/locales/%d/stats";
    private static final String FS_API_LOCALES_ID_DETAILS = "/locales/%d/details";
    private static final String FS_API_LOCALES_ID_BLERTS_RECENT = "/locales/%d/blerts/recent";
    private static final String FS_API_LOCALES_ID_BLERTS_POPULAR = "/locales/%d/blerts/popular";
    private static final String FS_API_LOCALES_ID_TIPS = "/locales/%d/tips";
    private static final String FS_API_LOCALES_ID_TIPS_ID = "/locales/%d/tips/%d";
    private static final String FS_API_LOCALES_ID_FOLLOW = "/locales/%d/follow";
    private static final String FS_API_LOCALES_ID_FOLLOWERS  = "/locales/%d/followers";

    private static final String FS_API_REGIONS = "/regions";
    private static final String FS_API_REGIONS_ID_LOCALES = "/regions/%d/locales";

    private static final String FS_API_MAPS_SEARCH = "/maps/search";

    private static final String FS_API_SHARES_APPLICATION_EMAIL = "/shares/application/email";
    private static final String FS_API_SHARES_APPLICATION_SMS = "/shares/application/sms";
    private static final String FS_API_SHARES_BLERTS_ID_SHARE_EMAIL = "/shares/blerts/%d/share_email";
    private static final String FS_API_SHARES_BLERTS_ID_EMAIL = "/shares/blerts/%d/email";
    private static final String FS_API_SHARES_BLERTS_ID_SMS = "/shares/blerts/%d/sms";

    private static final String FS_API_PURCHASES_PLAY_STORE_PRODUCTS = "/purchases/play_store/products";
    private static final String FS_API_PURCHASES_PLAY_STORE_RECEIPTS = "/purchases/play_store/receipts";

    private static final String FS_API_CONVERSATIONS = "/conversations";
    private static final String FS_API_CONVERSATIONS_LOOKUP = "/conversations/lookup";
    private static final String FS_API_CONVERSATIONS_ID = "/conversations/%d";
    private static final String FS_API_CONVERSATIONS_ID_MESSAGES = "/conversations/%d/messages";
    private static final String FS_API_CONVERSATIONS_ID_MESSAGES_ID = "/conversations/%d/messages/%d";
    private static final String FS_API_CONVERSATIONS_ID_MESSAGES_ID_FLAG = "/conversations/%d/messages/%d/flag";

    /**
     * The shared instance is null until some caller stores one with setInstance. The constructor
     * does not register itself.
     */
    private static FSWebAPIServiceHelper sharedService = null;
    /**
     * Used to start the service, build toasts, read string resources and create the device id
     * factory. It must stay valid for the life of this helper.
     */
    private Context mMainContext = null;
    /**
     * Read once from the sport string resource. Every bundle-built parameter string and multipart
     * body carries it as a "sport" field.
     */
    private String mSport = null;
    /**
     * Stops repeated no-network toasts. It is set after the first one is shown and cleared by any
     * success, by the first auth re-login attempt, or by a generic error.
     */
    private boolean mDidAlertNoNetwork = false;
    /**
     * Prefix for every full URL. Changing it affects only requests built after the change, because
     * URLs are composed when each call is made.
     */
    private String mBaseUrl = null;
    /**
     * Counts auth failures between re-login attempts. Only values 0 and 1 occur: the first auth
     * error moves it to 1, the next one resets it to 0. A success does not touch it.
     */
    private int mAuthRetries = 0;
    /**
     * Maps a request key to the callbacks waiting on it. An entry is removed when its result is
     * delivered, when the request is cancelled, or when its last listener is removed.
     */
    private Hashtable<String, ArrayList<WebServiceHelperCallback>> mDelegateTable = new Hashtable<String, ArrayList<WebServiceHelperCallback>>();
    /**
     * Keys of requests whose results the caller no longer wants. checkIfCancelled reads and clears
     * an entry in a single step.
     */
    private HashSet<String> mCancelledAPICalls = new HashSet<String>();
    /**
     * A fair semaphore with one permit, used only as a lock around mCancelledAPICalls so that
     * adding and consuming cancellation keys do not interleave.
     */
    private Semaphore mCancelMutex = new Semaphore(1, true);

    /**
     * Returns whatever setInstance last stored, which may be null if nothing has been registered
     * yet.
     */
    public static FSWebAPIServiceHelper getInstance() {
        return sharedService;
    }

    public static void setInstance(FSWebAPIServiceHelper inInstance) {
        sharedService = inInstance;
    }

    /**
     * Called once per delivery with the request key, the service's result code, the response type
     * the request was made with, and the parsed response. The response is null for auth retries
     * and network failures.
     */
    public interface WebServiceHelperCallback {
        void dataReceived(String inRequestGuid, int inResultCode, int inResponseType, FSResponse inResponse);
    }

    /**
     * Needs a Context that can reach resources and start services. The base URL comes from the
     * "fs.server.address" system property when that property is set, and otherwise from the
     * production constant.
     */
    public FSWebAPIServiceHelper(Context inMainContext) {
        String   lBaseUrl   = null;

        mMainContext = inMainContext;
        // Read here once, so a resource change after construction is not seen by requests made
        // later.
        mSport = mMainContext.getResources().getString(R.string.sport);

        lBaseUrl = System.getProperty("fs.server.address", FS_PRODUCTION_SERVER_ADDRESS);

        setBaseURL(lBaseUrl);
    }

    public String getBaseURL() {
        return mBaseUrl;
    }

    public void setBaseURL(String inBaseUrl) {
        mBaseUrl = inBaseUrl;
    }

    /**
     * Spliced between "/api/" and the endpoint path, so every full URL has the form base +
     * "/api/v1" + path.
     */
    private static String getAPIVersion() {
        return "v1";
    }

    /**
     * Example: with command "/users/7", the result is the base URL followed by "/api/v1/users/7".
     * The command must begin with "/" because no separator is added.
     */
    private String getFullUrl(String inCommand) {
        return getBaseURL() + "/api/" + getAPIVersion() + inCommand;
    }

    /**
     * Reads the app_url string resource on each call. It is separate from mBaseUrl and is not used
     * to build request URLs.
     */
    public String baseAppUrl() {
        return mMainContext.getResources().getString(R.string.app_url);
    }

    /**
     * The request key is the full URL, then the body, then the method, joined with no separators.
     * Two requests with the same URL, body and method therefore share one key and one callback
     * list.
     */
    private String createStatusObject(WebServiceHelperCallback inCallback, String inHttpUrlPath,
                                      String inPostBody, String inHttpRequestMethod) {

        String lReturnValue = null;
        // Example: a GET of ".../users/7" with an empty body gives the key ".../users/7GET". A
        // second identical GET issued before the first returns adds its callback to the same list,
        // and the first result delivered reaches both callbacks.
        lReturnValue = inHttpUrlPath + inPostBody + inHttpRequestMethod;
        // Registers the callback before the service is started, so a fast response cannot arrive
        // before a listener is in place.
        addListener(inCallback, lReturnValue);

        return lReturnValue;
    }

    /**
     * Builds an application/x-www-form-urlencoded string such as "a=1&b=2" from every key in the
     * bundle. It is used both as a query string and as a POST or PUT body.
     */
    private String formParameterStringFromBundle(Bundle inParams) {
        String returnString  = "";

        // Writes into the caller's bundle, so the bundle passed in also gains a "sport" entry. The
        // sport value always goes out, even when the bundle started empty.
        inParams.putString("sport", mSport);

        int iteration = 0;
        // Pair order follows the bundle's key iteration, not the order the keys were put in. The
        // server must not depend on parameter order.
        for (String key : inParams.keySet()) {
            // A separator goes before every pair except the first, so the string never starts or
            // ends with "&".
            if (iteration > 0) {
                returnString = returnString + "&";
            }

            String fragmentString;
            try {
                // Both key and value are UTF-8 percent-encoded. For example, a body of "big bass!"
                // is sent as "big+bass%21".
                fragmentString = String.format("%s=%s", URLEncoder.encode(key, "UTF-8"),
                        URLEncoder.encode(inParams.getString(key), "UTF-8"));
                returnString = returnString + fragmentString;
            } catch (Exception e) {
                returnString = "";
                break;
            }
            iteration++;
        }

        return returnString;
    }

    /**
     * The same boundary text is also written literally into MULTIPART_CONTENT_TYPE and every tag
     * below, not built from this constant. Changing it means editing all of those strings
     * together.
     */
    protected static final String BOUNDARY = "afgadfgere56w5yeh45w";

    protected static final String NORMAL_CONTENT_TYPE = "application/x-www-form-urlencoded";
    /**
     * Sent as the content type of multipart requests. Its boundary must match the one in the
     * start, item, file and end tags, or the server cannot split the parts.
     */
    protected static final String MULTIPART_CONTENT_TYPE = "multipart/form-data; boundary=afgadfgere56w5yeh45w";

    protected static final String MULTIPART_LINE_DELIMETER = "\r\n";

    /**
     * Each delimiter starts with CRLF, so the CRLF that ends one part's data also serves as the
     * lead-in to the next boundary line.
     */
    protected static final String MULTIPART_START_TAG = "\r\n--afgadfgere56w5yeh45w\r\n";
    protected static final String MULTIPART_END_TAG = "\r\n--afgadfgere56w5yeh45w--\r\n";

    /**
     * Format string with one %s for the field name. The field's raw string value follows directly
     * after the blank line.
     */
    protected static final String MULTIPART_ITEM_HEADER = "\r\n--afgadfgere56w5yeh45w\r\n" +
            "Content-Disposition: form-data; name=\"%s\"\r\n" +
            "\r\n";

    /**
     * Format string with three %s placeholders, filled in this order: field name, file name and
     * MIME type. The raw file bytes follow the blank line.
     */
    protected static final String MULTIPART_FILE_HEADER = "\r\n--afgadfgere56w5yeh45w\r\n" +
            "Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n" +
            "Content-Type: %s\r\n" +
            "\r\n";

    /**
     * A single file part for formMultipartBodyDataFromBundle, holding its form field name, file
     * name, MIME type and bytes as given.
     */
    class MultipartObject {
        private String mName;
        private String mFilename;
        private String mContentType;
        private byte[] mData;

        public MultipartObject(String inName, String inFilename, String inContentType, byte[] inData) {
            mName        = inName;
            mFilename    = inFilename;
            mContentType = inContentType;
            mData        = inData;
        }

        public String getName() { return mName; }
        public String getFilename() { return mFilename; }
        public String getContentType() { return mContentType; }
        public byte[] getData() { return mData; }
    }

    /**
     * Builds a complete multipart/form-data body: first every bundle entry as a text part, then
     * every file part, then the closing boundary. The byte length is added up first so that a
     * single array of the exact size can be filled in one pass.
     */
    private byte[] formMultipartBodyDataFromBundle(Bundle inParams, ArrayList<MultipartObject> inMultiObjects) {
        String bodyText = "";
        // Like the URL-encoded builder, this mutates the caller's bundle to add the sport field.
        inParams.putString("sport", mSport);

        Iterator<String> itr = inParams.keySet().iterator();
        while ( itr.hasNext() ) {
            String key = itr.next(); // get the next key (it's a string)

            // Text parts are concatenated as strings and converted to bytes only once, after the
            // loop.
            bodyText = bodyText +
                    String.format(MULTIPART_ITEM_HEADER, key) +
                    inParams.getString(key);
        }

        // sized in bytes so that non-ASCII text is copied whole
        byte[] bodyBytes = bodyText.getBytes();
        // The running total starts at the text-part byte count and then grows by each file header,
        // each file's data and the end tag, in the same order they are copied below.
        int   dataLength = bodyBytes.length;
        ArrayList<String>  multiHeaders = new ArrayList<String>();
        ArrayList<byte[]>  multiDatas   = new ArrayList<byte[]>();

        // Headers and data are stored in parallel lists at matching indexes, so the copy loop can
        // write them in pairs without formatting again.
        Iterator<MultipartObject> itrMulti = inMultiObjects.iterator();
        while ( itrMulti.hasNext() ) {
            MultipartObject multi = itrMulti.next();

            // get the header
            String multiHeader = String.format(MULTIPART_FILE_HEADER,
                    multi.getName(), multi.getFilename(), multi.getContentType());
            multiHeaders.add(multiHeader);
            multiDatas.add(multi.getData());

            // Example: a 10,000-byte photo whose header is 120 characters adds 10,120 to the
            // total.
            dataLength = dataLength + multiHeader.length();
            dataLength = dataLength + multi.getData().length;
        }

        // and then the final trailer
        dataLength = dataLength + MULTIPART_END_TAG.length();

        // A single allocation sized from the precomputed total. The copies below must add up to
        // exactly this length, or arraycopy throws.
        byte[] returnData = new byte[dataLength];

        // build the body
        int lengthPtr = 0;
        // The text-part section goes first, starting at offset 0, and lengthPtr then moves to the
        // end of it.
        System.arraycopy(bodyBytes, 0, returnData, lengthPtr, bodyBytes.length);
        lengthPtr = lengthPtr + bodyBytes.length;

        // File parts are written in the order they were added to inMultiObjects, each header
        // directly followed by its data.
        for (int index = 0; index < multiHeaders.size(); index++) {
            String multiHeader = multiHeaders.get(index);
            byte[] multiData = multiDatas.get(index);

            // The header is written at the current offset and the pointer moves past it, so the
            // file data lands right after the header's trailing blank line.
            System.arraycopy(multiHeader.getBytes(), 0, returnData, lengthPtr, multiHeader.length());
            lengthPtr = lengthPtr + multiHeader.length();

            // Raw bytes are copied as-is. The image data is not encoded or transformed.
            System.arraycopy(multiData, 0, returnData, lengthPtr, multiData.length);
            lengthPtr = lengthPtr + multiData.length;
        }

        // The closing boundary fills the final bytes of the array.
        System.arraycopy(MULTIPART_END_TAG.getBytes(), 0, returnData, lengthPtr, MULTIPART_END_TAG.length());

        return returnData;
    }

    /**
     * Runs once for every result the service reports for this receiver. It picks a response object
     * and any user-facing alerts by result code, shows any server message, and then notifies and
     * forgets the callbacks for that request key.
     */
    public void onReceiveResult(int inResultCode, Bundle inResultData) {
        int         lResponseType = 0;
        FSResponse  lResponse     = null;
        String      lHttpUrl      = null;

        // The key read here must be the same one createStatusObject built, or no callbacks will be
        // found.
        String lRequestGuid = inResultData.getString("http_guid");
        lHttpUrl = inResultData.getString("http_url");

        // The response type the callbacks receive is whatever this result bundle carries under
        // "responseType"; 0 if absent.
        lResponseType = inResultData.getInt("responseType");

        // The parsed response is taken only for success and for the generic error branch. Auth and
        // network branches leave it null.
        if (inResultCode == FPSWebAPIIntentService.HTTP_SUCCESS) {
            lResponse = inResultData.getParcelable("fs_web_api_parsed_response");
            // A success re-arms the no-network toast, so the next outage is announced again.
            mDidAlertNoNetwork = false;
        } else if ((inResultCode == FPSWebAPIIntentService.HTTP_AUTH_ERROR) && (lHttpUrl.contains(FS_API_AUTH_LOGIN) == false)) {

            // The first auth failure shows a short toast and asks the auth controller to log in
            // again with stored credentials. The next auth failure only resets the counter, so
            // re-login attempts happen on every other auth error.
            if (mAuthRetries == 0) {
                Toast lToast = Toast.makeText(mMainContext, "There was an authentication error.  Attempting to login again.", Toast.LENGTH_SHORT);
                lToast.show();
                // The failed request itself is not re-sent here. Its callbacks still receive the
                // auth error code and a null response.
                FSAuthController.getInstance().authenticateWithStoredCredentials();
                mDidAlertNoNetwork = false;
                // A login request is excluded from this branch by the URL check above. An auth
                // error from the login itself therefore falls to the generic error branch and
                // shows its message instead of starting another stored-credential login.
                mAuthRetries++;
            } else {
                // Clearing to 0 means the auth error after this one will try a re-login again.
                mAuthRetries = 0;
                // NOTE - the callbacks receive no response data
            }

        } else if ((inResultCode == FPSWebAPIIntentService.HTTP_NO_NETWORK) || (inResultCode == FPSWebAPIIntentService.HTTP_SERVER_UNREACHABLE)) {
            // throw up a Toast that there is no network, but only on the first instance

            if (mDidAlertNoNetwork == false) {

                // The no-network toast uses a custom layout rather than a text toast, so its
                // wording lives in that layout resource.
                LayoutInflater lInflater = LayoutInflater.from(mMainContext);
                View lLayout = lInflater.inflate(R.layout.toast_no_network, null);

                // A toast built with the constructor needs both setView and setDuration before
                // show.
                Toast lToast = new Toast(mMainContext);

                lToast.setView(lLayout);
                lToast.setDuration(Toast.LENGTH_SHORT);

                lToast.show();
                // Later no-network or unreachable results show nothing until a success, a re-login
                // attempt or a generic error clears this flag.
                mDidAlertNoNetwork = true;
            }

        } else {
            // error
            lResponse = inResultData.getParcelable("fs_web_api_parsed_response");

            // The message prefers the server's error title and description from the parsed
            // response, and falls back to the service's http_error_message string.
            String lShortMessage = null;

            // A description is required before server text is used. A title alone, with no
            // description, falls through to http_error_message.
            if ((lResponse != null) && (lResponse.getError() != null) && (lResponse.getError().getDescription() != null)) {

                // Example: title "Invalid" and description "Body is empty" give "Invalid - Body is
                // empty". With no title, only "Body is empty" is shown.
                if (lResponse.getError().getTitle() != null) {
                    lShortMessage = String.format("%s - %s",
                                            lResponse.getError().getTitle(),
                                            lResponse.getError().getDescription());
                } else {
                    lShortMessage = String.format("%s",
                                                    lResponse.getError().getDescription());
                }
            } else {
                lShortMessage = inResultData.getString("http_error_message");
            }

            // Example: result code 422 with the message above produces the toast "Error 422:
            // Invalid - Body is empty".
            Toast lToast = Toast.makeText(mMainContext,
                    String.format("Error %d: %s", inResultCode, lShortMessage), Toast.LENGTH_LONG);
            lToast.show();

            // An error that reached the server means the network is up, so the no-network alert is
            // re-armed.
            mDidAlertNoNetwork = false;
        }

        // A server-supplied metadata message is shown for any result that carries a response,
        // success or error, before the callbacks run.
        if (lResponse != null) {
            if (lResponse.getMetadata() != null) {
                if (lResponse.getMetadata().getMessage() != null) {
                    FSMessageController.getInstance().displayMessage(lResponse.getMetadata().getMessage());
                }
            }
        }

        // A cancelled or already-delivered key has no entry, so its callbacks are skipped, while
        // the toasts and metadata message above still appear.
        if (mDelegateTable.containsKey(lRequestGuid)) {
            ArrayList<WebServiceHelperCallback> lListOfDelegates =
                    mDelegateTable.get(lRequestGuid);

            // Every callback in the list gets the same arguments, in the order they were
            // registered.
            for (WebServiceHelperCallback iDelegate : lListOfDelegates) {
                iDelegate.dataReceived(lRequestGuid, inResultCode, lResponseType, lResponse);
            }

            // Removed after delivery, so a second result with the same key reaches no one.
            mDelegateTable.remove(lRequestGuid);
        }
    }

    /**
     * Common path for URL-encoded and bodyless requests: it registers the callback, builds the
     * service intent with the normal content type, attaches the response type and starts the
     * service. The returned key can be used with removeListener or
     * cancelAPICallIfNotAlreadyInProgress.
     */
    private String apiCallHelper(WebServiceHelperCallback inCallback, String inHttpUrlPath, String inPostBody,
                                 String inHttpRequestMethod, int inResponseType, boolean inCacheMode, boolean inDebug) {
        String  lRequestGuid = null;
        Intent  lIntent      = null;

        // The key is made before the intent so that the same key is both stored in the delegate
        // table and carried in the request.
        lRequestGuid = createStatusObject(inCallback, inHttpUrlPath, inPostBody, inHttpRequestMethod);

        lIntent = new Intent(mMainContext, FSWebAPIAccess.class);
        lIntent = FSWebAPIAccess.createIntentRequest(lIntent, this, lRequestGuid,
                                                        inHttpUrlPath,
                                                        inPostBody,
                                                        inHttpRequestMethod,
                                                        NORMAL_CONTENT_TYPE,
                                                        inDebug,
                                                        inCacheMode);
        // Stored as an intent extra alongside the request fields, under the same name that
        // onReceiveResult reads back.
        lIntent.putExtra("responseType", inResponseType);

        // Returns right after starting the service. The result arrives later through
        // onReceiveResult.
        mMainContext.startService(lIntent);

        return lRequestGuid;
    }

    /**
     * Same flow as apiCallHelper, but for a pre-built multipart byte body sent with the multipart
     * content type.
     */
    private String apiCallMultipartHelper(WebServiceHelperCallback inCallback, String inHttpUrlPath,
                                 byte[] inPostBodyData, String inHttpRequestMethod, int inResponseType,
                                          boolean inCacheMode, boolean inDebug) {
        String  lRequestGuid = null;
        Intent  lIntent      = null;

        // The binary body is left out of the key and an empty string is used in its place. Two
        // multipart calls to the same URL and method therefore share one key, whatever their data.
        lRequestGuid = createStatusObject(inCallback, inHttpUrlPath, "", inHttpRequestMethod);

        lIntent = new Intent(mMainContext, FSWebAPIAccess.class);
        // Passes the byte array instead of a string body; the boundary in MULTIPART_CONTENT_TYPE
        // must match the one used to build inPostBodyData.
        lIntent = FSWebAPIAccess.createMultipartIntentRequest(lIntent, this, lRequestGuid,
                inHttpUrlPath,
                inPostBodyData,
                inHttpRequestMethod,
                MULTIPART_CONTENT_TYPE,
                inDebug,
                inCacheMode);
        lIntent.putExtra("responseType", inResponseType);

        mMainContext.startService(lIntent);

        return lRequestGuid;
    }

    /**
     * For paged GET lists: it puts page and per_page into the parameters, appends them with the
     * sport value as a query string, and sends a GET with an empty body.
     */
    private String apiGetPagingHelper(WebServiceHelperCallback inCallback, String inHttpUrlPath,
                                      Bundle inUrlParameters, int inResponseType,
                                      int inPage, int inPerPage, boolean inCacheMode, boolean inDebug) {
        String  returnGuid = null;
        Intent  lIntent      = null;
        String  lPostBody = "";

        // A null parameter bundle is allowed and is replaced by an empty one, so callers with no
        // filters can pass null.
        if (inUrlParameters == null) {
            inUrlParameters = new Bundle();
        }

        // Written into the caller's bundle, so a bundle reused across calls carries the values
        // from its latest call.
        inUrlParameters.putString("page", String.valueOf(inPage));
        inUrlParameters.putString("per_page", String.valueOf(inPerPage));

        // The query includes every filter plus page, per_page and sport. Each page therefore has
        // its own URL and its own request key.
        String paramString = formParameterStringFromBundle(inUrlParameters);

        // Example: a comments path for blert 5 with page 2 and per-page 20 becomes
        // ".../blerts/5/comments?" followed by the three encoded pairs in bundle order.
        inHttpUrlPath = inHttpUrlPath + "?" + paramString;

        String lHttpRequestMethod = "GET";

        // The key is built from the URL with its query, so page 1 and page 2 of the same list are
        // tracked separately.
        returnGuid = createStatusObject(inCallback, inHttpUrlPath, lPostBody, lHttpRequestMethod);

        lIntent = new Intent(mMainContext, FSWebAPIAccess.class);
        lIntent = FSWebAPIAccess.createIntentRequest(lIntent, this, returnGuid,
                                                        inHttpUrlPath,
                                                        lPostBody,
                                                        lHttpRequestMethod,
                                                        NORMAL_CONTENT_TYPE,
                                                        inDebug,
                                                        inCacheMode);
        lIntent.putExtra("responseType", inResponseType);

        mMainContext.startService(lIntent);

        return returnGuid;
    }

    /**
     * Reads an on/off relation such as follow, cred or feature with a bodyless GET. Caching is
     * always off, so it asks the server on every call.
     */
    private String apiGetStatusHelper(WebServiceHelperCallback inCallback, String inHttpUrlPath, int inResponseType, boolean inDebug) {
        return apiCallHelper(inCallback, inHttpUrlPath, "", "GET", inResponseType, false, inDebug);
    }

    /**
     * Turns a relation on or off with no body: true sends POST, false sends DELETE. Caching is
     * off.
     */
    private String apiSetStatusHelper(WebServiceHelperCallback inCallback, String inHttpUrlPath, int inResponseType, boolean inNewStatus, boolean inDebug) {
        return apiCallHelper(inCallback, inHttpUrlPath, "", inNewStatus ? "POST" : "DELETE", inResponseType, false, inDebug);
    }

    /**
     * Callbacks are only added for a non-null callback and key, and the same callback is never
     * added twice to one key.
     */
    public void addListener(WebServiceHelperCallback inCallback, String inRequestGuid) {
        if ((inCallback != null) && (inRequestGuid != null)) {
            ArrayList<WebServiceHelperCallback> lListOfDelegates = null;

            // An existing list is reused, so several callers waiting on one key are all notified.
            if (mDelegateTable.containsKey(inRequestGuid)) {
                lListOfDelegates = mDelegateTable.get(inRequestGuid);
            } else {
                lListOfDelegates = new ArrayList<WebServiceHelperCallback>();
            }

            if (lListOfDelegates.contains(inCallback) == false) {
                lListOfDelegates.add(inCallback);
            }

            // Storing the list again is harmless when it was already present, and creates the
            // entry when it was new.
            mDelegateTable.put(inRequestGuid, lListOfDelegates);
        }
    }

    /**
     * Removes the callback from every pending request, for example when its owner goes away.
     */
    public void removeListener(WebServiceHelperCallback inCallback) {
        removeListener(inCallback, null);
    }

    /**
     * With a key, this detaches the callback from that request only. With a null key, it detaches
     * it from every request. Any list left empty is removed from the table.
     */
    public void removeListener(WebServiceHelperCallback inCallback, String inRequestGuid) {
        if (inCallback != null) {
            // A key that is unknown or already delivered is ignored.
            if (inRequestGuid != null) {
                if (mDelegateTable.containsKey(inRequestGuid)) {

                    ArrayList<WebServiceHelperCallback> lListOfDelegates =
                            mDelegateTable.get(inRequestGuid);

                    // Removing a callback that was never registered leaves the list unchanged.
                    lListOfDelegates.remove(inCallback);

                    // An emptied entry is dropped so that onReceiveResult finds no key and calls
                    // nothing.
                    if (lListOfDelegates.size() == 0) {
                        mDelegateTable.remove(inRequestGuid);
                    }
                }

            } else {

                // Iterates over a copy of the table's keys because entries are removed from the
                // live table inside the loop, which would break iteration over the live key set.
                Hashtable<String, ArrayList<WebServiceHelperCallback>> lDelegateTableCopy =
                        (Hashtable<String, ArrayList<WebServiceHelperCallback>>)mDelegateTable.clone();

                // The clone copies only the table itself, not the lists. The lists fetched from
                // the live table below are the same objects the helper delivers from.
                for (String iKey : lDelegateTableCopy.keySet()) {
                    ArrayList<WebServiceHelperCallback> lListOfDelegates =
                            mDelegateTable.get(iKey);

                    // Removes the callback from each pending request's list in turn.
                    lListOfDelegates.remove(inCallback);

                    if (lListOfDelegates.size() == 0) {
                        mDelegateTable.remove(iKey);
                    }
                }
            }
        }
    }

    /**
     * Stops delivery for a request and marks its key as cancelled. The key goes into the
     * cancellation set, and the key's callbacks are dropped at once so no result reaches them. The
     * HTTP request itself keeps running.
     */
    public void cancelAPICallIfNotAlreadyInProgress(String inRequestGuid) {
        // NOTE - there is actually no way for us to actually cancel the API call if it is in progress,
        // we can only indicate to the callback side that we don't want to hear anything back
        if (inRequestGuid != null) {

            // If the wait for the lock is interrupted, the key is not recorded as cancelled, but
            // its callbacks are still dropped below.
            try {
                // Held only around the set change, so checkIfCancelled cannot observe a partial
                // update.
                mCancelMutex.acquire();
                mCancelledAPICalls.add(inRequestGuid);
                mCancelMutex.release();
            } catch (InterruptedException sneakyE) {
                sneakyE.printStackTrace();
            }

            // Drops every callback waiting on this key, including ones registered by other callers
            // that share the same key.
            if (mDelegateTable.containsKey(inRequestGuid)) {
                mDelegateTable.remove(inRequestGuid);
            }
        }
    }

    /**
     * Returns true at most once per cancellation, because a found key is removed in the same
     * locked step. A second check for the same key returns false.
     */
    public boolean checkIfCancelled(String inRequestGuid) {
        boolean returnValue = false;

        try {
            mCancelMutex.acquire();

            // A null or unknown key simply returns false.
            if (mCancelledAPICalls.contains(inRequestGuid) == true) {
                // Consuming the flag here keeps the cancellation set from growing with keys of
                // requests that were already checked.
                mCancelledAPICalls.remove(inRequestGuid);
                returnValue = true;
            }

            mCancelMutex.release();
        } catch (InterruptedException sneakyE) {
            sneakyE.printStackTrace();
        }

        return returnValue;
    }

    /**
     * Sends a cache-flush intent to the access service through the given context rather than the
     * stored one. No callback is registered and no key is returned.
     */
    public void flushCache(Context inContext) {
        Intent lIntent = new Intent(inContext, FSWebAPIAccess.class);

        // createIntentCacheFlush turns the plain intent into a flush command before it is sent.
        lIntent = FSWebAPIAccess.createIntentCacheFlush(lIntent);

        inContext.startService(lIntent);
    }

    /**
     * Logs in with email and password as a URL-encoded POST body that also names this device and
     * its type. The user object comes back to the callback.
     */
    public String authLogin(WebServiceHelperCallback inCallback, String inEmail, String inPassword, boolean inDebug) {
        String lPostBody;
        // The device id is attached to the login so the server can link the session to this
        // installation.
        DeviceUuidFactory deviceUuid = new DeviceUuidFactory(mMainContext);

        Bundle lParams = new Bundle();

        lParams.putString("email", inEmail);
        lParams.putString("password", inPassword);
        // Sent together with device_type "android" on every login.
        lParams.putString("device_id", deviceUuid.getDeviceUuid().toString());
        lParams.putString("device_type", "android");

        // Credentials are URL-encoded into the body, not the URL, so they are kept out of the
        // request path.
        lPostBody = formParameterStringFromBundle(lParams);

        // The login path is what onReceiveResult checks to keep auth errors on this call out of
        // the re-login branch.
        return apiCallHelper(inCallback, getFullUrl(FS_API_AUTH_LOGIN), lPostBody,
                "POST", FSObjectClass.FSObject_User, false, inDebug);
    }

    /**
     * Uploads the push token with a PUT. The debug flag is fixed to false, so it cannot be turned
     * on for this call.
     */
    public String authSetDeviceToken(WebServiceHelperCallback inCallback, String inDeviceToken) {
        String lPostBody;

        Bundle lParams = new Bundle();

        lParams.putString("device_push_token", inDeviceToken);

        lPostBody = formParameterStringFromBundle(lParams);

        return apiCallHelper(inCallback, getFullUrl(FS_API_AUTH_PUSH_TOKEN), lPostBody,
                "PUT", FSObjectClass.FSObject_Response, false, false);
    }

    /**
     * Logs out with a bodyless DELETE. Like the push-token call, caching and debug are fixed to
     * false.
     */
    public String authLogout(WebServiceHelperCallback inCallback) {
        return apiCallHelper(inCallback, getFullUrl(FS_API_AUTH_LOGOUT), "",
                "DELETE", FSObjectClass.FSObject_User, false, false);
    }

    /**
     * The token is appended to the path as given, without URL encoding.
     */
    public String getBlertFromToken(WebServiceHelperCallback inCallback, String inToken, boolean inCacheMode, boolean inDebug) {
        return apiCallHelper(inCallback, getFullUrl(FS_API_BLERTS_LOOKUP + "/" + inToken), "", "GET", FSObjectClass.FSObject_Blert, inCacheMode, inDebug);
    }

    /**
     * Searches blerts with optional filters. Null arrays and strings are left out, and id arrays
     * are joined with commas into a single value. The three int flags work as tri-state: a
     * negative value omits the flag, 0 sends "false", and any positive value sends "true".
     */
    public String getBlertsSearch(WebServiceHelperCallback inCallback,
                                    String[] userIds, String[] localeIds, String[] specieIds, String[] queryStrings,
                                    String blertType, float latitude, float longitude, int locationPublic,
                                    int featured, int hasIntel, int inPage, int inPerPage, boolean inCacheMode, boolean inDebug) {
        Bundle lParams = new Bundle();

        // Example: userIds {"3","8"} becomes the single parameter user_ids=3,8, which is then
        // percent-encoded as 3%2C8.
        if (userIds != null) {
            lParams.putString("user_ids", FSUtil.join(userIds, ","));
        }

        if (localeIds != null) {
            lParams.putString("locale_ids", FSUtil.join(localeIds, ","));
        }

        if (specieIds != null) {
            lParams.putString("specie_ids", FSUtil.join(specieIds, ","));
        }

        if (queryStrings != null) {
            lParams.putString("query", FSUtil.join(queryStrings, ","));
        }

        if (blertType != null) {
            lParams.putString("type", blertType);
        }

        // Coordinates are sent when either one is non-zero, so a point on the equator or the prime
        // meridian is still searched. Only exactly (0, 0) leaves them out.
        if ((latitude != 0) || (longitude != 0)) {
            lParams.putString("latitude", String.valueOf(latitude));
            lParams.putString("longitude", String.valueOf(longitude));
        }

        // Example: locationPublic -1 omits location_public, 0 sends "false", and 1 sends "true".
        // featured and hasIntel follow the same rule.
        if (locationPublic >= 0) {
            lParams.putString("location_public", (locationPublic == 0) ? "false" : "true");
        }

        if (featured >= 0) {
            lParams.putString("featured", (featured == 0) ? "false" : "true");
        }

        if (hasIntel >= 0) {
            lParams.putString("has_intel", (hasIntel == 0) ? "false" : "true");
        }

        // The response type is a blert array whatever filters are given.
        return apiGetPagingHelper(inCallback, getFullUrl(FS_API_BLERTS_SEARCH), lParams, FSObjectClass.FSObject_BlertArray,
                                    inPage, inPerPage, inCacheMode, inDebug);
    }

    /**
     * The user's feed is a paged GET with user_id as its only extra filter.
     */
    public String getBlertsUserFeed(WebServiceHelperCallback inCallback, int inUserId,
                                    int inPage, int inPerPage, boolean inCacheMode, boolean inDebug) {
        Bundle lParams = new Bundle();

        lParams.putString("user_id", String.format("%d", inUserId));

        return apiGetPagingHelper(inCallback, getFullUrl(FS_API_BLERTS_FEED), lParams, FSObjectClass.FSObject_BlertArray,
                                    inPage, inPerPage, inCacheMode, inDebug);
    }

    /**
     * Reports a batch of viewed blerts in a single POST, with their ids joined by commas into
     * blert_ids.
     */
    public String updateBlertViews(WebServiceHelperCallback inCallback, String[] inBlertIds, boolean inDebug) {
        Bundle lParams = new Bundle();
        lParams.putString("blert_ids", FSUtil.join(inBlertIds, ","));
        String lPostBody = formParameterStringFromBundle(lParams);

        return apiCallHelper(inCallback, getFullUrl(String.format(FS_API_BLERTS_VIEWS)), lPostBody,
                "POST", FSObjectClass.FSObject_BlertArray, false, inDebug);
    }

    /**
     * Uploads a photo on its own as a multipart POST, with the JPEG under the field name "image"
     * and its capture time as a text part. The callback receives a photo object whose id can later
     * be passed to createBlert.
     */
    public String createBlertPhoto(WebServiceHelperCallback inCallback, byte[] inPhotoData,
                          Date inTakenAtDate, boolean inDebug) {
        Bundle lParams = new Bundle();
        lParams.putString("taken_at", FSUtil.stringFromDate(inTakenAtDate));

        ArrayList<MultipartObject> lMultis = new ArrayList<MultipartObject>();
        // The file name and MIME type are fixed. The bytes are sent as given and are not checked
        // to be JPEG.
        lMultis.add(new MultipartObject("image", "photo.jpg", "image/jpeg", inPhotoData));

        // The single text part is taken_at, plus the sport field the builder adds.
        byte[] lBodyData = formMultipartBodyDataFromBundle(lParams, lMultis);

        return apiCallMultipartHelper(inCallback, getFullUrl(String.format(FS_API_BLERTS_CREATE_PHOTO)), lBodyData,
                "POST", FSObjectClass.FSObject_Photo, false, inDebug);
    }

    /**
     * Creates a blert with a URL-encoded POST. Null strings and ids of 0 or less are left out. The
     * location is sent only when both coordinates are non-zero, and a photo is attached by the id
     * returned from createBlertPhoto.
     */
    public String createBlert(WebServiceHelperCallback inCallback, String inBodyText, String inSecondaryText, String inBlertType,
                              String inLocationType, int inDatasource, int inLocaleId, int inSpecieId,
                              double inSplitLatitude, double inSplitLongitude, boolean inEnableLocationSharing,
                              int photoId, boolean inDebug) {

        Bundle lParams = new Bundle();

        if (inBodyText != null) {
            lParams.putString("body", inBodyText);
        }

        if (inSecondaryText != null) {
            lParams.putString("secondary_text", inSecondaryText);
        }

        if (inBlertType != null) {
            lParams.putString("type", inBlertType);
        }

        if (inLocationType != null) {
            lParams.putString("location_type", inLocationType);
        }

        // Ids of zero or below mean "not chosen", so 0 is never sent as a datasource, locale,
        // species or photo id.
        if (inDatasource > 0) {
            lParams.putString("sport_datasource", String.valueOf(inDatasource));
        }

        if (inLocaleId > 0) {
            lParams.putString("locale_id", String.valueOf(inLocaleId));
        }

        if (inSpecieId > 0) {
            lParams.putString("specie_id", String.valueOf(inSpecieId));
        }

        if (photoId > 0) {
            lParams.putString("photo_id", String.valueOf(photoId));
        }

        // Both coordinates must be non-zero. For example, latitude 0 with longitude 12.5 sends the
        // literal string "nil" for both and forces location_public to "false".
        if ((inSplitLatitude != 0) && (inSplitLongitude != 0)) {
            lParams.putString("latitude", String.valueOf(inSplitLatitude));
            lParams.putString("longitude", String.valueOf(inSplitLongitude));
            lParams.putString("location_public", (inEnableLocationSharing ? "true" : "false"));
        } else {
            // The string "nil" is sent explicitly instead of leaving the keys out, so the request
            // always carries latitude, longitude and location_public.
            lParams.putString("latitude", "nil");
            lParams.putString("longitude", "nil");
            lParams.putString("location_public", "false");
        }

        // combine the params

        String lPostBody = formParameterStringFromBundle(lParams);

        // Formatting a template that has no placeholders leaves it unchanged, so this is simply
        // the blerts path.
        return apiCallHelper(inCallback, getFullUrl(String.format(FS_API_BLERTS)), lPostBody,
                "POST", FSObjectClass.FSObject_Blert, false, inDebug);
    }

    /**
     * Fetches one blert by id. Caching is off, so every call goes to the server.
     */
    public String getBlert(WebServiceHelperCallback inCallback, int inBlertId, boolean inDebug) {
        String lRequestGuid = null;

        lRequestGuid = apiCallHelper(inCallback, getFullUrl(String.format(FS_API_BLERTS_ID, inBlertId)), "",
                "GET", FSObjectClass.FSObject_Blert, false, inDebug);

        return lRequestGuid;
    }

    /**
     * Updates a blert with a PUT that follows the same field rules as createBlert. Moderator-only
     * flags are added only when the auth controller reports the current user as a moderator.
     */
    public String updateBlert(WebServiceHelperCallback inCallback, int inBlertId, String inBodyText, String inSecondaryText, String inBlertType,
                              String inLocationType, int inDatasource, int inLocaleId, int inSpecieId,
                              double inSplitLatitude, double inSplitLongitude, boolean inEnableLocationSharing,
                              boolean inIsHB, boolean inIsMuted, boolean inForcePopular,
                              boolean inDebug) {
        String lFullUrl = getFullUrl(String.format(FS_API_BLERTS_ID, inBlertId));
        String lRequestGuid = null;

        Bundle lParams = new Bundle();

        if (inBodyText != null) {
            lParams.putString("body", inBodyText);
        }

        if (inSecondaryText != null) {
            lParams.putString("secondary_text", inSecondaryText);
        }

        if (inBlertType != null) {
            lParams.putString("type", inBlertType);
        }

        if (inLocationType != null) {
            lParams.putString("location_type", inLocationType);
        }

        if (inDatasource > 0) {
            lParams.putString("sport_datasource", String.valueOf(inDatasource));
        }

        if (inLocaleId > 0) {
            lParams.putString("locale_id", String.valueOf(inLocaleId));
        }

        if (inSpecieId > 0) {
            lParams.putString("specie_id", String.valueOf(inSpecieId));
        }

        if ((inSplitLatitude != 0) && (inSplitLongitude != 0)) {
            lParams.putString("latitude", String.valueOf(inSplitLatitude));
            lParams.putString("longitude", String.valueOf(inSplitLongitude));
            lParams.putString("location_public", (inEnableLocationSharing ? "true" : "false"));
        } else {
            lParams.putString("latitude", "nil");
            lParams.putString("longitude", "nil");
            lParams.putString("location_public", "false");
        }

        // For non-moderators, the muted, has_intel and force_popular arguments are ignored and
        // never sent.
        if (FSAuthController.getInstance().isModerator()) {
            lParams.putString("is_muted", (inIsMuted ? "true" : "false"));
            lParams.putString("has_intel", (inIsHB ? "true" : "false"));
            lParams.putString("force_popular", (inForcePopular ? "true" : "false"));
        }

        // combine the params

        String lPostBody = formParameterStringFromBundle(lParams);

        // The URL is built before the parameters and is used unchanged here.
        lRequestGuid = apiCallHelper(inCallback, lFullUrl, lPostBody,
                "PUT", FSObjectClass.FSObject_Blert, false, inDebug);

        return lRequestGuid;
    }

    /**
     * Deletes a blert with a bodyless DELETE. The callback receives a generic response object.
     */
    public String deleteBlert(WebServiceHelperCallback inCallback, int inBlertId, boolean inDebug) {
        String lRequestGuid = null;

        lRequestGuid = apiCallHelper(inCallback, getFullUrl(String.format(FS_API_BLERTS_ID, inBlertId)), "",
                "DELETE", FSObjectClass.FSObject_Response, false, inDebug);

        return lRequestGuid;
    }

    /**
     * Comments are paged. Passing null parameters means the query holds only page, per_page and
     * sport.
     */
    public String getBlertComments(WebServiceHelperCallback inCallback, int inBlertId,
                                   int inPage, int inPerPage, boolean inCacheMode, boolean inDebug) {

        return apiGetPagingHelper(inCallback, getFullUrl(String.format(FS_API_BLERTS_ID_COMMENTS, inBlertId)), null, FSObjectClass.FSObject_CommentArray,
                                    inPage, inPerPage, inCacheMode, inDebug);
    }

    /**
     * Posts a new comment. The body text is URL-encoded, so any characters are allowed.
     */
    public String createBlertComment(WebServiceHelperCallback inCallback, int inBlertId, String inCommentBody, boolean inDebug) {
        Bundle lParams = new Bundle();

        lParams.putString("body", inCommentBody);

        // combine the params
        String lPostBody = formParameterStringFromBundle(lParams);

        return apiCallHelper(inCallback, getFullUrl(String.format(FS_API_BLERTS_ID_COMMENTS, inBlertId)), lPostBody,
                "POST", FSObjectClass.FSObject_Comment, false, inDebug);
    }

    public String getBlertComment(WebServiceHelperCallback inCallback, int inBlertId, int inCommentId, boolean inDebug) {
        String lRequestGuid = null;

        lRequestGuid = apiCallHelper(inCallback, getFullUrl(String.format(FS_API_BLERTS_ID_COMMENTS_ID, inBlertId, inCommentId)), "",
                "GET", FSObjectClass.FSObject_Comment, false, inDebug);

        return lRequestGuid;
    }

    public String updateBlertComment(WebServiceHelperCallback inCallback, int inBlertId, int inCommentId, String inCommentBody, boolean inDebug) {
        Bundle lParams = new Bundle();

        lParams.putString("body", inCommentBody);

        // combine the params
        String lPostBody = formParameterStringFromBundle(lParams);

        return apiCallHelper(inCallback, getFullUrl(String.format(FS_API_BLERTS_ID_COMMENTS_ID, inBlertId, inCommentId)),
                lPostBody, "PUT", FSObjectClass.FSObject_Comment, false, inDebug);
    }

    public String deleteBlertComment(WebServiceHelperCallback inCallback, int inBlertId, int inCommentId, boolean inDebug) {
        String lRequestGuid = null;

        lRequestGuid = apiCallHelper(inCallback, getFullUrl(String.format(FS_API_BLERTS_ID_COMMENTS_ID, inBlertId, inCommentId)), "",
                "DELETE", FSObjectClass.FSObject_Response, false, inDebug);

        return lRequestGuid;
    }

    /**
     * Reads whether the blert is featured, without caching.
     */
    public String getBlertFeatured(WebServiceHelperCallback inCallback, int inBlertId, boolean inDebug) {
        String lFullUrl = getFullUrl(String.format(FS_API_BLERTS_ID_FEATURE, inBlertId));
        return apiGetStatusHelper(inCallback, lFullUrl, FSObjectClass.FSObject_Blert, inDebug);
    }

    /**
     * true marks the blert as featured with POST; false clears it with DELETE.
     */
    public String setBlertFeatured(WebServiceHelperCallback inCallback, int inBlertId, boolean inNewStatus, boolean inDebug) {
        String lFullUrl = getFullUrl(String.format(FS_API_BLERTS_ID_FEATURE, inBlertId));
        return apiSetStatusHelper(inCallback, lFullUrl, FSObjectClass.FSObject_Blert, inNewStatus, inDebug);
    }

    public String getBlertCredders(WebServiceHelperCallback inCallback, int inBlertId,
                                   int inPage, int inPerPage, boolean inCacheMode, boolean inDebug) {
        return apiGetPagingHelper(inCallback, getFullUrl(String.format(FS_API_BLERTS_ID_CREDDERS, inBlertId)), null, FSObjectClass.FSObject_UserArray,
                                    inPage, inPerPage, inCacheMode, inDebug);
    }

    /**
     * The template is extended with a subject_user_id query before formatting, so the blert id
     * fills the first %d and the subject the second. Example: 5 and 9 give
     * "/blerts/5/cred?subject_user_id=9". No sport field is added to this hand-built query.
     */
    public String getBlertCred(WebServiceHelperCallback inCallback, int inBlertId, int inSubjectId, boolean inDebug) {
        String lFullUrl = getFullUrl(String.format(FS_API_BLERTS_ID_CRED + "?subject_user_id=%d", inBlertId, inSubjectId));
        return apiGetStatusHelper(inCallback, lFullUrl, FSObjectClass.FSObject_Blert, inDebug);
    }

    /**
     * Gives cred with POST when true and withdraws it with DELETE when false, for the current
     * user.
     */
    public String setBlertCred(WebServiceHelperCallback inCallback, int inBlertId, boolean inNewStatus, boolean inDebug) {
        String lFullUrl = getFullUrl(String.format(FS_API_BLERTS_ID_CRED, inBlertId));
        return apiSetStatusHelper(inCallback, lFullUrl, FSObjectClass.FSObject_Blert, inNewStatus, inDebug);
    }

    /**
     * Flags a blert with a bodyless POST. Each call sends a new request.
     */
    public String createBlertFlag(WebServiceHelperCallback inCallback, int inBlertId, boolean inDebug) {
        return apiCallHelper(inCallback, getFullUrl(String.format(FS_API_BLERTS_ID_FLAGS, inBlertId)), "",
                "POST", FSObjectClass.FSObject_Response, false, inDebug);
    }

    /**
     * Lists a channel's blerts page by page. Only the channel named "near_me" adds coordinates,
     * and those are sent even when they are zero.
     */
    public String getBlertForChannel(WebServiceHelperCallback inCallback, String inChannelId,
                                     int inPage, int inPerPage,
                                     double inSplitLatitude, double inSplitLongitude,
                                     boolean inCacheMode, boolean inDebug) {

        Bundle lParams = new Bundle();

        // The channel id must not be null here, since equals is called on it.
        if (inChannelId.equals("near_me") == true) {
            lParams.putString("latitude", String.valueOf(inSplitLatitude));
            lParams.putString("longitude", String.valueOf(inSplitLongitude));
        }

        return apiGetPagingHelper(inCallback, getFullUrl(FS_API_CHANNELS + "/" + inChannelId), lParams, FSObjectClass.FSObject_BlertArray,
                                    inPage, inPerPage, inCacheMode, inDebug);
    }

    /**
     * Fetches the channel list with a bodyless GET. It is the only channel call whose caching the
     * caller controls without paging.
     */
    public String getChannels(WebServiceHelperCallback inCallback, boolean inCacheMode, boolean inDebug) {
        String lRequestGuid = null;

        lRequestGuid = apiCallHelper(inCallback, getFullUrl(FS_API_CHANNELS), "",
                "GET", FSObjectClass.FSObject_ChannelArray, inCacheMode,
                        inDebug);

        return lRequestGuid;
    }

    /**
     * The species list is requested with a plain GET; no query string is appended to the path.
     */
    public String getSpecies(WebServiceHelperCallback inCallback, int inPage, int inPerPage, boolean inCacheMode, boolean inDebug) {
        String lRequestGuid = null;

        lRequestGuid = apiCallHelper(inCallback, getFullUrl(FS_API_SPECIES), "",
                "GET", FSObjectClass.FSObject_SpecieArray, inCacheMode,
                        inDebug);

        return lRequestGuid;
    }

    /**
     * Fetches the email content for sharing a blert, returned as an email object.
     */
    public String getShareEmailForBlert(WebServiceHelperCallback inCallback, int inBlertId, boolean inCacheMode, boolean inDebug) {
        String lRequestGuid = null;

        lRequestGuid = apiCallHelper(inCallback, getFullUrl(String.format(FS_API_SHARES_BLERTS_ID_SHARE_EMAIL, inBlertId)), "",
                "GET", FSObjectClass.FSObject_Email, inCacheMode,
                        inDebug);

        return lRequestGuid;
    }

    /**
     * Sends the share email to all addresses in one POST, joined by commas into email_list.
     */
    public String sendShareEmailForBlert(WebServiceHelperCallback inCallback, int inBlertId, String[] inEmailList, boolean inCacheMode, boolean inDebug) {
        Bundle lParams = new Bundle();
        lParams.putString("email_list", FSUtil.join(inEmailList, ","));
        String lPostBody = formParameterStringFromBundle(lParams);

        return apiCallHelper(inCallback, getFullUrl(String.format(FS_API_SHARES_BLERTS_ID_EMAIL, inBlertId)), lPostBody,
                "POST", FSObjectClass.FSObject_Email, inCacheMode,
                inDebug);
    }

    public String sendShareSmsForBlert(WebServiceHelperCallback inCallback, int inBlertId, String[] inSmsList, boolean inCacheMode, boolean inDebug) {
        Bundle lParams = new Bundle();
        lParams.putString("sms_list", FSUtil.join(inSmsList, ","));
        String lPostBody = formParameterStringFromBundle(lParams);

        return apiCallHelper(inCallback, getFullUrl(String.format(FS_API_SHARES_BLERTS_ID_SMS, inBlertId)), lPostBody,
                "POST", FSObjectClass.FSObject_Response, inCacheMode,
                inDebug);
    }

    public String sendShareEmailForApplication(WebServiceHelperCallback inCallback, String[] inEmailList, boolean inCacheMode, boolean inDebug) {
        Bundle lParams = new Bundle();
        lParams.putString("email_list", FSUtil.join(inEmailList, ","));
        String lPostBody = formParameterStringFromBundle(lParams);

        return apiCallHelper(inCallback, getFullUrl(FS_API_SHARES_APPLICATION_EMAIL), lPostBody,
                "POST", FSObjectClass.FSObject_Response, inCacheMode,
                inDebug);
    }

    public String sendShareSmsForApplication(WebServiceHelperCallback inCallback, String[] inSmsList, boolean inCacheMode, boolean inDebug) {
        Bundle lParams = new Bundle();
        lParams.putString("sms_list", FSUtil.join(inSmsList, ","));
        String lPostBody = formParameterStringFromBundle(lParams);

        return apiCallHelper(inCallback, getFullUrl(FS_API_SHARES_APPLICATION_SMS), lPostBody,
                "POST", FSObjectClass.FSObject_Response, inCacheMode,
                inDebug);
    }

    /**
     * Registers a new account as a multipart POST. Null strings are left out, email_prefs is
     * always sent, device id and type are added, and an avatar part is added only when image bytes
     * are given.
     */
    public String createUser(WebServiceHelperCallback inCallback, String inEmail, String inUsername, String inPassword, String inConfirmPassword,
                             int inHomeRegionId, int inEmailPrefs, byte[] inProfileImageData, boolean inDebug) {
        Bundle lParams = new Bundle();

        if (inEmail != null) {
            lParams.putString("email", inEmail);
        }

        if (inUsername != null) {
            lParams.putString("name", inUsername);
        }

        if (inPassword != null) {
            lParams.putString("password", inPassword);
        }

        if (inConfirmPassword != null) {
            lParams.putString("password_confirmation", inConfirmPassword);
        }

        // A region id of 0 or less leaves out home_region_id.
        if (inHomeRegionId > 0) {
            lParams.putString("home_region_id", String.valueOf(inHomeRegionId));
        }

        // Sent even when 0, so the server always receives an explicit preference value.
        lParams.putString("email_prefs", String.valueOf(inEmailPrefs));

        // The same device id source as authLogin, so a new account is linked to this installation
        // from the start.
        DeviceUuidFactory deviceUuid = new DeviceUuidFactory(mMainContext);

        lParams.putString("device_id", deviceUuid.getDeviceUuid().toString());
        lParams.putString("device_type", "android");

        ArrayList<MultipartObject> lMultis = new ArrayList<MultipartObject>();
        // With no image the list is empty and the body holds only the text parts and the closing
        // boundary.
        if (inProfileImageData != null) {
            lMultis.add(new MultipartObject("avatar", "photo.jpg", "image/jpeg", inProfileImageData));
        }

        // Multipart is used even without an avatar, so the server sees one request format for this
        // endpoint.
        byte[] lBodyData = formMultipartBodyDataFromBundle(lParams, lMultis);

        return apiCallMultipartHelper(inCallback, getFullUrl(FS_API_USERS), lBodyData,
                "POST", FSObjectClass.FSObject_User,
                false, inDebug);
    }

    /**
     * Fetches a user by numeric id. The caller chooses whether a cached copy is allowed.
     */
    public String getUser(WebServiceHelperCallback inCallback, int inUserId, boolean inCacheMode, boolean inDebug) {
        return apiCallHelper(inCallback, getFullUrl(String.format(FS_API_USERS_ID, inUserId)), "", "GET", FSObjectClass.FSObject_User, inCacheMode, inDebug);
    }

    /**
     * Updates a profile with a multipart PUT. Empty strings are treated like null and left out, so
     * a field cannot be cleared to empty through this method.
     */
    public String updateUser(WebServiceHelperCallback inCallback, int inUserId, String inEmail, String inUsername, String inCurrentPassword,
                            String inPassword, String inConfirmPassword, String inFullName, String inShortBio, String inBioLink,
                             int inHomeRegionId, byte[] inProfileImageData, boolean inDebug) {
        String lFullUrl = getFullUrl(String.format(FS_API_USERS_ID, inUserId));
        Bundle lParams = new Bundle();

        // Example: inEmail "" and inFullName "Ana" send only full_name. The email stays as it is
        // on the server.
        if ((inEmail != null) && (inEmail.length() > 0)) {
            lParams.putString("email", inEmail);
        }

        if ((inUsername != null) && (inUsername.length() > 0)) {
            lParams.putString("name", inUsername);
        }

        if ((inCurrentPassword != null) && (inCurrentPassword.length() > 0)) {
            lParams.putString("current_password", inCurrentPassword);
        }

        if ((inPassword != null) && (inPassword.length() > 0)) {
            lParams.putString("password", inPassword);
        }

        if ((inConfirmPassword != null) && (inConfirmPassword.length() > 0)) {
            lParams.putString("password_confirmation", inConfirmPassword);
        }

        if ((inFullName != null) && (inFullName.length() > 0)) {
            lParams.putString("full_name", inFullName);
        }

        if ((inShortBio != null) && (inShortBio.length() > 0)) {
            lParams.putString("bio", inShortBio);
        }

        if ((inBioLink != null) && (inBioLink.length() > 0)) {
            lParams.putString("bio_link", inBioLink);
        }

        // A region id of 0 or less keeps the current home region.
        if (inHomeRegionId > 0) {
            lParams.putString("home_region_id", String.valueOf(inHomeRegionId));
        }

        // combine the params
        ArrayList<MultipartObject> lMultis = new ArrayList<MultipartObject>();

        if (inProfileImageData != null) {
            lMultis.add(new MultipartObject("avatar", "photo.jpg", "image/jpeg", inProfileImageData));
        }

        byte[] lBodyData = formMultipartBodyDataFromBundle(lParams, lMultis);

        // The multipart key ignores the body, so two concurrent profile updates for the same user
        // share one key and one callback list.
        return apiCallMultipartHelper(inCallback, lFullUrl, lBodyData,
                "PUT", FSObjectClass.FSObject_User, false, inDebug);
    }

    /**
     * Searches users by exact name, comma-joined query terms and home regions. Each filter is left
     * out when null.
     */
    public String getUsersSearch(WebServiceHelperCallback inCallback,
                                String inName, String[] inQuery, String[] inHomeRegionIds,
                                int inPage, int inPerPage, boolean inCacheMode, boolean inDebug) {
        Bundle lParams = new Bundle();

        if (inName != null) {
            lParams.putString("name", inName);
        }

        if (inQuery != null) {
            lParams.putString("query", FSUtil.join(inQuery, ","));
        }

        if (inHomeRegionIds != null) {
            lParams.putString("home_region_ids", FSUtil.join(inHomeRegionIds, ","));
        }

        return apiGetPagingHelper(inCallback, getFullUrl(FS_API_USERS_SEARCH), lParams, FSObjectClass.FSObject_UserArray,
                                    inPage, inPerPage, inCacheMode, inDebug);
    }

    /**
     * The name is appended to the path without URL encoding, so it must already be safe to use in
     * a path.
     */
    public String getUserLookup(WebServiceHelperCallback inCallback, String inName, boolean inCacheMode, boolean inDebug) {
        return apiCallHelper(inCallback, getFullUrl(FS_API_USERS_LOOKUP + "/" + inName), "", "GET", FSObjectClass.FSObject_User, inCacheMode, inDebug);
    }

    /**
     * Fetches a user's activity page by page. A since date, when given, is sent as the epoch
     * number returned by FSUtil.epochTimeFromDate.
     */
    public String getUserActivities(WebServiceHelperCallback inCallback, int inUserId,
                                    Date inSinceDate, int inPage, int inPerPage, boolean inCacheMode, boolean inDebug) {
        Bundle lParams = new Bundle();

        if (inSinceDate != null) {
            // Formatted with %d, so the epoch value is sent as a whole number.
            lParams.putString("since", String.format("%d", FSUtil.epochTimeFromDate(inSinceDate)));
        }

        return apiGetPagingHelper(inCallback, getFullUrl(String.format(FS_API_USERS_ID_ACTIVITIES, inUserId)), lParams, FSObjectClass.FSObject_ActivityArray,
                                    inPage, inPerPage, inCacheMode, inDebug);
    }

    public String getUserStats(WebServiceHelperCallback inCallback, int inUserId, boolean inCacheMode, boolean inDebug) {
        return apiCallHelper(inCallback, getFullUrl(String.format(FS_API_USERS_ID_STATS, inUserId)), "",
                "GET", FSObjectClass.FSObject_StatArray, inCacheMode,
                inDebug);
    }

    public String getUserDetails(WebServiceHelperCallback inCallback, int inUserId, boolean inCacheMode, boolean inDebug) {
        return apiCallHelper(inCallback, getFullUrl(String.format(FS_API_USERS_ID_DETAILS, inUserId)), "",
                "GET", FSObjectClass.FSObject_SportDetails, inCacheMode,
                inDebug);
    }

    public String getUserFollowers(WebServiceHelperCallback inCallback, int inUserId,
                                   int inPage, int inPerPage, boolean inCacheMode, boolean inDebug) {
        return apiGetPagingHelper(inCallback, getFullUrl(String.format(FS_API_USERS_ID_FOLLOWERS, inUserId)), null, FSObjectClass.FSObject_UserArray,
                                    inPage, inPerPage, inCacheMode, inDebug);
    }

    public String getUserFollowings(WebServiceHelperCallback inCallback, int inUserId,
                                    int inPage, int inPerPage, boolean inCacheMode, boolean inDebug) {
        return apiGetPagingHelper(inCallback, getFullUrl(String.format(FS_API_USERS_ID_FOLLOWING, inUserId)), null, FSObjectClass.FSObject_UserArray,
                                    inPage, inPerPage, inCacheMode, inDebug);
    }

    /**
     * Asks whether the subject user follows inUserId, using the same two-placeholder query pattern
     * as getBlertCred.
     */
    public String getUserFollow(WebServiceHelperCallback inCallback, int inUserId, int inSubjectId, boolean inDebug) {
        String lFullUrl = getFullUrl(String.format(FS_API_USERS_ID_FOLLOW + "?subject_user_id=%d", inUserId, inSubjectId));
        return apiGetStatusHelper(inCallback, lFullUrl, FSObjectClass.FSObject_User, inDebug);
    }

    /**
     * Follows the user with POST when true and unfollows with DELETE when false.
     */
    public String setUserFollow(WebServiceHelperCallback inCallback, int inUserId, boolean inNewStatus, boolean inDebug) {
        String lFullUrl = getFullUrl(String.format(FS_API_USERS_ID_FOLLOW, inUserId));
        return apiSetStatusHelper(inCallback, lFullUrl, FSObjectClass.FSObject_User, inNewStatus, inDebug);
    }

    public String getUserMuters(WebServiceHelperCallback inCallback, int inUserId,
                                int inPage, int inPerPage, boolean inCacheMode, boolean inDebug) {
        return apiGetPagingHelper(inCallback, getFullUrl(String.format(FS_API_USERS_ID_MUTERS, inUserId)), null, FSObjectClass.FSObject_UserArray,
                                    inPage, inPerPage, inCacheMode, inDebug);
    }

    public String getUserMuted(WebServiceHelperCallback inCallback, int inUserId,
                                int inPage, int inPerPage, boolean inCacheMode, boolean inDebug) {
        return apiGetPagingHelper(inCallback, getFullUrl(String.format(FS_API_USERS_ID_MUTED, inUserId)), null, FSObjectClass.FSObject_UserArray,
                                    inPage, inPerPage, inCacheMode, inDebug);
    }

    /**
     * This overload checks a single mute relation against a subject user. The overload above lists
     * muted users page by page.
     */
    public String getUserMuted(WebServiceHelperCallback inCallback, int inUserId, int inSubjectId, boolean inDebug) {
        String lFullUrl = getFullUrl(String.format(FS_API_USERS_ID_MUTE + "?subject_user_id=%d", inUserId, inSubjectId));
        return apiGetStatusHelper(inCallback, lFullUrl, FSObjectClass.FSObject_User, inDebug);
    }

    /**
     * Mutes with POST and unmutes with DELETE on the mute path.
     */
    public String setUserMuted(WebServiceHelperCallback inCallback, int inUserId, boolean inNewStatus, boolean inDebug) {
        String lFullUrl = getFullUrl(String.format(FS_API_USERS_ID_MUTE, inUserId));
        return apiSetStatusHelper(inCallback, lFullUrl, FSObjectClass.FSObject_User, inNewStatus, inDebug);
    }

    public String getUserSponsors(WebServiceHelperCallback inCallback, int inUserId,
                                    int inPage, int inPerPage, boolean inCacheMode, boolean inDebug) {
        return apiGetPagingHelper(inCallback, getFullUrl(String.format(FS_API_USERS_ID_SPONSORS, inUserId)), null, FSObjectClass.FSObject_SponsorArray,
                                    inPage, inPerPage, inCacheMode, inDebug);
    }

    /**
     * Adds a sponsor to a user with a URL-encoded POST. Null name, description or url fields are
     * left out.
     */
    public String createUserSponsor(WebServiceHelperCallback inCallback, int inUserId,
                                    String inName, String inDescription, String inURL, boolean inDebug) {
        Bundle lParams = new Bundle();

        if (inName != null) {
            lParams.putString("name", inName);
        }

        if (inDescription != null) {
            lParams.putString("description", inDescription);
        }

        if (inURL != null) {
            lParams.putString("url", inURL);
        }

        // combine the params

        String lPostBody = formParameterStringFromBundle(lParams);

        return apiCallHelper(inCallback, getFullUrl(String.format(FS_API_USERS_ID_SPONSORS, inUserId)), lPostBody,
                "POST", FSObjectClass.FSObject_Comment, false, inDebug);
    }

    /**
     * Fetches one sponsor by user id and sponsor id, without caching.
     */
    public String getUserSponsor(WebServiceHelperCallback inCallback, int inUserId, int inSponsorId, boolean inDebug) {
        return apiCallHelper(inCallback, getFullUrl(String.format(FS_API_USERS_ID_SPONSORS_ID, inUserId, inSponsorId)), "",
                "GET", FSObjectClass.FSObject_SponsorArray, false, inDebug);
    }

    public String updateUserSponsor(WebServiceHelperCallback inCallback, int inUserId, int inSponsorId,
                                    String inName, String inDescription, String inURL, boolean inDebug) {
        Bundle lParams = new Bundle();

        if (inName != null) {
            lParams.putString("name", inName);
        }

        if (inDescription != null) {
            lParams.putString("description", inDescription);
        }

        if (inURL != null) {
            lParams.putString("url", inURL);
        }

        // combine the params
        String lPostBody = formParameterStringFromBundle(lParams);

        return apiCallHelper(inCallback, getFullUrl(String.format(FS_API_USERS_ID_SPONSORS_ID, inUserId, inSponsorId)),
                lPostBody, "PUT", FSObjectClass.FSObject_SponsorArray, false, inDebug);
    }

    public String deleteUserSponsor(WebServiceHelperCallback inCallback, int inUserId, int inSponsorId, boolean inDebug) {
        return apiCallHelper(inCallback, getFullUrl(String.format(FS_API_USERS_ID_SPONSORS_ID, inUserId, inSponsorId)), "",
                "DELETE", FSObjectClass.FSObject_Response, false, inDebug);
    }

    /**
     * Recent blerts for a locale are fetched with a plain GET; no query string is appended to the
     * path.
     */
    public String getLocaleRecentBlerts(WebServiceHelperCallback inCallback, int inLocaleId, int inPage, int inPerPage, boolean inCacheMode, boolean inDebug) {
        return apiCallHelper(inCallback, getFullUrl(String.format(FS_API_LOCALES_ID_BLERTS_RECENT, inLocaleId)), "", "GET", FSObjectClass.FSObject_BlertArray, inCacheMode, inDebug);
    }

    public String getLocalePopularBlerts(WebServiceHelperCallback inCallback, int inLocaleId, int inPage, int inPerPage, boolean inCacheMode, boolean inDebug) {
        return apiCallHelper(inCallback, getFullUrl(String.format(FS_API_LOCALES_ID_BLERTS_POPULAR, inLocaleId)), "", "GET", FSObjectClass.FSObject_BlertArray, inCacheMode, inDebug);
    }

    /**
     * Finds nearby locales, with coordinates formatted into the query string directly.
     */
    public String getLocalesNearMe(WebServiceHelperCallback inCallback,
                                   double inSplitLatitude, double inSplitLongitude,
                                   int inPage, int inPerPage, boolean inCacheMode, boolean inDebug) {
        // Locale.US makes %f use a dot as the decimal mark, with six decimals: 45.5 becomes
        // "45.500000". No sport field is added, because the query does not go through a bundle.
        return apiCallHelper(inCallback,
                    getFullUrl(String.format(Locale.US, FS_API_LOCALES_NEARME + "?latitude=%f&longitude=%f", inSplitLatitude, inSplitLongitude)), "",
                    "GET", FSObjectClass.FSObject_WaterbodyArray, inCacheMode, inDebug);
    }

    /**
     * The id is appended to the locales path, for example 12 gives "/locales/12". The result comes
     * back as a waterbody object.
     */
    public String getLocale(WebServiceHelperCallback inCallback, int inLocaleId, boolean inCacheMode, boolean inDebug) {
        return apiCallHelper(inCallback, getFullUrl(String.format(FS_API_LOCALES + "/%d", inLocaleId)), "", "GET", FSObjectClass.FSObject_Waterbody, inCacheMode, inDebug);
    }

    public String getLocaleStats(WebServiceHelperCallback inCallback, int inLocaleId,
                                 boolean inCacheMode, boolean inDebug) {
        return apiCallHelper(inCallback,
                getFullUrl(String.format(FS_API_LOCALES_ID_STATS, inLocaleId)), "",
                "GET", FSObjectClass.FSObject_StatArray, inCacheMode, inDebug);
    }

    public String getLocaleDetails(WebServiceHelperCallback inCallback, int inLocaleId,
                                 boolean inCacheMode, boolean inDebug) {
        return apiCallHelper(inCallback,
                getFullUrl(String.format(FS_API_LOCALES_ID_DETAILS, inLocaleId)), "",
                "GET", FSObjectClass.FSObject_SportDetails, inCacheMode, inDebug);
    }

    /**
     * Creates a tip under a locale, using the same field and coordinate rules as createBlert but
     * without a type field. The locale id also fills the path.
     */
    public String createLocaleTip(WebServiceHelperCallback inCallback, String inBodyText, String inSecondaryText,
                                  String inLocationType, int inDatasource, int inLocaleId, int inSpecieId,
                                  double inSplitLatitude, double inSplitLongitude, boolean inEnableLocationSharing,
                                  int photoId, boolean inDebug) {
        Bundle lParams = new Bundle();

        if (inBodyText != null) {
            lParams.putString("body", inBodyText);
        }

        if (inSecondaryText != null) {
            lParams.putString("secondary_text", inSecondaryText);
        }

        if (inLocationType != null) {
            lParams.putString("location_type", inLocationType);
        }

        if (inDatasource > 0) {
            lParams.putString("sport_datasource", String.valueOf(inDatasource));
        }

        if (inLocaleId > 0) {
            lParams.putString("locale_id", String.valueOf(inLocaleId));
        }

        if (inSpecieId > 0) {
            lParams.putString("specie_id", String.valueOf(inSpecieId));
        }

        if (photoId > 0) {
            lParams.putString("photo_id", String.valueOf(photoId));
        }

        // As in createBlert, both coordinates must be non-zero, or else "nil" values are sent and
        // location sharing is forced off.
        if ((inSplitLatitude != 0) && (inSplitLongitude != 0)) {
            lParams.putString("latitude", String.valueOf(inSplitLatitude));
            lParams.putString("longitude", String.valueOf(inSplitLongitude));
            lParams.putString("location_public", (inEnableLocationSharing ? "true" : "false"));
        } else {
            lParams.putString("latitude", "nil");
            lParams.putString("longitude", "nil");
            lParams.putString("location_public", "false");
        }

        // combine the params
        String lPostBody = formParameterStringFromBundle(lParams);

        return apiCallHelper(inCallback, getFullUrl(String.format(FS_API_LOCALES_ID_TIPS, inLocaleId)), lPostBody,
                "POST", FSObjectClass.FSObject_Blert, false, inDebug);
    }

    /**
     * Tips are paged through the shared paging helper with no extra filters.
     */
    public String getLocaleTips(WebServiceHelperCallback inCallback, int inLocaleId,
                                int inPage, int inPerPage, boolean inCacheMode, boolean inDebug) {
        return apiGetPagingHelper(inCallback, getFullUrl(String.format(FS_API_LOCALES_ID_TIPS, inLocaleId)), null, FSObjectClass.FSObject_BlertArray,
                                    inPage, inPerPage, inCacheMode, inDebug);
    }

    public String getLocaleTip(WebServiceHelperCallback inCallback, int inLocaleId, int inTipId, boolean inDebug) {
        String lRequestGuid = null;

        lRequestGuid = apiCallHelper(inCallback, getFullUrl(String.format(FS_API_LOCALES_ID_TIPS_ID, inLocaleId, inTipId)), "",
                "GET", FSObjectClass.FSObject_Blert, false, inDebug);

        return lRequestGuid;
    }

    /**
     * Updates a tip with a PUT that follows the createLocaleTip field rules. Moderator flags are
     * added only for moderators, and the path takes the locale id first and the tip id second.
     */
    public String updateLocaleTip(WebServiceHelperCallback inCallback, int inTipId, String inBodyText, String inSecondaryText,
                                  String inLocationType, int inDatasource, int inLocaleId, int inSpecieId,
                                  double inSplitLatitude, double inSplitLongitude, boolean inEnableLocationSharing,
                                  boolean inIsHB, boolean inIsMuted, boolean inForcePopular,
                                  boolean inDebug) {
        Bundle lParams = new Bundle();

        if (inBodyText != null) {
            lParams.putString("body", inBodyText);
        }

        if (inSecondaryText != null) {
            lParams.putString("secondary_text", inSecondaryText);
        }

        if (inLocationType != null) {
            lParams.putString("location_type", inLocationType);
        }

        if (inDatasource > 0) {
            lParams.putString("sport_datasource", String.valueOf(inDatasource));
        }

        if (inLocaleId > 0) {
            lParams.putString("locale_id", String.valueOf(inLocaleId));
        }

        if (inSpecieId > 0) {
            lParams.putString("specie_id", String.valueOf(inSpecieId));
        }

        if ((inSplitLatitude != 0) && (inSplitLongitude != 0)) {
            lParams.putString("latitude", String.valueOf(inSplitLatitude));
            lParams.putString("longitude", String.valueOf(inSplitLongitude));
            lParams.putString("location_public", (inEnableLocationSharing ? "true" : "false"));
        } else {
            lParams.putString("latitude", "nil");
            lParams.putString("longitude", "nil");
            lParams.putString("location_public", "false");
        }

        // Non-moderators never send is_muted, has_intel or force_popular, whatever values are
        // passed in.
        if (FSAuthController.getInstance().isModerator()) {
            lParams.putString("is_muted", (inIsMuted ? "true" : "false"));
            lParams.putString("has_intel", (inIsHB ? "true" : "false"));
            lParams.putString("force_popular", (inForcePopular ? "true" : "false"));
        }

        // combine the params

        String lPostBody = formParameterStringFromBundle(lParams);
        String lRequestGuid = null;

        // A locale id of 0 leaves locale_id out of the body, but the path is still formatted with
        // 0.
        lRequestGuid = apiCallHelper(inCallback, getFullUrl(String.format(FS_API_LOCALES_ID_TIPS_ID, inLocaleId, inTipId)),
                lPostBody, "PUT", FSObjectClass.FSObject_Blert, false, inDebug);

        return lRequestGuid;
    }

    /**
     * Deletes a tip by locale id and tip id with a bodyless DELETE.
     */
    public String deleteLocaleTip(WebServiceHelperCallback inCallback, int inLocaleId, int inTipId, boolean inDebug) {
        String lRequestGuid = null;

        lRequestGuid = apiCallHelper(inCallback, getFullUrl(String.format(FS_API_LOCALES_ID_TIPS_ID, inLocaleId, inTipId)),
                "", "DELETE", FSObjectClass.FSObject_Response, false, inDebug);

        return lRequestGuid;
    }

    public String getLocaleFollowers(WebServiceHelperCallback inCallback, int inLocaleId,
                                   int inPage, int inPerPage, boolean inCacheMode, boolean inDebug) {
        return apiGetPagingHelper(inCallback, getFullUrl(String.format(FS_API_LOCALES_ID_FOLLOWERS, inLocaleId)), null, FSObjectClass.FSObject_UserArray,
                                    inPage, inPerPage, inCacheMode, inDebug);
    }

    /**
     * Checks whether the subject user follows the locale. The locale id fills the first %d and the
     * subject the second.
     */
    public String getLocaleFollow(WebServiceHelperCallback inCallback, int inLocaleId, int inSubjectId, boolean inDebug) {
        String lFullUrl = getFullUrl(String.format(FS_API_LOCALES_ID_FOLLOW + "?subject_user_id=%d", inLocaleId, inSubjectId));
        return apiGetStatusHelper(inCallback, lFullUrl, FSObjectClass.FSObject_Waterbody, inDebug);
    }

    public String setLocaleFollow(WebServiceHelperCallback inCallback, int inLocaleId, boolean inNewStatus, boolean inDebug) {
        String lFullUrl = getFullUrl(String.format(FS_API_LOCALES_ID_FOLLOW, inLocaleId));
        return apiSetStatusHelper(inCallback, lFullUrl, FSObjectClass.FSObject_Waterbody, inNewStatus, inDebug);
    }

    /**
     * Fetches the region list with a plain GET; no query string is appended to the path.
     */
    public String getRegions(WebServiceHelperCallback inCallback, int inPage, int inPerPage, boolean inCacheMode, boolean inDebug) {
        String lRequestGuid = null;

        lRequestGuid = apiCallHelper(inCallback, getFullUrl(FS_API_REGIONS), "",
                "GET", FSObjectClass.FSObject_RegionArray, inCacheMode, inDebug);

        return lRequestGuid;
    }

    /**
     * Lists the locales of a region, returned as waterbody objects, with a plain GET.
     */
    public String getRegionLocales(WebServiceHelperCallback inCallback, int inRegionId,
                                   int inPage, int inPerPage, boolean inCacheMode, boolean inDebug) {
        return apiCallHelper(inCallback, getFullUrl(String.format(FS_API_REGIONS_ID_LOCALES, inRegionId)), "", "GET",
                FSObjectClass.FSObject_WaterbodyArray, inCacheMode, inDebug);
    }

    /**
     * Searches a map area given by its north-east and south-west corners. It returns either blerts
     * or locales, as chosen by returnBlerts, filtered by type, time range and id lists, and the
     * response type matches that choice.
     */
    public String getMapsBlertsAndLocalesForBoundingBox(WebServiceHelperCallback inCallback,
                                                        double neLatitude, double neLongitude,
                                                        double swLatitude, double swLongitude,
                                                        boolean returnBlerts,
                                                        String blertType,
                                                        Date sinceDate, Date untilDate,
                                                        String[] specieIds, String[] localeIds, String[] userIds,
                                                        int page, int perPage,
                                                        boolean inCacheMode, boolean inDebug) {
        Bundle lParams = new Bundle();

        // Each corner is sent as a single "lat,lon" value with six decimals and a dot decimal
        // mark. Example: 45.5, -122.25 gives "45.500000,-122.250000".
        lParams.putString("ne", String.format(Locale.US, "%f,%f", neLatitude, neLongitude));
        lParams.putString("sw", String.format(Locale.US, "%f,%f", swLatitude, swLongitude));
        // This same flag also picks the response type passed to the paging helper below, so the
        // parser matches the kind of results asked for.
        lParams.putString("results", (returnBlerts ? "blerts" : "locales"));
        // Put into the bundle even when blertType is null, unlike the other optional filters.
        lParams.putString("blert_filter", blertType);

        // Both ends of the time range are optional and are sent as epoch values in string form.
        if (sinceDate != null) {
            lParams.putString("since", String.valueOf(FSUtil.epochTimeFromDate(sinceDate)));
        }

        if (untilDate != null) {
            lParams.putString("until", String.valueOf(FSUtil.epochTimeFromDate(untilDate)));
        }

        if (specieIds != null) {
            lParams.putString("specie_ids", FSUtil.join(specieIds, ","));
        }
        if (localeIds != null) {
            lParams.putString("locale_ids", FSUtil.join(localeIds, ","));
        }
        if (userIds != null) {
            lParams.putString("user_ids", FSUtil.join(userIds, ","));
        }

        // The search is paged like the other list calls, so page and per_page are added to the
        // query.
        return apiGetPagingHelper(inCallback, getFullUrl(FS_API_MAPS_SEARCH), lParams, (returnBlerts ? FSObjectClass.FSObject_BlertArray : FSObjectClass.FSObject_WaterbodyArray),
                                    page, perPage, inCacheMode, inDebug);
    }

    /**
     * Lists store products through a hand-built query string. The filter and the comma-joined
     * abilities are included when not null, and sport is always included.
     */
    public String getPlayStoreProducts(WebServiceHelperCallback inCallback, String productFilter,
                                       String[] abilities, boolean inCacheMode, boolean inDebug) {

        Bundle lParams = new Bundle();

        if (productFilter != null) {
            lParams.putString("filter", productFilter);
        }

        if (abilities != null) {
            lParams.putString("abilities", FSUtil.join(abilities, ","));
        }

        // Built through the bundle encoder, so this hand-appended query is encoded and carries
        // sport, unlike the other hand-built queries.
        String paramString = formParameterStringFromBundle(lParams);
        // The response type is passed as a plain number rather than an FSObjectClass constant.
        // onReceiveResult hands it to the callbacks as it comes back.
        return apiCallHelper(inCallback, getFullUrl(FS_API_PURCHASES_PLAY_STORE_PRODUCTS + "?" + paramString), "", "GET", 20, inCacheMode, inDebug);
    }

    /**
     * Sends a completed store purchase to the server with the app's package name, product id,
     * purchase token and purchase date as a URL-encoded POST.
     */
    public String createPlayStoreReceipt(WebServiceHelperCallback inCallback, String productId, String token,
                                         Date purchaseDate, boolean inCacheMode, boolean inDebug) {
        Bundle lParams = new Bundle();

        // The package name comes from the running context, so it is always this app's own package.
        lParams.putString("package_name", mMainContext.getPackageName());
        lParams.putString("product_id", productId);
        lParams.putString("token", token);
        lParams.putString("purchase_date", FSUtil.stringFromDate(purchaseDate));

        String lPostBody = formParameterStringFromBundle(lParams);
        return apiCallHelper(inCallback, getFullUrl(FS_API_PURCHASES_PLAY_STORE_RECEIPTS), lPostBody,
                "POST", 21, inCacheMode, inDebug);
    }

    /**
     * Lists the user's conversations page by page, with no extra filters.
     */
    public String getConversations(WebServiceHelperCallback inCallback,
                                    int inPage, int inPerPage, boolean inCacheMode, boolean inDebug) {
        return apiGetPagingHelper(inCallback, getFullUrl(FS_API_CONVERSATIONS), null, FSObjectClass.FSObject_ConversationArray,
                                    inPage, inPerPage, inCacheMode, inDebug);
    }

    public String getConversation(WebServiceHelperCallback inCallback, int inConversationId, boolean inCacheMode, boolean inDebug) {
        String lRequestGuid = null;

        lRequestGuid = apiCallHelper(inCallback, getFullUrl(String.format(FS_API_CONVERSATIONS_ID, inConversationId)), "",
                "GET", FSObjectClass.FSObject_Conversation, inCacheMode, inDebug);

        return lRequestGuid;
    }

    /**
     * Finds a conversation with the given users. The ids are joined with commas and appended to
     * the query as they are, so they are not encoded and no sport field is added.
     */
    public String getConversationLookup(WebServiceHelperCallback inCallback, String[] inUserIds, boolean inCacheMode, boolean inDebug) {
        String lRequestGuid = null;

        // Example: ids {"4","11"} produce "/conversations/lookup?subject_user_ids=4,11".
        lRequestGuid = apiCallHelper(inCallback, getFullUrl(FS_API_CONVERSATIONS_LOOKUP + "?subject_user_ids=" + FSUtil.join(inUserIds, ",")), "",
                "GET", FSObjectClass.FSObject_Conversation, inCacheMode, inDebug);

        return lRequestGuid;
    }

    public String getConversationMessages(WebServiceHelperCallback inCallback, int inConversationId,
                                    int inPage, int inPerPage, boolean inCacheMode, boolean inDebug) {
        return apiGetPagingHelper(inCallback, getFullUrl(String.format(FS_API_CONVERSATIONS_ID_MESSAGES, inConversationId)), null, FSObjectClass.FSObject_PrivateMessageArray,
                                    inPage, inPerPage, inCacheMode, inDebug);
    }

    /**
     * Posts a private message into a conversation. Its text is URL-encoded into the body field
     * "body".
     */
    public String createConversationMessage(WebServiceHelperCallback inCallback, int inConversationId, String inMessage, boolean inDebug) {
        Bundle lParams = new Bundle();

        lParams.putString("body", inMessage);

        // combine the params
        String lPostBody = formParameterStringFromBundle(lParams);

        return apiCallHelper(inCallback, getFullUrl(String.format(FS_API_CONVERSATIONS_ID_MESSAGES, inConversationId)), lPostBody,
                "POST", FSObjectClass.FSObject_PrivateMessage, false, inDebug);
    }

    /**
     * Always passes true, so this always sends a POST to the flag path. No unflag request can be
     * made from here.
     */
    public String flagConversationMessage(WebServiceHelperCallback inCallback, int inConversationId, int inMessageId, boolean inDebug) {
        String lFullUrl = getFullUrl(String.format(FS_API_CONVERSATIONS_ID_MESSAGES_ID_FLAG, inConversationId, inMessageId));
        return apiSetStatusHelper(inCallback, lFullUrl, FSObjectClass.FSObject_PrivateMessage, true, inDebug);
    }

    /**
     * Deletes one message by conversation id and message id with a bodyless DELETE.
     */
    public String deleteConversationMessage(WebServiceHelperCallback inCallback, int inConversationId, int inMessageId, boolean inDebug) {
        String lRequestGuid = null;

        lRequestGuid = apiCallHelper(inCallback, getFullUrl(String.format(FS_API_CONVERSATIONS_ID_MESSAGES_ID, inConversationId, inMessageId)), "",
                "DELETE", FSObjectClass.FSObject_Response, false, inDebug);

        return lRequestGuid;
    }
}
