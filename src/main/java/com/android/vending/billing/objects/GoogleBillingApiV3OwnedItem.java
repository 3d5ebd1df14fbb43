/*
 * Holds one purchase record from the billing service's INAPP_PURCHASE_DATA_LIST, filled either
 * from its JSON object or from a Parcel. The JSON constructor reads field by field and uses the
 * base-class helpers to turn wrong-typed values into defaults. The Parcel path lets lists of these
 * items travel in intent extras and ResultReceiver bundles. writeToParcel and readFromParcel have
 * to keep the same field order.
 */
package com.android.vending.billing.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.Date;

/**
 * An instance of this class holds information about an item you purchased. You won't care about the variables here
 * much, except for 'getDeveloperPayload' if you have specified one in the call to purchaseItem.
 */
public class GoogleBillingApiV3OwnedItem extends GoogleBillingApiV3Object implements Parcelable {

    private String mProductId;
    private String mSignature;
    private String mOrderId;
    private String mDeveloperPayload;
    private String mPurchaseToken;
    /**
     * Built from the JSON purchaseTime, taken as milliseconds since the epoch.
     */
    private Date mPurchaseTime;
    private int mPurchaseState;

    /**
     * Rebuilds items on the receiving side, which is needed to read the ArrayList put under
     * API_RESPONSE.
     */
    public static final Parcelable.Creator<GoogleBillingApiV3OwnedItem> CREATOR
            = new Parcelable.Creator<GoogleBillingApiV3OwnedItem>() {
        @Override
        public GoogleBillingApiV3OwnedItem createFromParcel(Parcel in) {
            return new GoogleBillingApiV3OwnedItem(in);
        }

        @Override
        public GoogleBillingApiV3OwnedItem[] newArray(int size) {
            return new GoogleBillingApiV3OwnedItem[size];
        }
    };

    /**
     * Constructor used when object is Parcelable
     */
    public GoogleBillingApiV3OwnedItem(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match readFromParcel exactly, or the fields are read into the wrong
        // members.
        out.writeString(getProductId());
        out.writeString(getSignature());
        out.writeString(getOrderId());
        out.writeString(getDeveloperPayload());
        out.writeString(getPurchaseToken());
        // The Date is written as a Serializable, so a null purchase time round-trips as null.
        out.writeSerializable(getPurchaseTime());
        out.writeInt(getPurchaseState());
    }

    public void readFromParcel(Parcel in) {
        mProductId = in.readString();
        mSignature = in.readString();
        mOrderId = in.readString();
        mDeveloperPayload = in.readString();
        mPurchaseToken = in.readString();
        mPurchaseTime = (Date) in.readSerializable();
        mPurchaseState = in.readInt();
    }

    /**
     * Usual constructor
     */
    public GoogleBillingApiV3OwnedItem(String productId, String signature, String orderId,
                                       String developerPayload, String purchaseToken, Date purchaseTime, int purchaseState) {
        this.mProductId = productId;
        this.mSignature = signature;
        this.mOrderId = orderId;
        this.mDeveloperPayload = developerPayload;
        this.mPurchaseToken = purchaseToken;
        this.mPurchaseTime = purchaseTime;
        this.mPurchaseState = purchaseState;
    }

    /**
     * Constructor used when JSON should be parsed.
     *
     * @param jsonReader JsonReader that's used.
     * @throws IOException
     */
    public GoogleBillingApiV3OwnedItem(JsonReader jsonReader) throws IOException {
        // A JSON null is consumed whole, and every field keeps its default: null for objects, 0
        // for the state.
        if (jsonReader.peek() == JsonToken.NULL)
            jsonReader.skipValue();
        else {
            jsonReader.beginObject();

            while (jsonReader.hasNext()) {

                String name = jsonReader.nextName();

                // Keys that are missing leave their fields null or 0; a value of the wrong type
                // becomes "" or 0 through the base-class helpers.
                if (name.equals("productId"))
                    mProductId = stringFromReader(jsonReader);
                else if (name.equals("signature"))
                    mSignature = stringFromReader(jsonReader);
                else if (name.equals("orderId"))
                    mOrderId = stringFromReader(jsonReader);
                else if (name.equals("developerPayload"))
                    mDeveloperPayload = stringFromReader(jsonReader);
                else if (name.equals("purchaseToken"))
                    mPurchaseToken = stringFromReader(jsonReader);
                else if (name.equals("purchaseTime"))
                    mPurchaseTime = new Date(longFromReader(jsonReader));
                else if (name.equals("purchaseState"))
                    mPurchaseState = intFromReader(jsonReader);
                else
                    jsonReader.skipValue();

            }

            // Consumes the closing brace, so the reader is left just past this object.
            jsonReader.endObject();
        }
    }

    public String getProductId() {
        return mProductId;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public Date getPurchaseTime() {
        return mPurchaseTime;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

}
