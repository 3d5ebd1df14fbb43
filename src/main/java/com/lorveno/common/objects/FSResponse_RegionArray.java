/*
 * Parses the "result" array of a JSON response into a list of regions, while FSResponse keeps the
 * inherited state. The same data can be written to and restored from a Parcel. getJsonAttribute
 * defers to the superclass and then claims only "result". Parcel writes go superclass first and
 * list second, and reads mirror that order.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

public class FSResponse_RegionArray extends FSResponse implements Parcelable {
	/**
	 * This field has no initializer, so a value set during the superclass constructor survives it.
	 */
	protected ArrayList<FSObject_Region> mRegions;

	public FSResponse_RegionArray(JsonReader reader) throws IOException {
		super(reader);
	}

	@Override
	public boolean getJsonAttribute(JsonReader reader, String name)
			throws IOException {
		if (super.getJsonAttribute(reader, name) == true) {
			// Already handled by the super class
		} else if (name.equals("result")) {
			// For example, "result": [{...},{...},{...}] gives a list of three regions. A "result"
			// that is an object or null is skipped whole with skipValue, so the reader stays in
			// step and mRegions keeps its prior value.
			if (reader.peek() == JsonToken.BEGIN_ARRAY) {
				reader.beginArray();
				mRegions = new ArrayList<FSObject_Region>();
				while (reader.hasNext()) {
					// FSObject_Region must read exactly one element from the reader.
					FSObject_Region Regions = new FSObject_Region(reader);
					mRegions.add(Regions);
				}
				reader.endArray();
			} else {
				reader.skipValue();
			}
		} else {
			return false;
		}
		return true;
	}

	public FSResponse_RegionArray() {
		mRegions = new ArrayList<FSObject_Region>();
	}

	public FSResponse_RegionArray(FSResponse_Error error,
			FSResponse_Metadata metadata, ArrayList<FSObject_Region> regions) {
		mError = error;
		mMetadata = metadata;
		mRegions = regions;
	}

	public FSResponse_RegionArray(FSResponse_RegionArray object) {
		super(object);
		// The copy shares the source's list instance.
		mRegions = object.getRegions();
	}

	public FSResponse_RegionArray(Parcel in) {
		readFromParcel(in);
	}

	public ArrayList<FSObject_Region> getRegions() {
		return mRegions;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		// The elements go out through Parcel.writeValue, and readArrayList below reads them back
		// in the same format.
		out.writeArray(getRegions().toArray());
	}

	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		mRegions = in.readArrayList(FSObject_Region.class.getClassLoader());
	}

	/**
	 * Android looks up this public static CREATOR field to rebuild the object from a Parcel.
	 */
	public static final Parcelable.Creator<FSResponse_RegionArray> CREATOR = new Parcelable.Creator<FSResponse_RegionArray>() {
		public FSResponse_RegionArray createFromParcel(Parcel in) {
			return new FSResponse_RegionArray(in);
		}

		public FSResponse_RegionArray[] newArray(int size) {
			return new FSResponse_RegionArray[size];
		}
	};
}
