/*
 * Reads one user from the "result" member of a JSON response, with error and metadata left to
 * FSResponse. The class also implements Parcelable. getJsonAttribute defers to the superclass and
 * otherwise handles only "result". The superclass state is parcelled before the user, and it must
 * be read back in the same order.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;

public class FSResponse_User extends FSResponse implements Parcelable {
	/**
	 * This field has no initializer, so a user set during the superclass constructor survives that
	 * constructor.
	 */
	protected FSObject_User mUser;

	public FSResponse_User(JsonReader reader) throws IOException {
		super(reader);
	}

	@Override
	public boolean getJsonAttribute(JsonReader reader, String name)
			throws IOException {
		if (super.getJsonAttribute(reader, name) == true) {
			// Already handled by the super class
		} else if (name.equals("result")) {
			// The value is passed to FSObject_User without any check of its JSON token type.
			mUser = new FSObject_User(reader);
		} else {
			return false;
		}
		return true;
	}

	public FSResponse_User() {
		mUser = new FSObject_User();
	}

	public FSResponse_User(FSResponse_Error error,
			FSResponse_Metadata metadata, FSObject_User user) {
		mError = error;
		mMetadata = metadata;
		mUser = user;
	}

	public FSResponse_User(FSResponse_User object) {
		super(object);
		// The new response refers to the same user instance as the source.
		mUser = object.getUser();
	}

	public FSResponse_User(Parcel in) {
		readFromParcel(in);
	}

	public FSObject_User getUser() {
		return mUser;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		// A null user is written as null and read back as null.
		out.writeParcelable(getUser(), flags);
	}

	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		// The class loader is needed to locate FSObject_User's CREATOR.
		mUser = in.readParcelable(FSObject_User.class.getClassLoader());
	}

	public static final Parcelable.Creator<FSResponse_User> CREATOR = new Parcelable.Creator<FSResponse_User>() {
		public FSResponse_User createFromParcel(Parcel in) {
			return new FSResponse_User(in);
		}

		public FSResponse_User[] newArray(int size) {
			return new FSResponse_User[size];
		}
	};
}
