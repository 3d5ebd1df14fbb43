package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

public class FSResponse_BlertArray extends FSResponse implements Parcelable {
	protected ArrayList<FSObject_Blert> mBlerts;
	
	public FSResponse_BlertArray(JsonReader reader) throws IOException {
		super(reader);
	}
	
	public boolean getJsonAttribute(JsonReader reader, String name) throws IOException {
		if ( ! super.getJsonAttribute(reader, name)) {
			// a result that is not an array is left to the caller to skip
			if (name.equals("result") && reader.peek() == JsonToken.BEGIN_ARRAY) {
				reader.beginArray();
				// The list is created only when an array is present, so it stays null if the
				// result field is absent or is not an array.
				mBlerts = new ArrayList<FSObject_Blert>();
				while(reader.hasNext()) {
					FSObject_Blert notification = new FSObject_Blert(reader);
					mBlerts.add(notification);
				}
				reader.endArray();
			} else {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * This constructor intializes the Blerts attribute with an empty one
	 */
	public FSResponse_BlertArray() {
		super();
		mBlerts = new ArrayList<FSObject_Blert>();
	}
	
	/**
	 * The Long Constructor
	 * 
	 * @param error An error object in the event there was a server error
	 * @param metadata The metadata for this request
	 * @param blerts The blerts associated with this request
	 */
	public FSResponse_BlertArray(FSResponse_Error error, FSResponse_Metadata metadata, ArrayList<FSObject_Blert> blerts) {
		super();
		mError = error;
		mMetadata = metadata;
		mBlerts = blerts;
	}

	/**
	 * The Copy Constructor
	 * 
	 * @param object
	 */
	public FSResponse_BlertArray(FSResponse_BlertArray object) {
		super(object);
		mBlerts = object.getBlerts();
	}
	
	/**
	 * Parcel Constructor
	 * @param in
	 */
	public FSResponse_BlertArray(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * @return The array of blert objects for this request
	 */
	public ArrayList<FSObject_Blert> getBlerts() {
		return mBlerts;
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
		// This throws if the list is null, which happens when the JSON gave no array result.
		out.writeArray(getBlerts().toArray());
	}
	
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		// An empty array written here is read back as an empty list, not null.
		mBlerts = in.readArrayList(FSObject_Blert.class.getClassLoader());
	}
	
	public static final Parcelable.Creator<FSResponse_BlertArray> CREATOR
	        = new Parcelable.Creator<FSResponse_BlertArray>() {
	    public FSResponse_BlertArray createFromParcel(Parcel in) {
	        return new FSResponse_BlertArray(in);
	    }

	    public FSResponse_BlertArray[] newArray(int size) {
	        return new FSResponse_BlertArray[size];
	    }
	};

}
