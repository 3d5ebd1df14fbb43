package com.android.vending.billing.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;

/**
 * An instance of this class holds one entry of the SKU details list returned by getSkuDetails:
 * the product id, its type (inapp or subs), the formatted price, the title and the description.
 */
public class GoogleBillingApiV3SkuDetail extends GoogleBillingApiV3Object implements Parcelable {

    /**
     * Fields are parcelled in this order: productId, type, price, title, description. The
     * constructor and writeToParcel must keep the same order.
     */
    private String mProductId;
    private String mType;
    private String mPrice;
    private String mTitle;
    private String mDescription;

    public static final Parcelable.Creator<GoogleBillingApiV3SkuDetail> CREATOR
            = new Parcelable.Creator<GoogleBillingApiV3SkuDetail>() {
        @Override
        public GoogleBillingApiV3SkuDetail createFromParcel(Parcel in) {
            return new GoogleBillingApiV3SkuDetail(in);
        }

        @Override
        public GoogleBillingApiV3SkuDetail[] newArray(int size) {
            return new GoogleBillingApiV3SkuDetail[size];
        }
    };

    /**
     * Constructor used when object is Parcelable
     */
    public GoogleBillingApiV3SkuDetail(Parcel in) {
        // The fields are read in exactly the order writeToParcel writes them. A new field must go
        // in at the same place in both.
        mProductId = in.readString();
        mType = in.readString();
        mPrice = in.readString();
        mTitle = in.readString();
        mDescription = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mProductId);
        out.writeString(mType);
        out.writeString(mPrice);
        out.writeString(mTitle);
        out.writeString(mDescription);
    }

    /**
     * Constructor used when JSON should be parsed.
     *
     * @param jsonReader JsonReader that's used.
     * @throws IOException
     */
    public GoogleBillingApiV3SkuDetail(JsonReader jsonReader) throws IOException {
        // A JSON null is consumed and leaves every field null, rather than failing in beginObject.
        if (jsonReader.peek() == JsonToken.NULL)
            jsonReader.skipValue();
        else {
            jsonReader.beginObject();

            while (jsonReader.hasNext()) {

                String name = jsonReader.nextName();

                // Unknown keys are skipped, so extra fields in the response do not break parsing.
                // A key given twice keeps its last value.
                if (name.equals("productId"))
                    mProductId = stringFromReader(jsonReader);
                else if (name.equals("type"))
                    mType = stringFromReader(jsonReader);
                else if (name.equals("price"))
                    mPrice = stringFromReader(jsonReader);
                else if (name.equals("title"))
                    mTitle = stringFromReader(jsonReader);
                else if (name.equals("description"))
                    mDescription = stringFromReader(jsonReader);
                else
                    jsonReader.skipValue();

            }

            // This is only reached once hasNext is false, that is, when every value of the object
            // has been consumed.
            jsonReader.endObject();
        }
    }
}
