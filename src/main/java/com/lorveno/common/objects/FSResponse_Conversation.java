package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;

public class FSResponse_Conversation extends FSResponse implements Parcelable {
	protected FSObject_Conversation mConversation;
	
	public FSResponse_Conversation(JsonReader reader) throws IOException {
		super(reader);
	}
	
	public boolean getJsonAttribute(JsonReader reader, String name) throws IOException {
		if ( ! super.getJsonAttribute(reader, name)) {
			if (name.equals("result")) {
				// Any value under result is handed to the conversation parser without checking
				// whether it is an object.
				mConversation = new FSObject_Conversation(reader);
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * This constructor intializes the Conversation attribute with an empty one
	 */
	public FSResponse_Conversation() {
		super();
		// Defaults to an empty conversation so getConversation never returns null for a response
		// built without data.
		mConversation = new FSObject_Conversation();
	}
	
	/**
	 * The Long Constructor
	 * 
	 * @param error An error object in the event there was a server error
	 * @param metadata The metadata for this request
	 * @param conversation The conversation object associated with this request
	 */
	public FSResponse_Conversation(FSResponse_Error error, FSResponse_Metadata metadata, FSObject_Conversation conversation) {
		super();
		mError = error;
		mMetadata = metadata;
		mConversation = conversation;
	}
	
	/**
	 * The Copy Constructor
	 * 
	 * @param object
	 */
	public FSResponse_Conversation(FSResponse_Conversation object) {
		super(object);
		// The copy shares the same conversation object as the source.
		mConversation = object.getConversation();
	}
	
	/**
	 * Parcel Constructor
	 * @param in
	 */
	public FSResponse_Conversation(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * @return The conversation object for this request
	 */
	public FSObject_Conversation getConversation() {
		return mConversation;
	}
	
	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	
	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		// This is written after the superclass error and metadata; readFromParcel reads it in that
		// same position.
		out.writeParcelable(getConversation(), flags);
	}
	
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		mConversation = in.readParcelable(FSObject_Conversation.class.getClassLoader());
	}
	
	public static final Parcelable.Creator<FSResponse_Conversation> CREATOR
	        = new Parcelable.Creator<FSResponse_Conversation>() {
	    public FSResponse_Conversation createFromParcel(Parcel in) {
	        return new FSResponse_Conversation(in);
	    }

	    public FSResponse_Conversation[] newArray(int size) {
	        return new FSResponse_Conversation[size];
	    }
	};
	
}
