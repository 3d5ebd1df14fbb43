/*
 * Builds a list of users from the "result" array of a JSON response, while FSResponse handles the
 * members it knows. The list can be carried through a Parcel. getJsonAttribute reports true for
 * names it or the superclass consumed, and false for anything else. Both Parcel methods handle the
 * superclass state first and the user list second.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

public class FSResponse_UserArray extends FSResponse implements Parcelable {
	/**
	 * This field has no initializer, because one would run after the superclass constructor and
	 * could overwrite a list parsed there.
	 */
	protected ArrayList<FSObject_User> mUsers;

	public FSResponse_UserArray(JsonReader reader) throws IOException {
		super(reader);
	}

	@Override
	public boolean getJsonAttribute(JsonReader reader, String name)
			throws IOException {
		if (super.getJsonAttribute(reader, name) == true) {
			// Already handled by the super class
		} else if (name.equals("result")) {
			// For example, "result": [{...},{...},{...}] gives three users and "result": [] gives
			// an empty list. Any other value is skipped with skipValue.
			if (reader.peek() == JsonToken.BEGIN_ARRAY) {
				reader.beginArray();
				// Each "result" array gets a fresh list, so repeated keys keep only the last
				// array.
				mUsers = new ArrayList<FSObject_User>();
				while (reader.hasNext()) {
					// Each FSObject_User constructor call must read exactly one array element.
					FSObject_User users = new FSObject_User(reader);
					mUsers.add(users);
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

	public FSResponse_UserArray() {
		mUsers = new ArrayList<FSObject_User>();
	}

	public FSResponse_UserArray(FSResponse_Error error,
			FSResponse_Metadata metadata, ArrayList<FSObject_User> users) {
		mError = error;
		mMetadata = metadata;
		// The caller's list is kept by reference.
		mUsers = users;
	}

	public FSResponse_UserArray(FSResponse_UserArray object) {
		super(object);
		mUsers = object.getUsers();
	}

	public FSResponse_UserArray(Parcel in) {
		readFromParcel(in);
	}

	public ArrayList<FSObject_User> getUsers() {
		return mUsers;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		// Each element is written with Parcel.writeValue, so FSObject_User must be a type
		// writeValue supports. readArrayList decodes the same format.
		out.writeArray(getUsers().toArray());
	}

	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		mUsers = in.readArrayList(FSObject_User.class.getClassLoader());
	}

	/**
	 * Android finds this public static CREATOR to rebuild the response from a Parcel.
	 */
	public static final Parcelable.Creator<FSResponse_UserArray> CREATOR = new Parcelable.Creator<FSResponse_UserArray>() {
		public FSResponse_UserArray createFromParcel(Parcel in) {
			return new FSResponse_UserArray(in);
		}

		public FSResponse_UserArray[] newArray(int size) {
			return new FSResponse_UserArray[size];
		}
	};
}
