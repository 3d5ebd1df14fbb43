/*
 * Describes a purchasable store product: a store identifier, a title, a description, price text, a
 * duration in days and a subscription flag. It can be built from a JSON reader, written back as
 * JSON, copied, or sent through an Android Parcel. On both the JSON and Parcel paths the parent
 * handles its own data first, and this class then reads or appends its six values. The title is
 * kept in the inherited name field.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;

public class FSObject_PlayStoreProduct extends FSObject_Name implements Parcelable {

	protected String mPlayStoreId;
	protected String mDescription;
	protected String mPrice;
	protected int mExpiresInDays;
	protected boolean mSubscription;

	/**
	 * Static factory that does the same as the JSON constructor.
	 */
	public static FSObject_PlayStoreProduct objectFromJsonResponse(JsonReader reader)
		throws IOException {

		return new FSObject_PlayStoreProduct(reader);
	}

	public FSObject_PlayStoreProduct(JsonReader reader)
		throws IOException {

		super(reader);
	}

	@Override
	public boolean getJsonAttribute(JsonReader reader, String propertyName)
		throws IOException {

		// The parent gets first claim on each property, and only names it rejects are matched
		// here. False is returned when neither level knows the name, so an unknown key such as
		// "currency" yields false with nothing read.
		if (!super.getJsonAttribute(reader, propertyName)) {
			// The JSON key "title" fills the inherited name field, so getName() returns the
			// product title.
			if (propertyName.equals("title")) {
				mName = stringFromReader(reader);
			} else if (propertyName.equals("play_store_product_id")) {
				mPlayStoreId = stringFromReader(reader);
			} else if (propertyName.equals("description")) {
				mDescription = stringFromReader(reader);
			} else if (propertyName.equals("price")) {
				mPrice = stringFromReader(reader);
			} else if (propertyName.equals("expires_in_days")) {
				mExpiresInDays = intFromReader(reader);
			} else if (propertyName.equals("subscription")) {
				mSubscription = booleanFromReader(reader);
			} else {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public void writeJsonAttributes(JsonWriter writer)
		throws IOException {
		
		super.writeJsonAttributes(writer);
		
		// These are the same keys the parser accepts, so the output of this method parses back
		// into the same six values.
		writer.name("title").value(mName);
		writer.name("play_store_product_id").value(mPlayStoreId);
		writer.name("description").value(mDescription);
		writer.name("price").value(mPrice);
		writer.name("expires_in_days").value(mExpiresInDays);
		writer.name("subscription").value(mSubscription);
	}

	public FSObject_PlayStoreProduct() {
		super();
		mName = null;
		mPlayStoreId = null;
		mDescription = null;
		mPrice = null;
		mExpiresInDays = 0;
		mSubscription = false;
	}

	/**
	 * The argument order differs from the field order: the store id comes first and the display
	 * name second.
	 */
	public FSObject_PlayStoreProduct(String playStoreId, String name,
								  String description, String price,
								  int expiresInDays, boolean isSubscription) {
		super();
		mName = name;
		mPlayStoreId = playStoreId;
		mDescription = description;
		mPrice = price;
		mExpiresInDays = expiresInDays;
		mSubscription = isSubscription;
	}

	/**
	 * Runs the parent copy constructor first, then copies every value through the source's
	 * getters, assigning the name again from getName().
	 */
	public FSObject_PlayStoreProduct(FSObject_PlayStoreProduct object) {
		super(object);
		mName = object.getName();
		mPlayStoreId = object.getPlayStoreId();
		mDescription = object.getDescription();
		mPrice = object.getPrice();
		mExpiresInDays = object.getExpiresInDays();
		mSubscription = object.getSubscription();
	}

	public String getPlayStoreId() {
		return mPlayStoreId;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getPrice() {
		return mPrice;
	}

	public int getExpiresInDays() {
		return mExpiresInDays;
	}

	public boolean getSubscription() {
		return mSubscription;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order is parent data, name, description, store id, price, days, then the flag.
		// Parcel values carry no keys, so readFromParcel must read in exactly this order.
		super.writeToParcel(out, flags);
		out.writeString(getName());
		out.writeString(getDescription());
		out.writeString(getPlayStoreId());
		out.writeString(getPrice());
		out.writeInt(getExpiresInDays());
		// The boolean is stored as 1 or 0, and readFromParcel treats only 1 as true.
		out.writeInt((getSubscription() ? 1 : 0));
	}
	
	@Override
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		mName = in.readString();
		mDescription = in.readString();
		mPlayStoreId = in.readString();
		mPrice = in.readString();
		mExpiresInDays = in.readInt();
		mSubscription = (in.readInt() == 1) ? true : false;
	}

	/**
	 * The implicit super() runs first, then readFromParcel overwrites every value, including the
	 * parent's, from the parcel.
	 */
	public FSObject_PlayStoreProduct(Parcel in) {
		readFromParcel(in);
	}

	public static final Parcelable.Creator<FSObject_PlayStoreProduct> CREATOR = new Parcelable.Creator<FSObject_PlayStoreProduct>() {
		public FSObject_PlayStoreProduct createFromParcel(Parcel in) {
			return new FSObject_PlayStoreProduct(in);
		}

		public FSObject_PlayStoreProduct[] newArray(int size) {
			return new FSObject_PlayStoreProduct[size];
		}
	};
}
