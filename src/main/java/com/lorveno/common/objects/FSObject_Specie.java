/*
 * Adds no fields of its own, so JSON parsing, JSON writing and Parcel transport are all inherited
 * from the parent. This class supplies constructors and a CREATOR that produce instances of this
 * type.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;

public class FSObject_Specie extends FSObject_Name implements Parcelable {

	public static FSObject_Specie objectFromJsonResponse(JsonReader reader)
		throws IOException {
		
		return new FSObject_Specie(reader);
	}
	
	public FSObject_Specie(JsonReader reader) 
		throws IOException {
		
		super(reader);
	}
	
	public FSObject_Specie() {
		super();
	}

	/**
	 * Sets the inherited id, name and count fields directly after the no-argument parent
	 * constructor.
	 */
	public FSObject_Specie(int id, String name, int blertCount) {
		super();
		mId = id;
		mName = name;
		mBlertCount = blertCount;
	}

	/**
	 * Copies parent-level data from the given object through the parent copy constructor.
	 */
	public FSObject_Specie(FSObject_Waterbody object) {
		super(object);
	}
	
	public FSObject_Specie(Parcel in) {
		readFromParcel(in);
	}
	
	public static final Parcelable.Creator<FSObject_Specie> CREATOR = 
		new Parcelable.Creator<FSObject_Specie>() {
		
			public FSObject_Specie createFromParcel(Parcel in) {
				return new FSObject_Specie(in);
			}
		
			public FSObject_Specie[] newArray(int size) {
				return new FSObject_Specie[size];
			}
	};
}
