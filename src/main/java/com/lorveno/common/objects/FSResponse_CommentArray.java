package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

public class FSResponse_CommentArray extends FSResponse implements Parcelable {
	protected ArrayList<FSObject_Comment> mComments;
	
	public FSResponse_CommentArray(JsonReader reader) throws IOException {
		super(reader);
	}
	
	public boolean getJsonAttribute(JsonReader reader, String name) throws IOException {
		if ( ! super.getJsonAttribute(reader, name)) {
			// a result that is not an array is left to the caller to skip
			if (name.equals("result") && reader.peek() == JsonToken.BEGIN_ARRAY) {
				reader.beginArray();
				// The list is created only when an array is present, so it stays null if the
				// result field is absent or is not an array.
				mComments = new ArrayList<FSObject_Comment>();
				while(reader.hasNext()) {
					FSObject_Comment notification = new FSObject_Comment(reader);
					mComments.add(notification);
				}
				reader.endArray();
			} else {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * This constructor intializes the Comments attribute with an empty one
	 */
	public FSResponse_CommentArray() {
		super();
		mComments = new ArrayList<FSObject_Comment>();
	}
	
	/**
	 * The Long Constructor
	 * 
	 * @param error An error object in the event there was a server error
	 * @param metadata The metadata for this request
	 * @param comments The comments associated with this request
	 */
	public FSResponse_CommentArray(FSResponse_Error error, FSResponse_Metadata metadata, ArrayList<FSObject_Comment> comments) {
		super();
		mError = error;
		mMetadata = metadata;
		mComments = comments;
	}

	/**
	 * The Copy Constructor
	 * 
	 * @param object
	 */
	public FSResponse_CommentArray(FSResponse_CommentArray object) {
		super(object);
		// The copy shares the same list object with the source response.
		mComments = object.getComments();
	}
	
	/**
	 * Parcel Constructor
	 * @param in
	 */
	public FSResponse_CommentArray(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * @return The array of comment objects for this request
	 */
	public ArrayList<FSObject_Comment> getComments() {
		return mComments;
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
		out.writeArray(getComments().toArray());
	}
	
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		// The class loader lets readArrayList recreate the comment objects in the parcel.
		mComments = in.readArrayList(FSObject_Comment.class.getClassLoader());
	}
	
	public static final Parcelable.Creator<FSResponse_CommentArray> CREATOR
	        = new Parcelable.Creator<FSResponse_CommentArray>() {
	    public FSResponse_CommentArray createFromParcel(Parcel in) {
	        return new FSResponse_CommentArray(in);
	    }

	    public FSResponse_CommentArray[] newArray(int size) {
	        return new FSResponse_CommentArray[size];
	    }
	};

}
