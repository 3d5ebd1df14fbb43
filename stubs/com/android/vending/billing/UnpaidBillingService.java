/*
 * Stand-in for the Play Store's billing service behind IInAppBillingService, for runs without a
 * Play Store. It answers as for a user who has bought nothing and buys nothing: no purchases owned,
 * no buy intent (RESPONSE_CODE 1, user cancelled), nothing to consume (8, item not owned). SKU
 * details are given for exactly the SKUs asked, with no price. The host binds an instance where
 * GoogleBillingApiV3.bindService looks for the store (action
 * "com.android.vending.billing.InAppBillingService.BIND", package "com.android.vending").
 */
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class UnpaidBillingService extends IInAppBillingService.Stub {

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle ret = new Bundle();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null) {
            ret.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return ret;
        }

        ArrayList<String> details = new ArrayList<String>();
        try {
            for (String sku : skus) {
                details.add(new JSONObject()
                        .put("productId", sku)
                        .put("type", type)
                        .put("price", "")
                        .put("title", sku)
                        .put("description", "")
                        .toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }

        ret.putInt("RESPONSE_CODE", RESULT_OK);
        ret.putStringArrayList("DETAILS_LIST", details);
        return ret;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle ret = new Bundle();
        ret.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
        return ret;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle ret = new Bundle();
        ret.putInt("RESPONSE_CODE", RESULT_OK);
        ret.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        return ret;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return RESULT_ITEM_NOT_OWNED;
    }
}
