/*
 * Represents a named region with a latitude and longitude, layered on the parent's id and name.
 * JSON uses the keys name, latitude and longitude, and the Parcel form appends the two coordinates
 * after the parent's data. The copy constructor duplicates both levels.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;

public class FSObject_Region extends FSObject_Name implements Parcelable {

	protected double mLatitude;
	protected double mLongitude;

	public static FSObject_Region objectFromJsonResponse(JsonReader reader)
		throws IOException {
		
		return new FSObject_Region(reader);
	}
	
	public FSObject_Region(JsonReader reader) 
		throws IOException {
		
		super(reader);
	}
	
	@Override
	public boolean getJsonAttribute(JsonReader reader, String propertyName)
		throws IOException {
		
		// The name key is matched here only if the parent has not already claimed it. The
		// coordinates are read as doubles.
		if (!super.getJsonAttribute(reader, propertyName)) {
		if (propertyName.equals("name")) {
			mName = stringFromReader(reader);
		} else if (propertyName.equals("latitude")) {
			mLatitude = doubleFromReader(reader);
		} else if (propertyName.equals("longitude")) {
			mLongitude = doubleFromReader(reader);
		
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
		
		writer.name("name").value(mName);
		writer.name("latitude").value(mLatitude);
		writer.name("longitude").value(mLongitude);
	}
	
	/**
	 * The coordinates keep Java's default of 0.0 here, the same values the id-and-name constructor
	 * sets explicitly.
	 */
	public FSObject_Region() {
		super();
	}
	
	public FSObject_Region(int id, String name) {
		super();
		mId = id;
		mName = name;
		mLatitude = 0.0;
		mLongitude = 0.0;
	}
	
	public double getLatitude() {
		return mLatitude;
	}
	
	public double getLongitude() {
		return mLongitude;
	}

	/**
	 * Parent fields are copied along with latitude and longitude.
	 */
	public FSObject_Region(FSObject_Region object) {
		super(object);
		mLatitude = object.mLatitude;
		mLongitude = object.mLongitude;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The parent writes its data first, then latitude and longitude follow, and readFromParcel
		// reads them in the same order.
		super.writeToParcel(out, flags);
		out.writeDouble(getLatitude());
		out.writeDouble(getLongitude());
	}
	
	@Override
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		mLatitude = in.readDouble();
		mLongitude = in.readDouble();
	}
	
	/**
	 * The implicit super() runs, then readFromParcel fills every value, the parent's included,
	 * from the parcel.
	 */
	public FSObject_Region(Parcel in) {
		readFromParcel(in);
	}
	
	public static final Parcelable.Creator<FSObject_Region> CREATOR = 
		new Parcelable.Creator<FSObject_Region>() {
		
			public FSObject_Region createFromParcel(Parcel in) {
				return new FSObject_Region(in);
			}
		
			public FSObject_Region[] newArray(int size) {
				return new FSObject_Region[size];
			}
	};
}
