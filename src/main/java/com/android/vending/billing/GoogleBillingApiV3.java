/*
 * Keeps one Context and one connection to the Play Store billing service, and turns each billing
 * request into an explicit start of GoogleBillingV3IntentService. Each request method packs its
 * arguments into a Bundle and sends it with an operation code and the caller's ResultReceiver; the
 * intent service does the remote call and reports back through that receiver. The intent service
 * reads the connection through the static instance, so the caller must call setInstance, then
 * bindService, and wait for onServiceConnected before sending requests. A request sent before that
 * is answered with API_STATUS_SERVICE_NULL.
 */
package com.android.vending.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;

import java.util.ArrayList;

/**
 * A Singleton/Controller to access some of the methods in Googles's IInAppBillingService
 */
public class GoogleBillingApiV3 {

    /**
     * Shared instance read by the intent service; it stays null until setInstance is called, and
     * the intent service dereferences getInstance() without a null check, so it must be set before
     * any request is started.
     */
    private static GoogleBillingApiV3 mInstance = null;
    private Context mContext = null;
    /**
     * Set when the connection arrives and cleared on disconnect; it is still null between
     * bindService and onServiceConnected, because binding is asynchronous.
     */
    private IInAppBillingService mService = null;
    ServiceConnection mServiceConn = null;
    /**
     * Records that a bind was requested, not that the connection is up; it stops bindService from
     * binding a second time.
     */
    private boolean mIsServiceBinded = false;

    /**
     * Constructor.
     * @param context Context used to bind to the billing service and to start the IntentService
     */
    public GoogleBillingApiV3(Context context) {
        this.mContext = context;
        mIsServiceBinded = false;

        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // asInterface wraps the raw binder in the AIDL proxy whose methods the intent
                // service calls remotely.
                mService = IInAppBillingService.Stub.asInterface(service);
            }
        };
    }

    public static GoogleBillingApiV3 getInstance() {
        return mInstance;
    }

    public static void setInstance(GoogleBillingApiV3 controller) {
        GoogleBillingApiV3.mInstance = controller;
    }

    public void bindService() {
        if (mIsServiceBinded == false) {
            // The action and setPackage together make the bind intent explicit, aimed at the Play
            // Store billing service.
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            mContext.bindService(serviceIntent, mServiceConn,
                            Context.BIND_AUTO_CREATE);

            // Set as soon as the bind is requested, before onServiceConnected runs.
            mIsServiceBinded = true;
        }
    }

    public void unbindService() {
        // Unbinds only when a bind was requested and the connection is live; the flag is cleared
        // either way, so a later bindService binds again.
        if (mIsServiceBinded == true && mService != null)
            mContext.unbindService(mServiceConn);

        mIsServiceBinded = false;
    }

    public IInAppBillingService getService() {
        return mService;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * The subscription flag picks the type string: true sends "subs", false sends "inapp"; the
     * receiver later gets the parsed SKU details under API_RESPONSE.
     */
    public void querySkuDetails(ResultReceiver receiver, ArrayList<String> skuList, boolean subscription) {
        Bundle args = new Bundle();
        args.putStringArrayList(GoogleBillingV3IntentService.API_DATA_SKU_LIST, skuList);
        args.putString(GoogleBillingV3IntentService.API_DATA_TYPE,
                subscription ? GoogleBillingV3IntentService.GOOGLE_API_SUBSCRIPTION_TYPE :
                        GoogleBillingV3IntentService.GOOGLE_API_IAP_TYPE);

        Intent i = new Intent(mContext, GoogleBillingV3IntentService.class);
        i.putExtra(GoogleBillingV3IntentService.API_TYPE, GoogleBillingV3IntentService.API_TYPE_QUERY_SKU_DETAILS);
        i.putExtra(GoogleBillingV3IntentService.API_DATA, args);
        i.putExtra(GoogleBillingV3IntentService.API_RECEIVER, receiver);
        mContext.startService(i);
    }

    /**
     * The developer payload goes unchanged to getBuyIntent; on success the receiver gets the
     * billing BUY_INTENT under API_RESPONSE, which the caller still has to launch.
     */
    public void purchaseItem(ResultReceiver receiver, String sku, boolean subscription, String developerPayload) {
        Bundle args = new Bundle();
        args.putString(GoogleBillingV3IntentService.API_DATA_SKU, sku);
        args.putString(GoogleBillingV3IntentService.API_DATA_TYPE,
                       subscription ? GoogleBillingV3IntentService.GOOGLE_API_SUBSCRIPTION_TYPE :
                        GoogleBillingV3IntentService.GOOGLE_API_IAP_TYPE);
        args.putString(GoogleBillingV3IntentService.API_DATA_DEVELOPER_PAYLOAD, developerPayload);

        Intent i = new Intent(mContext, GoogleBillingV3IntentService.class);
        i.putExtra(GoogleBillingV3IntentService.API_TYPE, GoogleBillingV3IntentService.API_TYPE_PURCHASE_SKU);
        i.putExtra(GoogleBillingV3IntentService.API_DATA, args);
        i.putExtra(GoogleBillingV3IntentService.API_RECEIVER, receiver);
        mContext.startService(i);
    }

    /**
     * No SKU list is sent; the intent service fetches every owned item of the chosen type,
     * following continuation tokens.
     */
    public void queryPurchasedItems(ResultReceiver receiver, boolean subscription) {
        Bundle args = new Bundle();
        args.putString(GoogleBillingV3IntentService.API_DATA_TYPE,
                subscription ? GoogleBillingV3IntentService.GOOGLE_API_SUBSCRIPTION_TYPE :
                        GoogleBillingV3IntentService.GOOGLE_API_IAP_TYPE);

        Intent i = new Intent(mContext, GoogleBillingV3IntentService.class);
        i.putExtra(GoogleBillingV3IntentService.API_TYPE, GoogleBillingV3IntentService.API_TYPE_QUERY_PURCHASES);
        i.putExtra(GoogleBillingV3IntentService.API_DATA, args);
        i.putExtra(GoogleBillingV3IntentService.API_RECEIVER, receiver);
        mContext.startService(i);
    }

    /**
     * The token is the purchase token of an owned item; the receiver's status is 0 on success,
     * otherwise a nonzero code.
     */
    public void consumeItem(ResultReceiver receiver, String token) {
        Bundle args = new Bundle();
        args.putString(GoogleBillingV3IntentService.API_DATA_TOKEN, token);

        Intent i = new Intent(mContext, GoogleBillingV3IntentService.class);
        i.putExtra(GoogleBillingV3IntentService.API_TYPE, GoogleBillingV3IntentService.API_TYPE_CONSUME_PRODUCT);
        i.putExtra(GoogleBillingV3IntentService.API_DATA, args);
        i.putExtra(GoogleBillingV3IntentService.API_RECEIVER, receiver);
        mContext.startService(i);

    }

}
