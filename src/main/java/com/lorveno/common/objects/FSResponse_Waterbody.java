/*
 * Holds one waterbody taken from the "result" member of a JSON response, with FSResponse covering
 * the inherited members. The response can also travel as a Parcelable. getJsonAttribute lets the
 * superclass try each name first and returns false for names that neither of them knows. The
 * Parcel methods write the superclass state and then the waterbody, and read them back in that
 * order.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;

public class FSResponse_Waterbody extends FSResponse implements Parcelable {
	/**
	 * This field has no initializer, so a value parsed during the superclass constructor is not
	 * reset afterwards.
	 */
	protected FSObject_Waterbody mWaterbody;

	public FSResponse_Waterbody(JsonReader reader) throws IOException {
		super(reader);
	}

	@Override
	public boolean getJsonAttribute(JsonReader reader, String name)
			throws IOException {
		if (super.getJsonAttribute(reader, name) == true) {
			// Already handled by the super class
		} else if (name.equals("result")) {
			// Any value under "result" is handed to FSObject_Waterbody without checking its token
			// type.
			mWaterbody = new FSObject_Waterbody(reader);
		} else {
			return false;
		}
		return true;
	}

	public FSResponse_Waterbody() {
		// The no-argument constructor starts with an empty waterbody instead of null.
		mWaterbody = new FSObject_Waterbody();
	}

	public FSResponse_Waterbody(FSResponse_Error error,
			FSResponse_Metadata metadata, FSObject_Waterbody Waterbody) {
		mError = error;
		mMetadata = metadata;
		mWaterbody = Waterbody;
	}

	public FSResponse_Waterbody(FSResponse_Waterbody object) {
		super(object);
		// The copy shares the source's waterbody object.
		mWaterbody = object.getWaterbody();
	}

	public FSResponse_Waterbody(Parcel in) {
		// The implicit superclass constructor runs first, and then everything this object holds
		// comes from the parcel.
		readFromParcel(in);
	}

	public FSObject_Waterbody getWaterbody() {
		return mWaterbody;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		// A null waterbody is allowed here, and readParcelable returns it as null.
		out.writeParcelable(getWaterbody(), flags);
	}

	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		mWaterbody = in.readParcelable(FSObject_Waterbody.class.getClassLoader());
	}

	public static final Parcelable.Creator<FSResponse_Waterbody> CREATOR = new Parcelable.Creator<FSResponse_Waterbody>() {
		public FSResponse_Waterbody createFromParcel(Parcel in) {
			return new FSResponse_Waterbody(in);
		}

		public FSResponse_Waterbody[] newArray(int size) {
			return new FSResponse_Waterbody[size];
		}
	};
}
