/*
 * Reads a JSON response object by passing each key to getJsonAttribute, which subclasses override
 * to claim further keys such as "result" before deferring to this class. Any key that no level
 * claims is skipped. Error and metadata can also be written to and read from a Parcel, and
 * subclasses append their own fields after them.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;

public class FSResponse<T extends FSObject> extends FSObjectClass implements Parcelable {
	protected FSResponse_Error mError;
	protected FSResponse_Metadata mMetadata;
	protected T mResult;
	protected Class<T> mResultClass;
	
	/**
	 * The reader must be positioned at the start of an object, and this consumes it through
	 * endObject. Skipping unclaimed values keeps unknown keys from breaking the parse.
	 */
	public FSResponse(JsonReader reader) throws IOException {
		reader.beginObject();
		while(reader.hasNext()) {
			String name = reader.nextName();
			if ( ! getJsonAttribute(reader, name)) {
				reader.skipValue();
			}
		}
		reader.endObject();
	}

	/**
	 * Returns true only when the value was consumed here; on false the value is still unread and
	 * the caller must skip it.
	 */
	public boolean getJsonAttribute(JsonReader reader, String name)
			throws IOException {
		if (name.equals("metadata")) {
			mMetadata = new FSResponse_Metadata(reader);
		} else if (name.equals("error")) {
			mError = new FSResponse_Error(reader);
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * Basic Constructor
	 */
	public FSResponse() {
		mError = null;
		// Error stays null while metadata starts as an empty object.
		mMetadata = new FSResponse_Metadata();
	}
	
	/**
	 * Long Constructor
	 * @param error
	 * @param metadata
	 */
	public FSResponse(FSResponse_Error error, FSResponse_Metadata metadata) {
		mError = error;
		mMetadata = metadata;
	}
	
	/**
	 * Copy Constructor
	 * @param object
	 */
	public FSResponse(FSResponse object) {
		// Shares the same error and metadata instances rather than duplicating them.
		mError = object.getError();
		mMetadata = object.getMetadata();
	}
	
	/**
	 * Parcel Constructor
	 * @param in
	 */
	public FSResponse(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * @return The error object of this response
	 */
	public FSResponse_Error getError() {
		return mError;
	}
	
	/**
	 * @return The metadata of this response
	 */
	public FSResponse_Metadata getMetadata() {
		return mMetadata;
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
		out.writeParcelable(getError(), flags);
		out.writeParcelable(getMetadata(), flags);
	}
	
	/**
	 * Must read in exactly the order writeToParcel writes, or every later field is misread.
	 */
	public void readFromParcel(Parcel in) {
		mError = in.readParcelable(FSResponse_Error.class.getClassLoader());
		mMetadata = in.readParcelable(FSResponse_Metadata.class.getClassLoader());
	}
	
	public static final Parcelable.Creator<FSResponse> CREATOR
	        = new Parcelable.Creator<FSResponse>() {
	    public FSResponse createFromParcel(Parcel in) {
	        return new FSResponse(in);
	    }

	    public FSResponse[] newArray(int size) {
	        return new FSResponse[size];
	    }
	};

}
