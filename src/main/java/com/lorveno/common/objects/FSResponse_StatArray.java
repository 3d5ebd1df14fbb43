/*
 * Parses the "result" array of a JSON response into a list of stats, alongside the inherited
 * members that FSResponse reads. The response can be saved into and restored from a Parcel.
 * getJsonAttribute claims "result" only after the superclass has declined it, and returns false
 * for any other unknown name. The Parcel methods write and read the superclass state before the
 * list.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

public class FSResponse_StatArray extends FSResponse implements Parcelable {
	/**
	 * This field has no initializer, so a list parsed while the superclass constructor runs is
	 * kept.
	 */
	protected ArrayList<FSObject_Stat> mStats;

	public FSResponse_StatArray(JsonReader reader) throws IOException {
		super(reader);
	}

	@Override
	public boolean getJsonAttribute(JsonReader reader, String name)
			throws IOException {
		if (super.getJsonAttribute(reader, name) == true) {
			// Already handled by the super class
		} else if (name.equals("result")) {
			// For example, "result": [{...}] gives a list of one stat. A non-array value is
			// skipped with skipValue, and the field keeps its earlier value.
			if (reader.peek() == JsonToken.BEGIN_ARRAY) {
				reader.beginArray();
				// The list is allocated per array, so a later "result" array replaces an earlier
				// one.
				mStats = new ArrayList<FSObject_Stat>();
				while (reader.hasNext()) {
					// FSObject_Stat must consume exactly one element, or the loop will lose its
					// place in the stream.
					FSObject_Stat stats = new FSObject_Stat(reader);
					mStats.add(stats);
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

	public FSResponse_StatArray() {
		mStats = new ArrayList<FSObject_Stat>();
	}

	public FSResponse_StatArray(FSResponse_Error error,
			FSResponse_Metadata metadata, ArrayList<FSObject_Stat> stats) {
		mError = error;
		mMetadata = metadata;
		mStats = stats;
	}

	public FSResponse_StatArray(FSResponse_StatArray object) {
		super(object);
		// The copy shares the source's list rather than cloning it.
		mStats = object.getStats();
	}

	public FSResponse_StatArray(Parcel in) {
		readFromParcel(in);
	}

	public ArrayList<FSObject_Stat> getStats() {
		return mStats;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		// This write stays paired with readArrayList below, which reads the length-prefixed values
		// that writeArray emits.
		out.writeArray(getStats().toArray());
	}

	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		// The class loader lets each element's CREATOR be found when the stats are read.
		mStats = in.readArrayList(FSObject_Stat.class.getClassLoader());
	}

	public static final Parcelable.Creator<FSResponse_StatArray> CREATOR = new Parcelable.Creator<FSResponse_StatArray>() {
		public FSResponse_StatArray createFromParcel(Parcel in) {
			return new FSResponse_StatArray(in);
		}

		public FSResponse_StatArray[] newArray(int size) {
			return new FSResponse_StatArray[size];
		}
	};
}
