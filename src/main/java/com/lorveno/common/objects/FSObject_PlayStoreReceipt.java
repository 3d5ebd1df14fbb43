/*
 * Represents a store purchase receipt, holding a product identifier and whether it was verified on
 * top of the parent object's fields. It parses from and writes to JSON with the keys
 * play_store_product_id and verified. In the Parcel form the flag is written before the
 * identifier, after the parent's data.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;

public class FSObject_PlayStoreReceipt extends FSObject implements Parcelable {

	protected String mPlayStoreId;
	protected boolean mVerified;

	public FSObject_PlayStoreReceipt(JsonReader reader)
		throws IOException {

		super(reader);
	}

	@Override
	public boolean getJsonAttribute(JsonReader reader, String propertyName)
		throws IOException {

		// The parent is consulted first. A name that neither level recognises returns false with
		// nothing consumed.
		if (!super.getJsonAttribute(reader, propertyName)) {
		if (propertyName.equals("play_store_product_id")) {
			mPlayStoreId = stringFromReader(reader);
		} else if (propertyName.equals("verified")) {
			mVerified = booleanFromReader(reader);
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
		
		writer.name("play_store_product_id").value(mPlayStoreId);
		writer.name("verified").value(mVerified);
	}

	public FSObject_PlayStoreReceipt() {
		super();
		mPlayStoreId = null;
		mVerified = false;
	}

	/**
	 * Sets the inherited id directly after the no-argument parent constructor.
	 */
	public FSObject_PlayStoreReceipt(int id, String playStoreId, boolean verified) {
		super();
		mId = id;
		mPlayStoreId = playStoreId;
		mVerified = verified;
	}

	public FSObject_PlayStoreReceipt(FSObject_PlayStoreReceipt object) {
		super(object);
		mPlayStoreId = object.getPlayStoreId();
		mVerified = object.getVerified();
	}

	public String getPlayStoreId() {
		return mPlayStoreId;
	}

	public boolean getVerified() {
		return mVerified;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		
		// The flag goes first as 1 or 0, then the identifier, and readFromParcel reads them back
		// in this same order.
		out.writeInt(getVerified() ? 1 : 0);
		out.writeString(getPlayStoreId());
	}
	
	@Override
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		
		mVerified = (in.readInt() == 1) ? true : false;
		mPlayStoreId = in.readString();
	}

	/**
	 * The implicit super() runs, then every value is filled from the parcel.
	 */
	public FSObject_PlayStoreReceipt(Parcel in) {
		readFromParcel(in);
	}

	public static final Parcelable.Creator<FSObject_PlayStoreReceipt> CREATOR = new Parcelable.Creator<FSObject_PlayStoreReceipt>() {
		public FSObject_PlayStoreReceipt createFromParcel(Parcel in) {
			return new FSObject_PlayStoreReceipt(in);
		}

		public FSObject_PlayStoreReceipt[] newArray(int size) {
			return new FSObject_PlayStoreReceipt[size];
		}
	};
}
