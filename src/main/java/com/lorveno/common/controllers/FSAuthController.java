/*
 * Keeps the signed-in user's email, password, token and user object, saving them to a private
 * SharedPreferences file and restoring them in the constructor, where a stored login starts a
 * background re-login. Login, account creation, account update and gold-receipt requests go
 * through FSWebAPIServiceHelper with this object as the callback. dataReceived routes each reply
 * by matching its id against the pending gold request, and otherwise by the mAuthenticating and
 * mUpdating flags. A good login saves the credentials, notifies the delegate, sends a local
 * AUTH_EVENT broadcast and registers the device for Google Cloud Messaging. Shared access goes
 * through a static instance set with setInstance.
 */
package com.lorveno.common.controllers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lorveno.common.R;
import com.lorveno.common.activities.FSAuthActivity;
import com.lorveno.common.activities.FSGoldActivity;
import com.lorveno.common.objects.FSObject_PlayStoreReceipt;
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_Error;
import com.lorveno.common.objects.FSResponse_Metadata;
import com.lorveno.common.objects.FSResponse_PlayStoreReceipt;
import com.lorveno.common.objects.FSResponse_User;
import com.lorveno.common.web.FPSWebAPIIntentService;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;

/**
 * Stores and manages current auth credentials and objects
 */
public class FSAuthController implements FSWebAPIServiceHelper.WebServiceHelperCallback {
    public static final String PREFS_NAME = "FsPrefsFile";

    /**
     * Action of the local broadcast sent after each handled login or update reply and after a
     * successful logout; addListener registers receivers for exactly this action.
     */
    private static final String AUTH_EVENT="auth_event";

    // Google Cloud Messaging
    private static final String GCM_TAG = "GCM";
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "app_version";

    /**
     * getInstance returns null until setInstance has been called.
     */
    public static FSAuthController mInstance = null;

    private String mEmail = null;
    private String mPassword = null;
    private String mNewPassword = null;
    private String mToken = null;
    private Context mContext = null;
    private FSObject_User mUser = null;
    private int mUserId = 0;
    private boolean mIsHunting = false;
    private boolean mAuthenticating = false;
    private boolean mUpdating = false;
    /**
     * True from the constructor's stored-credential login until the first login reply is handled;
     * while set, isAuthenticated reports true without a token and success toasts are suppressed.
     */
    private boolean mIsBackgroundAuthenticating = false;

    /**
     * Request id returned by createPlayStoreReceipt; dataReceived compares every reply against it,
     * and both gold fields are cleared once that reply is handled.
     */
    private String mGoldFetchId;
    private String mGoldToken;

    private FSAuthControllerInterface mDelegate = null;
    private FSAuthControllerSubscribeGoldInterface mGoldSubscribeDelegate = null;
    public static interface FSAuthControllerInterface {
        public void FSAuthController_authenticationSuccessful(boolean success);
    }
    public static interface FSAuthControllerSubscribeGoldInterface {
        public void FSAuthController_goldSubscribeSuccessful(String token, boolean verified, boolean isError, String message);
    }

    public FSAuthController(Context context) {
        mAuthenticating = false;

        mContext = context;

        // Fixed for the life of the object, taken from the sport string resource.
        mIsHunting = mContext.getResources().getString(R.string.sport).equals("hunting");

        SharedPreferences settings = context.getSharedPreferences(FSAuthController.PREFS_NAME, Context.MODE_PRIVATE);

        boolean storedAuth = settings.getBoolean("hasStoredAuth", false);

        // hasStoredAuth is written only after a login reply that carried both a token and a user,
        // and logout removes it.
        if (storedAuth) {
            mEmail = settings.getString("email", "");
            mPassword = settings.getString("password", "");
            mUserId = settings.getInt("userId", 0);
            mToken = settings.getString("token", null);
            String serializedUser = settings.getString("user", null);

            // Restoring the cached user lets getUser work before the re-login reply arrives; if
            // parsing throws, mUser stays null.
            if (serializedUser != null) {
                JsonReader reader = new JsonReader(new StringReader(serializedUser));
                try {
                    mUser = new FSObject_User(reader);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Set before authenticate so the reply path knows this login was not started by a
            // user; the delegate passed is null, so only the broadcast reports the outcome.
            mIsBackgroundAuthenticating = true;

            authenticate(mEmail, mPassword, null);
        }
    }

    public static FSAuthController getInstance() {
        return mInstance;
    }

    public static void setInstance(FSAuthController controller) {
        FSAuthController.mInstance = controller;
    }

    private SharedPreferences getPrefs() {
        return mContext.getSharedPreferences(FSAuthController.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Opens FSAuthActivity only when there is neither a token nor a background login; during a
     * background login it returns true so callers can proceed before the reply arrives.
     */
    public boolean promptIfNotAuthenticated(Activity activity) {
        boolean authenticated = isAuthenticated();

        if (!authenticated && !mIsBackgroundAuthenticating) {
            Intent i = new Intent(activity, FSAuthActivity.class);
            activity.startActivity(i);
            activity.overridePendingTransition(R.anim.anim_enter_below, R.anim.anim_none);
        }

        return (authenticated || mIsBackgroundAuthenticating);
    }

    /**
     * Reads mUser as soon as promptIfNotAuthenticated returns true; a non-gold user is sent to the
     * gold upgrade screen, and the result is the current gold flag.
     */
    public boolean promptIfNotGoldMember(Activity activity) {
        boolean isAuthenticated = promptIfNotAuthenticated(activity);

        if (!isAuthenticated) {
            return false;
        }

        if (!mUser.isGold()) {
            Intent i = FSGoldActivity.createGoldUpgradeIntent(new Intent(activity, FSGoldActivity.class), mUser);
            activity.startActivity(i);
            activity.overridePendingTransition(R.anim.anim_enter_below, R.anim.anim_none);
        }

        return mUser.isGold();
    }

    /**
     * The Handler binds to the calling thread's Looper, and a zero delay runs the login on a later
     * pass of that loop rather than inline.
     */
    public void authenticateWithStoredCredentials() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                authenticateWithStoredCredentialsBackground();
            }
        }, 0);
    }

    private void authenticateWithStoredCredentialsBackground() {
        // Clearing the delegate means the reply notifies no caller, only broadcast listeners.
        mDelegate = null;

        FSWebAPIServiceHelper.getInstance().authLogin(this, mEmail, mPassword, true);

        mAuthenticating = true;
    }

    /**
     * Credentials are kept before the reply arrives so dataReceived can save them on success;
     * mAuthenticating makes the reply show the login toast.
     */
    public void authenticate(String email, String password, FSAuthControllerInterface delegate) {
        mEmail = email;
        mPassword = password;
        mDelegate = delegate;

        FSWebAPIServiceHelper.getInstance().authLogin(this, email, password, true);

        mAuthenticating = true;
    }

    public void createAccount(String email, String username, String password, String password_confirm, byte[] photoData, int regionId, int emailPrefs, FSAuthControllerInterface delegate) {
        mEmail = email;
        mPassword = password;
        mDelegate = delegate;

        FSWebAPIServiceHelper.getInstance().createUser(this, email, username, password, password_confirm, regionId, emailPrefs, photoData, true);

        mAuthenticating = true;
    }

    public void updateAccount(String email, String userName, String currPassword, String newPassword, String newPasswordConfirm, String fullName, String about, String bioUrl, byte[] photoData, int regionId, FSAuthControllerInterface delegate) {
        // A null or empty new password leaves the saved password alone; a non-empty one replaces
        // mPassword only once the update reply succeeds.
        if ((newPassword != null) && (newPassword.length() > 0)) {
            mNewPassword = newPassword;
        } else {
            mNewPassword = null;
        }

        mDelegate = delegate;

        // Reads mUser for the id, so a user must already be loaded.
        FSWebAPIServiceHelper.getInstance().updateUser(this, mUser.getId(), email, userName, currPassword, newPassword, newPasswordConfirm, fullName, about, bioUrl, regionId, photoData, true);

        mUpdating = true;
    }

    /**
     * Local state and saved credentials are cleared only when the server answers HTTP_SUCCESS; on
     * any other result nothing changes. The "user" preference and the GCM registration id are not
     * removed.
     */
    public void logout() {
        FSWebAPIServiceHelper.getInstance().authLogout(new FSWebAPIServiceHelper.WebServiceHelperCallback() {
            @Override
            public void dataReceived(String id, int resultCode, int responseType, FSResponse response) {
                if (resultCode == FPSWebAPIIntentService.HTTP_SUCCESS) {
                    mAuthenticating = false;
                    mEmail = null;
                    mPassword = null;
                    mToken = null;
                    mUser = null;
                    // Logged-out id is -1, while a fresh object with no stored login starts at 0.
                    mUserId = -1;

                    SharedPreferences settings = mContext.getSharedPreferences(FSAuthController.PREFS_NAME, Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = settings.edit();

                    editor.remove("hasStoredAuth");
                    editor.remove("email");
                    editor.remove("password");
                    editor.remove("userId");
                    editor.remove("token");

                    editor.commit();

                    Intent intent = new Intent(FSAuthController.AUTH_EVENT);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                    Toast toast = Toast.makeText(mContext, mContext.getResources().getString(R.string.logout_successful), Toast.LENGTH_SHORT);

                    toast.show();
                }
            }
        });
    }

    /**
     * Only one gold request is tracked: a new call overwrites the id and token, so a reply to an
     * earlier request no longer matches and is treated like any other reply.
     */
    public void subscribeGold(String productId, String token, Date purchaseDate, FSAuthControllerSubscribeGoldInterface delegate) {
        mGoldSubscribeDelegate = delegate;

        mGoldFetchId = FSWebAPIServiceHelper.getInstance().createPlayStoreReceipt(this, productId, token, purchaseDate, false, true);

        mGoldToken = token;
    }

    public void addListener(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, new IntentFilter(AUTH_EVENT));
    }

    public void removeListener(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
    }

    public String getToken() {
        return mToken;
    }

    public FSObject_User getUser() {
        return mUser;
    }

    public int getUserId() {
        return mUserId;
    }

    public String getEmail() {
        return mEmail;
    }

    public boolean isAuthenticated() {
        // True during a background login even when mToken is still null.
        return (mToken != null) || mIsBackgroundAuthenticating;
    }

    public boolean isModerator() {
        // This and the next two methods read mUser once isAuthenticated is true.
        return (isAuthenticated() && mUser.isAdmin());
    }

    public boolean isGold() {
        return (isAuthenticated() && mUser.isGold());
    }

    public boolean isMe(int userId) {
        return (isAuthenticated() && (mUser.getId() == userId));
    }

    public boolean isHunting() {
        return mIsHunting;
    }

    @Override
    public void dataReceived(String id, int resultCode, int responseType, FSResponse response) {
        // Gold replies are matched first by request id; any other reply counts as a login or
        // update result only while one of the two flags is set, and is ignored otherwise.
        if (id.equals(mGoldFetchId)) {
            if (resultCode == 200) {
                FSResponse_PlayStoreReceipt responseReceipt = (FSResponse_PlayStoreReceipt)response;

                FSObject_PlayStoreReceipt receipt = responseReceipt.getPlayStoreReceipt();
                FSResponse_Metadata metadata = response.getMetadata();
                FSResponse_Error error = response.getError();
                boolean purchaseVerified = false;

                if (metadata != null) {
                    // The metadata status flag decides whether the local user is marked gold,
                    // while the receipt's own verified flag decides what the delegate is told.
                    purchaseVerified = metadata.getStatusFlag();
                }

                String message = "Gold Membership Activated";
                boolean receiptVerified = false;

                // Example: verified receipt, no error, status flag false gives the delegate
                // verified=true with the activation message, yet mUser stays non-gold.
                if ((receipt != null) && receipt.getVerified() && (error == null)) {
                    receiptVerified = true;

                    if (mUser != null && purchaseVerified) {
                        mUser.setGold();
                    }
                } else if (error != null) {
                    message = error.getDescription();
                } else {
                    message = "An unknown error occurred while validating the receipt";
                }

                if (mGoldSubscribeDelegate != null) {
                    mGoldSubscribeDelegate.FSAuthController_goldSubscribeSuccessful(mGoldToken, receiptVerified, false, message);
                }
            } else {
                // A non-200 reply is reported as an error with verified=false, using the token
                // saved when the request was made.
                if (mGoldSubscribeDelegate != null) {
                    mGoldSubscribeDelegate.FSAuthController_goldSubscribeSuccessful(mGoldToken, false, true, "There was an error contacting the server");
                }
            }

            mGoldFetchId = null;
            mGoldToken = null;
        } else if (mAuthenticating || mUpdating) {
            // The cast assumes every non-gold reply arriving here is a user response.
            FSResponse_User authResponse = (FSResponse_User) response;
            CharSequence toastText = "";

            if (mAuthenticating) {
                toastText = mContext.getResources().getString(R.string.login_successful);
            }

            // If both flags were set, the update text wins because it is assigned last.
            if (mUpdating) {
                toastText = mContext.getResources().getString(R.string.account_update_successful);
            }

            // Both flags are cleared before any branch runs, so later replies to this callback are
            // not taken as another login or update result.
            mAuthenticating = false;

            mUpdating = false;

            if (resultCode == FPSWebAPIIntentService.HTTP_SUCCESS) {
                mToken = authResponse.getMetadata().getAuthToken();
                mUser = authResponse.getUser();

                // HTTP success alone is not enough: an empty or null token, or a missing user, is
                // handled as a failed login.
                if ((mToken != null && mToken.length() > 0) && mUser != null) {
                    int duration = Toast.LENGTH_SHORT;

                    //Toasts should not be thrown if this is the background re auth...
                    if (!mIsBackgroundAuthenticating) {
                        Toast toast = Toast.makeText(mContext, toastText, duration);
                        toast.show();
                    }

                    mUserId = mUser.getId();

                    // Promotes the pending new password so the saved credentials match the account
                    // after an update.
                    if (mNewPassword != null) {
                        mPassword = mNewPassword;
                        mNewPassword = null;
                    }

                    // Preferences are written only when a password is known.
                    if (mPassword != null) {
                        SharedPreferences.Editor editor = getPrefs().edit();

                        editor.putBoolean("hasStoredAuth", true);
                        editor.putString("email", mEmail);
                        editor.putString("password", mPassword);
                        editor.putString("token", mToken);
                        editor.putInt("userId", mUser.getId());

                        StringWriter stringWriter = new StringWriter();
                        JsonWriter writer = new JsonWriter(stringWriter);
                        try {
                            mUser.writeMessage(writer);
                            String userString = stringWriter.toString();
                            editor.putString("user", userString);
                        } catch (IOException e) {
                            // On serialization failure a null user is stored, and the constructor
                            // then skips restoring the user.
                            editor.putString("user", null);

                            e.printStackTrace();
                        }

                        editor.commit();
                    }

                    if (mDelegate != null) {
                        mDelegate.FSAuthController_authenticationSuccessful(true);
                    }

                    // Check device for Play Services APK.
                    if (checkPlayServices()) {
                        // A saved registration id is reused only while its stored app version
                        // matches the running one; otherwise a fresh registration runs in the
                        // background.
                        String regid = getRegistrationId(mContext);

                        if (regid.isEmpty()) {
                            GCMBackgroundRegister task = new GCMBackgroundRegister();
                            task.execute();
                        } else {
                            FSWebAPIServiceHelper.getInstance().authSetDeviceToken(null, regid);
                        }
                    } else {
                        Log.i(GCM_TAG, "No valid Google Play Services APK found.");
                    }
                } else {
                    // After a rejected login the toast shows the server's title and description
                    // when both exist, then logout() is called, which clears saved credentials
                    // only if the server accepts it.
                    mToken = null;

                    CharSequence text = mContext.getResources().getString(R.string.login_error);

                    FSResponse_Error error = response.getError();
                    if (error != null && error.getTitle() != null && error.getDescription() != null) {
                        text = error.getTitle() + ": " + error.getDescription();
                    }
                    int duration = Toast.LENGTH_LONG;

                    Toast.makeText(mContext, text, duration).show();

                    if (mDelegate != null) {
                        mDelegate.FSAuthController_authenticationSuccessful(false);
                    }

                    logout();
                }

                Intent intent = new Intent(AUTH_EVENT);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            } else {
                if (mDelegate != null) {
                    mDelegate.FSAuthController_authenticationSuccessful(false);
                }

                Intent intent = new Intent(AUTH_EVENT);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }

            // Reset after every handled login or update reply, so the next one shows toasts and
            // starts with no delegate or pending password.
            mIsBackgroundAuthenticating = false;
            mNewPassword = null;
            mDelegate = null;
        }
    }

    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
        return resultCode == ConnectionResult.SUCCESS;
    }

    /**
     * Returns "" when no id is saved or when the saved app version differs from the current one;
     * the context argument is used only for the version lookup.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getPrefs();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(GCM_TAG, "Registration not found.");
            return "";
        }

        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(GCM_TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Registers with GCM off the main thread, then saves the id and sends it to the server in
     * onPostExecute on the main thread.
     */
    private class GCMBackgroundRegister extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            String regId = "";
            int retry = 0;
            // Retries up to ten times, sleeping one second each time, but only when the exception
            // message is SERVICE_NOT_AVAILABLE; success or any other exception leaves the loop.
            // Example: three such failures then a success wait about three seconds and return the
            // id; ten failures return "".
            while(regId.isEmpty() && retry < 10) {
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
                    regId = gcm.register(mContext.getResources().getString(R.string.google_project_id));
                } catch(Exception exc) {
                    exc.printStackTrace();
                    String error = exc.getMessage();
                    if(GoogleCloudMessaging.ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
                        // Wait a second before retrying
                        try {
                            Thread.sleep(1 * 1000);
                        } catch (Exception ignore) {
                        }
                        retry++;
                        continue;
                    }
                }
                break;
            }
            return regId;
        }

        @Override
        protected void onPostExecute(String result) {
            SharedPreferences settings = mContext.getSharedPreferences(FSAuthController.PREFS_NAME, Context.MODE_PRIVATE);
            // The result is saved even when empty, and getRegistrationId treats an empty saved id
            // as none.
            settings.edit().putString(PROPERTY_REG_ID, result).apply();
            FSWebAPIServiceHelper.getInstance().authSetDeviceToken(null, result);

        }
    }

    /**
     * Returns Integer.MIN_VALUE if the package cannot be found, the same value getRegistrationId
     * uses as the default for a missing saved version.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            return Integer.MIN_VALUE;
        }
    }
}
