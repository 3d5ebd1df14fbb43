package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;

public class FSResponse_Comment extends FSResponse implements Parcelable {
	protected FSObject_Comment mComment;
	
	public FSResponse_Comment(JsonReader reader) throws IOException {
		super(reader);
	}
	
	public boolean getJsonAttribute(JsonReader reader, String name) throws IOException {
		if ( ! super.getJsonAttribute(reader, name)) {
			if (name.equals("result")) {
				// Any value under result is handed to the comment parser without checking whether
				// it is an object.
				mComment = new FSObject_Comment(reader);
			} else {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * This constructor intializes the Comment attribute with an empty one
	 */
	public FSResponse_Comment() {
		super();
		// Defaults to an empty comment so getComment never returns null for a response built
		// without data.
		mComment = new FSObject_Comment();
	}
	
	/**
	 * The Long Constructor
	 * 
	 * @param error An error object in the event there was a server error
	 * @param metadata The metadata for this request
	 * @param comment The comment object associated with this request
	 */
	public FSResponse_Comment(FSResponse_Error error, FSResponse_Metadata metadata, FSObject_Comment comment) {
		super();
		mError = error;
		mMetadata = metadata;
		mComment = comment;
	}
	
	/**
	 * The Copy Constructor
	 * 
	 * @param object
	 */
	public FSResponse_Comment(FSResponse_Comment object) {
		super(object);
		// The copy shares the same comment object as the source.
		mComment = object.getComment();
	}
	
	/**
	 * Parcel Constructor
	 * @param in
	 */
	public FSResponse_Comment(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * @return The comment object for this request
	 */
	public FSObject_Comment getComment() {
		return mComment;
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
		// A null comment is allowed here; readParcelable then returns null.
		out.writeParcelable(getComment(), flags);
	}
	
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		mComment = in.readParcelable(FSObject_Comment.class.getClassLoader());
	}
	
	public static final Parcelable.Creator<FSResponse_Comment> CREATOR
	        = new Parcelable.Creator<FSResponse_Comment>() {
	    public FSResponse_Comment createFromParcel(Parcel in) {
	        return new FSResponse_Comment(in);
	    }

	    public FSResponse_Comment[] newArray(int size) {
	        return new FSResponse_Comment[size];
	    }
	};

}
