/*
 * Builds a list of private messages from the "result" array of a JSON response, while FSResponse
 * handles the inherited members. The list can also be sent through a Parcel. getJsonAttribute
 * handles only the names the superclass declines, and it returns false for any other name.
 * writeToParcel and readFromParcel store the superclass state first and the list second. The list
 * is written as a plain object array and read back as an ArrayList, so the two methods must stay
 * paired.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

public class FSResponse_PrivateMessageArray extends FSResponse implements
		Parcelable {
	/**
	 * This field has no initializer, so a list parsed during the superclass constructor is not
	 * overwritten once that constructor returns.
	 */
	protected ArrayList<FSObject_PrivateMessage> mPrivateMessages;

	public FSResponse_PrivateMessageArray(JsonReader reader) throws IOException {
		super(reader);
	}

	@Override
	public boolean getJsonAttribute(JsonReader reader, String name)
			throws IOException {
		if (super.getJsonAttribute(reader, name) == true) {
			// Already handled by the super class
		} else if (name.equals("result")) {
			// A non-array "result" is skipped and leaves the list unset, so after JSON
			// parsing it can be null when "result" is absent or not an array.
			if (reader.peek() == JsonToken.BEGIN_ARRAY) {
				reader.beginArray();
				// A new list is created for each "result" array. A second "result" array in the
				// same object replaces the first rather than appending to it, and "result": []
				// gives an empty list.
				mPrivateMessages = new ArrayList<FSObject_PrivateMessage>();
				while (reader.hasNext()) {
					// Each constructor call must consume exactly one array element, or hasNext and
					// endArray will meet the wrong token.
					FSObject_PrivateMessage privateMessages = new FSObject_PrivateMessage(
							reader);
					mPrivateMessages.add(privateMessages);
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

	public FSResponse_PrivateMessageArray() {
		mPrivateMessages = new ArrayList<FSObject_PrivateMessage>();
	}

	public FSResponse_PrivateMessageArray(FSResponse_Error error,
			FSResponse_Metadata metadata,
			ArrayList<FSObject_PrivateMessage> comments) {
		mError = error;
		mMetadata = metadata;
		// The caller's list is stored by reference, so later changes to that list show up here.
		mPrivateMessages = comments;
	}

	public FSResponse_PrivateMessageArray(FSResponse_PrivateMessageArray object) {
		super(object);
		mPrivateMessages = object.getPrivateMessages();
	}

	public FSResponse_PrivateMessageArray(Parcel in) {
		// The implicit no-argument superclass constructor runs first. This class's own no-argument
		// constructor does not run, so the list is whatever the parcel holds.
		readFromParcel(in);
	}

	public ArrayList<FSObject_PrivateMessage> getPrivateMessages() {
		return mPrivateMessages;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		// writeArray encodes each element with Parcel.writeValue rules, which readArrayList
		// decodes. FSObject_PrivateMessage must be a type those rules support.
		out.writeArray(getPrivateMessages().toArray());
	}

	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		// The class loader lets the reader find FSObject_PrivateMessage's CREATOR for each
		// element.
		mPrivateMessages = in
				.readArrayList(FSObject_PrivateMessage.class.getClassLoader());
	}

	public static final Parcelable.Creator<FSResponse_PrivateMessageArray> CREATOR = new Parcelable.Creator<FSResponse_PrivateMessageArray>() {
		public FSResponse_PrivateMessageArray createFromParcel(Parcel in) {
			return new FSResponse_PrivateMessageArray(in);
		}

		public FSResponse_PrivateMessageArray[] newArray(int size) {
			return new FSResponse_PrivateMessageArray[size];
		}
	};
}
