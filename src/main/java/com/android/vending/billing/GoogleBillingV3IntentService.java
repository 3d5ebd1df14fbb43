/*
 * Runs billing requests on the IntentService worker thread so that the remote calls don't run on
 * the caller's thread. Each intent carries an operation code, an argument Bundle and an optional
 * ResultReceiver. onHandleIntent takes the live billing service and package name from the shared
 * GoogleBillingApiV3 instance and branches on the operation code. It calls the matching remote
 * method, checks RESPONSE_CODE and parses any JSON strings into objects. It puts the result on the
 * same intent under API_RESPONSE and sends a status code with the intent's extras to the receiver.
 */
package com.android.vending.billing;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.util.JsonReader;

import com.android.vending.billing.objects.GoogleBillingApiV3OwnedItem;
import com.android.vending.billing.objects.GoogleBillingApiV3SkuDetail;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * This IntentService handles async calls to v3 of the Google In-App Billing API, so that the calls
 * don't block GUI components (e.g. Activities).<br>
 */
public class GoogleBillingV3IntentService extends IntentService {

    /**
     * Version number passed as the first argument of every billing call.
     */
    private static final int GOOGLE_API_VERSION = 3;

    /**
     * Values passed as the "type" argument of the billing calls.
     */
    public static final String GOOGLE_API_SUBSCRIPTION_TYPE = "subs";
    public static final String GOOGLE_API_IAP_TYPE = "inapp";

    /**
     * Extra keys of the request intent; API_RESPONSE is added to that same intent, so its result
     * travels in the extras sent to the receiver.
     */
    public static final String API_DATA = "api_data";
    public static final String API_TYPE = "api_type";
    public static final String API_RECEIVER = "api_receiver";
    public static final String API_RESPONSE = "api_response";

    /**
     * Sent as the resultCode of ResultReceiver.send; the consume branch may also forward the
     * billing service's own nonzero code.
     */
    public static int API_STATUS_SUCCESS = 0;
    public static int API_STATUS_ERROR = 1;
    public static int API_STATUS_SERVICE_NULL = 2;
    public static int API_STATUS_ARGS_NULL = 3;
    public static int API_STATUS_PARSE_ERROR = 4;

    /**
     * Operation codes that select a branch in onHandleIntent.
     */
    public static int API_TYPE_QUERY_SKU_DETAILS = 0;
    public static int API_TYPE_PURCHASE_SKU = 1;
    public static int API_TYPE_QUERY_PURCHASES = 2;
    public static int API_TYPE_CONSUME_PRODUCT = 3;

    public static final String API_DATA_SKU_LIST = "api_data_sku_list";
    public static final String API_DATA_TYPE = "api_data_type";
    public static final String API_DATA_SKU = "api_data_sku";
    public static final String API_DATA_DEVELOPER_PAYLOAD = "api_data_developer_payload";

    public static final String API_DATA_TOKEN = "api_data_token";

    public GoogleBillingV3IntentService() {
        super("GoogleBillingV3IntentService");
    }

    /**
     * This method contains most of the plumbing code: the calls on the IInAppBillingService, parsing of the
     * responses and error handling. The result is reported through the ResultReceiver passed in the intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        Bundle args = intent.getExtras();
        Bundle apiData = args.getBundle(API_DATA);
        // The receiver is optional; every send below is guarded by a null check.
        ResultReceiver receiver = args.getParcelable(API_RECEIVER);

        // Bundle.getInt returns 0 for a missing key, and 0 is API_TYPE_QUERY_SKU_DETAILS.
        int apiType = args.getInt(API_TYPE);
        int apiStatus = API_STATUS_SUCCESS;

        // Requires setInstance to have been called; the service is null until the bind completes.
        IInAppBillingService iapService = GoogleBillingApiV3.getInstance().getService();
        Context iapContext = GoogleBillingApiV3.getInstance().getContext();

        // With no live connection, no remote call is made and only the status is reported.
        if (iapService == null) {
            apiStatus = API_STATUS_SERVICE_NULL;
        } else {

            if (apiType == API_TYPE_QUERY_SKU_DETAILS) {

                ArrayList<String> skuList = apiData.getStringArrayList(API_DATA_SKU_LIST);
                Bundle apiCallBundle = new Bundle();
                String type = apiData.getString(API_DATA_TYPE);

                // "ITEM_ID_LIST" is the Bundle key that getSkuDetails reads the SKUs from.
                apiCallBundle.putStringArrayList("ITEM_ID_LIST", skuList);

                Bundle skuDetails = null;
                try {
                    skuDetails = iapService.getSkuDetails(GOOGLE_API_VERSION, iapContext.getPackageName(), type, apiCallBundle);
                } catch (RemoteException e) {
                    apiStatus = API_STATUS_ERROR;
                    e.printStackTrace();
                }

                // Skipped when the remote call threw, because apiStatus is then no longer success.
                if (skuDetails != null && apiStatus == API_STATUS_SUCCESS) {

                    int response = skuDetails.getInt("RESPONSE_CODE");

                    // A RESPONSE_CODE of 0 means the billing call succeeded; any other code
                    // becomes API_STATUS_ERROR.
                    if (response == 0) {

                        ArrayList<String> responseList
                                = skuDetails.getStringArrayList("DETAILS_LIST");

                        // a variation on how to parse JSON. we use a simple mapper which populates a POJO
                        ArrayList<GoogleBillingApiV3SkuDetail> products =
                                new ArrayList<GoogleBillingApiV3SkuDetail>();

                        // Each entry is one JSON object string, parsed into its own detail object.
                        for (String thisResponse : responseList) {

                            try {

                                JsonReader objectData = new JsonReader(new StringReader(thisResponse));
                                GoogleBillingApiV3SkuDetail skuDetail = new GoogleBillingApiV3SkuDetail(objectData);
                                products.add(skuDetail);

                            } catch (IOException e) {
                                e.printStackTrace();

                                apiStatus = API_STATUS_PARSE_ERROR;

                                // One bad entry ends the request: the receiver gets
                                // API_STATUS_PARSE_ERROR with no API_RESPONSE, and the items
                                // already parsed are dropped.
                                if (receiver != null)
                                    receiver.send(apiStatus, intent.getExtras());
                                return;
                            }
                        }

                        intent.putParcelableArrayListExtra(API_RESPONSE, products);

                    } else
                        apiStatus = API_STATUS_ERROR;

                }

            } else if (apiType == API_TYPE_PURCHASE_SKU) {

                String sku = apiData.getString(API_DATA_SKU);
                String type = apiData.getString(API_DATA_TYPE);
                String developerPayload = apiData.getString(API_DATA_DEVELOPER_PAYLOAD);

                Bundle buyIntentBundle = null;

                try {
                    buyIntentBundle = iapService
                            .getBuyIntent(GOOGLE_API_VERSION, iapContext.getPackageName(), sku, type, developerPayload);
                } catch (RemoteException e) {
                    apiStatus = API_STATUS_ERROR;
                    e.printStackTrace();
                }

                if (buyIntentBundle != null && apiStatus == API_STATUS_SUCCESS) {

                    int response = buyIntentBundle.getInt("RESPONSE_CODE");

                    // The cast selects the Parcelable overload of putExtra.
                    if (response == 0)
                        intent.putExtra(API_RESPONSE, (Parcelable) buyIntentBundle.getParcelable("BUY_INTENT"));
                    else
                        apiStatus = API_STATUS_ERROR;

                }

            } else if (apiType == API_TYPE_QUERY_PURCHASES) {

                Bundle ownedItems = null;
                String type = apiData.getString(API_DATA_TYPE);
                String continuationToken = null;

                // purchases may be spread over more than one Bundle, linked by a continuation token.
                ArrayList<GoogleBillingApiV3OwnedItem> ownedItemList = new ArrayList<GoogleBillingApiV3OwnedItem>();

                // Each pass fetches one page, starting with a null token; for example, a first
                // page that returns token T leads to a second call with T, and a page with no
                // token ends the loop.
                do {

                    try {
                        ownedItems = iapService
                                .getPurchases(GOOGLE_API_VERSION, iapContext.getPackageName(), type, continuationToken);
                    } catch (RemoteException e) {
                        apiStatus = API_STATUS_ERROR;
                        e.printStackTrace();
                    }

                    if (ownedItems != null && apiStatus == API_STATUS_SUCCESS) {

                        int response = ownedItems.getInt("RESPONSE_CODE");

                        if (response == 0) {

                            ArrayList<String> purchaseDataList =
                                    ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                            // Read before parsing, so it decides whether the loop makes another
                            // call.
                            continuationToken =
                                    ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                            for (int i = 0; i < purchaseDataList.size(); ++i) {
                                String purchaseData = purchaseDataList.get(i);

                                try {

                                    JsonReader objectData = new JsonReader(new StringReader(purchaseData));
                                    GoogleBillingApiV3OwnedItem ownedItem = new GoogleBillingApiV3OwnedItem(objectData);
                                    ownedItemList.add(ownedItem);

                                } catch (IOException e) {
                                    e.printStackTrace();

                                    apiStatus = API_STATUS_PARSE_ERROR;

                                    if (receiver != null)
                                        receiver.send(apiStatus, intent.getExtras());
                                    return;
                                }

                            }

                        } else
                            apiStatus = API_STATUS_ERROR;

                    }
                } while (continuationToken != null);

                // Attached whatever the status is; after an error the list can be empty or
                // partial.
                intent.putParcelableArrayListExtra(API_RESPONSE, ownedItemList);

            } else if (apiType == API_TYPE_CONSUME_PRODUCT) {

                int response = -1;
                String token = apiData.getString(API_DATA_TOKEN);

                try {
                    response = iapService.consumePurchase(
                            GOOGLE_API_VERSION, iapContext.getPackageName(), token);
                } catch (RemoteException e) {
                    apiStatus = API_STATUS_ERROR;
                    e.printStackTrace();
                }

                // Nonzero codes are forwarded unchanged, so they can overlap the API_STATUS_
                // values; for example, a billing code of 1 reads the same as API_STATUS_ERROR.
                if (response != 0)
                    apiStatus = response;

            }

        }

        // Single exit for every branch that did not return early; the extras include API_RESPONSE
        // if a branch added it.
        if (receiver != null)
            receiver.send(apiStatus, intent.getExtras());

    }
}
