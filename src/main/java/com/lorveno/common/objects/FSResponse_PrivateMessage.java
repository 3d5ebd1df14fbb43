/*
 * Reads one private message from the "result" member of a JSON response and leaves the other
 * members to FSResponse. The object can also be passed between Android components as a Parcelable.
 * getJsonAttribute lets the superclass claim a name first and reports true only for names it
 * handled. Parcel writing and reading put the superclass state first and the message second, so
 * both methods must keep that order.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;

public class FSResponse_PrivateMessage extends FSResponse implements Parcelable {
	/**
	 * This field has no initializer. If the superclass constructor calls getJsonAttribute, an
	 * initializer here would run after it and overwrite the parsed message.
	 */
	protected FSObject_PrivateMessage mPrivateMessage;

	public FSResponse_PrivateMessage(JsonReader reader) throws IOException {
		super(reader);
	}

	@Override
	public boolean getJsonAttribute(JsonReader reader, String name)
			throws IOException {
		if (super.getJsonAttribute(reader, name) == true) {
			// Already handled by the super class
		} else if (name.equals("result")) {
			// The value is passed on without checking its JSON token type, unlike the array
			// responses that check for BEGIN_ARRAY.
			mPrivateMessage = new FSObject_PrivateMessage(reader);
		} else {
			return false;
		}
		return true;
	}

	public FSResponse_PrivateMessage() {
		mPrivateMessage = new FSObject_PrivateMessage();
	}

	public FSResponse_PrivateMessage(FSResponse_Error error,
			FSResponse_Metadata metadata, FSObject_PrivateMessage privateMessage) {
		mError = error;
		mMetadata = metadata;
		mPrivateMessage = privateMessage;
	}

	public FSResponse_PrivateMessage(FSResponse_PrivateMessage object) {
		// The new object shares the source's message instance, because the getter returns the
		// field itself and no copy is made.
		super(object);
		mPrivateMessage = object.getPrivateMessage();
	}

	public FSResponse_PrivateMessage(Parcel in) {
		readFromParcel(in);
	}

	public FSObject_PrivateMessage getPrivateMessage() {
		return mPrivateMessage;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		// A null message is allowed here, and readParcelable returns it as null.
		out.writeParcelable(getPrivateMessage(), flags);
	}

	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		mPrivateMessage = in
				.readParcelable(FSObject_PrivateMessage.class.getClassLoader());
	}

	public static final Parcelable.Creator<FSResponse_PrivateMessage> CREATOR = new Parcelable.Creator<FSResponse_PrivateMessage>() {
		public FSResponse_PrivateMessage createFromParcel(Parcel in) {
			return new FSResponse_PrivateMessage(in);
		}

		public FSResponse_PrivateMessage[] newArray(int size) {
			return new FSResponse_PrivateMessage[size];
		}
	};
}
