package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;

public class FSResponse_Blert extends FSResponse implements Parcelable {
	protected FSObject_Blert mBlert;
	
	public FSResponse_Blert(JsonReader reader) throws IOException {
		super(reader);
	}
	
	public boolean getJsonAttribute(JsonReader reader, String name) throws IOException {
		if ( ! super.getJsonAttribute(reader, name)) {
			if (name.equals("result")) {
				// Any value under result is handed to the blert parser, unlike the array
				// responses, which check the token type first.
				mBlert = new FSObject_Blert(reader);
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * This constructor intializes the Blert attribute with an empty one
	 */
	public FSResponse_Blert() {
		super();
		// Defaults to an empty blert so getBlert never returns null for a response built without
		// data.
		mBlert = new FSObject_Blert();
	}
	
	/**
	 * The Long Constructor
	 * 
	 * @param error An error object in the event there was a server error
	 * @param metadata The metadata for this request
	 * @param blert The blert object associated with this request
	 */
	public FSResponse_Blert(FSResponse_Error error, FSResponse_Metadata metadata, FSObject_Blert blert) {
		super();
		mError = error;
		mMetadata = metadata;
		mBlert = blert;
	}
	
	/**
	 * The Copy Constructor
	 * 
	 * @param object
	 */
	public FSResponse_Blert(FSResponse_Blert object) {
		super(object);
		// The copy shares the same blert object as the source.
		mBlert = object.getBlert();
	}
	
	/**
	 * Parcel Constructor
	 * @param in
	 */
	public FSResponse_Blert(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * @return The blert object for this request
	 */
	public FSObject_Blert getBlert() {
		return mBlert;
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
		// A null blert is allowed here; readParcelable then returns null.
		out.writeParcelable(getBlert(), flags);
	}
	
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		mBlert = in.readParcelable(FSObject_Blert.class.getClassLoader());
	}
	
	public static final Parcelable.Creator<FSResponse_Blert> CREATOR
	        = new Parcelable.Creator<FSResponse_Blert>() {
	    public FSResponse_Blert createFromParcel(Parcel in) {
	        return new FSResponse_Blert(in);
	    }

	    public FSResponse_Blert[] newArray(int size) {
	        return new FSResponse_Blert[size];
	    }
	};
	
}
