/*
 * Holds one private message: sender id, conversation id, text, a flagged marker, read and creation
 * times, and an optional nested sender user object. JSON parsing fills these from snake_case keys,
 * turning date strings into Date values through the parent's helpers and parsing the nested user
 * object when one is present. JSON writing emits the same keys and leaves out the sender object
 * when it is null. Parcel transport writes the dates as serializable values and the sender as a
 * nested parcelable. canAuthedUserDelete checks the sender against the shared authentication
 * controller.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.lorveno.common.controllers.FSAuthController;

import java.io.IOException;
import java.util.Date;

public class FSObject_PrivateMessage extends FSObject implements Parcelable {

	protected int mFromUserId;
	protected int mConversationId;
	protected String mBody;
	protected boolean mFlagged;
	protected Date mReadAt;
	protected Date mCreatedAt;
	protected FSObject_User mFromUser;

	public static FSObject_PrivateMessage objectFromJsonResponse(JsonReader reader) 
		throws IOException {
		
		return new FSObject_PrivateMessage(reader);
	}

	public FSObject_PrivateMessage(JsonReader reader) 
		throws IOException {

		super(reader);
	}

	@Override
	public boolean getJsonAttribute(JsonReader reader, String propertyName) 
		throws IOException {

		if (!super.getJsonAttribute(reader, propertyName)) {
		if (propertyName.equals("from_user_id")) {
			mFromUserId = intFromReader(reader);
		} else if (propertyName.equals("conversation_id")) {
			mConversationId = intFromReader(reader);
		} else if (propertyName.equals("flagged")) {
			mFlagged = booleanFromReader(reader);
		} else if (propertyName.equals("body")) {
			mBody = stringFromReader(reader);
		} else if (propertyName.equals("read_at")) {
			// Date strings go through the parent's dateFromString helper, and writeJsonAttributes
			// turns the dates back into strings with stringFromDate.
			mReadAt = dateFromString(stringFromReader(reader));
		} else if (propertyName.equals("created_at")) {
			mCreatedAt = dateFromString(stringFromReader(reader));
		} else if (propertyName.equals("from_user")) {
			// A JSON null for the sender must be consumed with skipValue so the reader moves past
			// it, and mFromUser is left unchanged in that case. Any other value is parsed as a
			// full nested FSObject_User.
			if (reader.hasNext()) {
			if (reader.peek() == JsonToken.NULL) {
				reader.skipValue();
			} else {
				mFromUser = new FSObject_User(reader);
			}
			}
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
		
		writer.name("from_user_id").value(mFromUserId);
		writer.name("conversation_id").value(mConversationId);
		writer.name("flagged").value(mFlagged);
		writer.name("body").value(mBody);
		writer.name("read_at").value(stringFromDate(mReadAt));
		writer.name("created_at").value(stringFromDate(mCreatedAt));
		// The key is written only when a sender exists, so a null sender produces no from_user key
		// at all rather than a null value.
		if (mFromUser != null) {
		writer.name("from_user");
			mFromUser.writeMessage(writer);
		}
	}

	public FSObject_PrivateMessage() {
		super();
		mFromUserId = 0;
		mBody = null;
		mFlagged = false;
		mReadAt = null;
		mCreatedAt = null;
		// The no-argument constructor starts with an empty sender object rather than null, so
		// getFromUser() returns an object for such instances.
		mFromUser = new FSObject_User();
	}

	/**
	 * The conversation id is not set here and keeps its default of 0.
	 */
	public FSObject_PrivateMessage(int id, int toUserId, int fromUserId, String body, 
				boolean flagged, Date readAt, Date createdAt, FSObject_User fromUser) {
				
		super();
		mId = id;
		mFromUserId = fromUserId;
		mBody = body;
		mFlagged = flagged;
		mReadAt = readAt;
		mCreatedAt = createdAt;
		mFromUser = fromUser;
	}

	/**
	 * This is a shallow copy. The two Date objects and the sender FSObject_User are shared with
	 * the source, so changing one of them is seen through both messages.
	 */
	public FSObject_PrivateMessage(FSObject_PrivateMessage object) {
		super(object);
		mId = object.getId();
		mFromUserId = object.getFromUserId();
		mConversationId = object.getConversationId();
		mBody = object.getBody();
		mFlagged = object.getFlagged();
		mReadAt = object.getReadAt();
		mCreatedAt = object.getCreatedAt();
		mFromUser = object.getFromUser();
	}

	/**
	 * Returns true only when a user is signed in, the message has a sender object, and that
	 * sender's id equals the signed-in user's id; mFromUserId is not consulted. For example,
	 * signed in as 42, a sender id of 42 gives true, a sender id of 7 gives false, and a null
	 * sender gives false.
	 */
	public boolean canAuthedUserDelete() {
		FSAuthController authController = FSAuthController.getInstance();
		if (authController.isAuthenticated()) {
			FSObject_User fromUser = getFromUser();
			if (fromUser != null) {
				if (authController.getUserId() == getFromUser().getId()) {
					return true;
				}
			}
		}
		return false;
	}

	public int getFromUserId() {
		return mFromUserId;
	}

	public String getBody() {
		return mBody;
	}

	public boolean getFlagged() {
		return mFlagged;
	}

	public Date getReadAt() {
		return mReadAt;
	}

	public Date getCreatedAt() {
		return mCreatedAt;
	}

	public FSObject_User getFromUser() {
		return mFromUser;
	}

	public int getConversationId() {
		return mConversationId;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeInt(getFromUserId());
		out.writeInt(getConversationId());
		out.writeString(getBody());
		out.writeInt((getFlagged() ? 1 : 0));
		// The dates may be null: writeSerializable accepts null, readSerializable returns null for
		// it, and the Date cast in readFromParcel passes that null through.
		out.writeSerializable(getReadAt());
		out.writeSerializable(getCreatedAt());
		// The sender is nested as a parcelable, so readFromParcel must supply FSObject_User's
		// class loader to recreate it.
		out.writeParcelable(getFromUser(), flags);
	}
	
	@Override
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		mFromUserId = in.readInt();
		mConversationId = in.readInt();
		mBody = in.readString();
		mFlagged = (in.readInt() == 1) ? true : false;
		mReadAt = (Date) in.readSerializable();
		mCreatedAt = (Date) in.readSerializable();
		mFromUser = in.readParcelable(FSObject_User.class.getClassLoader());
	}

	/**
	 * The implicit super() runs, then readFromParcel reads the values in the order writeToParcel
	 * wrote them.
	 */
	public FSObject_PrivateMessage(Parcel in) {
		readFromParcel(in);
	}

	public static final Parcelable.Creator<FSObject_PrivateMessage> CREATOR = new Parcelable.Creator<FSObject_PrivateMessage>() {
		public FSObject_PrivateMessage createFromParcel(Parcel in) {
			return new FSObject_PrivateMessage(in);
		}

		public FSObject_PrivateMessage[] newArray(int size) {
			return new FSObject_PrivateMessage[size];
		}
	};
}
