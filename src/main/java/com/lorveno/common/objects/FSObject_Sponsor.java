/*
 * Represents a sponsor with a description and a URL in addition to the parent's id and name. The
 * JSON keys description and url are parsed only after the parent declines a property, and are
 * written after the parent's own attributes. The Parcel form appends the description and then the
 * URL.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;

public class FSObject_Sponsor extends FSObject_Name implements Parcelable {

	protected String mDescription;
	protected String mUrl;

	public static FSObject_Sponsor objectFromJsonResponse(JsonReader reader) 
		throws IOException {
		
		return new FSObject_Sponsor(reader);
	}

	public FSObject_Sponsor(JsonReader reader) 
		throws IOException {
		
		super(reader);
	}
				
	@Override
	public boolean getJsonAttribute(JsonReader reader, String propertyName) 
		throws IOException {
			
		// Returns false only when neither the parent nor this class knows the name, leaving the
		// value unread.
		if (!super.getJsonAttribute(reader, propertyName)) {
		if (propertyName.equals("description")) {
			mDescription = stringFromReader(reader);
		} else if (propertyName.equals("url")) {
			mUrl = stringFromReader(reader);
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
		
		writer.name("description").value(mDescription);
		writer.name("url").value(mUrl);
	}
	
	public FSObject_Sponsor() {
		super();
		mDescription = null;
		mUrl = null;
	}

	/**
	 * The name is not set here and keeps whatever the parent constructor leaves in it.
	 */
	public FSObject_Sponsor(int id, String description, String url) {
		super();
		mId = id;
		mDescription = description;
		mUrl = url;
	}

	/**
	 * Both strings are copied by reference, which shares values that cannot change.
	 */
	public FSObject_Sponsor(FSObject_Sponsor object) {
		super(object);
		mDescription = object.getDescription();
		mUrl = object.getUrl();
	}

	public String getDescription() {
		return mDescription;
	}

	public String getUrl() {
		return mUrl;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The description comes before the URL, and readFromParcel must keep this order.
		super.writeToParcel(out, flags);
		out.writeString(getDescription());
		out.writeString(getUrl());
	}
	
	@Override
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		mDescription = in.readString();
		mUrl = in.readString();
	}
	
	/**
	 * The implicit super() runs, then readFromParcel fills every value from the parcel.
	 */
	public FSObject_Sponsor(Parcel in) {
		readFromParcel(in);
	}
	
	public static final Parcelable.Creator<FSObject_Sponsor> CREATOR = 
		new Parcelable.Creator<FSObject_Sponsor>() {
		
			public FSObject_Sponsor createFromParcel(Parcel in) {
				return new FSObject_Sponsor(in);
			}
		
			public FSObject_Sponsor[] newArray(int size) {
				return new FSObject_Sponsor[size];
			}
	};
}
