/*
 * Wraps one photo object from the "result" field of a JSON response, next to the inherited error
 * and metadata fields, and passes it through Android Parcels. Base fields are written and read
 * before the photo.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;

public class FSResponse_Photo extends FSResponse implements Parcelable{
 
	protected FSObject_Photo mPhoto;
	
	public FSResponse_Photo(JsonReader reader) throws IOException{
		super(reader);
	}
	
	@Override
	public boolean getJsonAttribute(JsonReader reader, String name) throws IOException{
		if(!super.getJsonAttribute(reader, name)){
			if(name.equals("result")){
				mPhoto = new FSObject_Photo(reader);
			}else{
				return false;
			}
		}
		return true;
	}

	public FSResponse_Photo() {
		mPhoto = new FSObject_Photo();
	}
	
	/**
	 * Sets the inherited error and metadata fields directly, after the implicit no-argument base
	 * constructor has run.
	 */
	public FSResponse_Photo(FSResponse_Error error, FSResponse_Metadata metadata, FSObject_Photo photo) {
		mError = error;
		mMetadata = metadata;
		mPhoto = photo;
	}
	
	/**
	 * The photo object is shared with the source, not copied.
	 */
	public FSResponse_Photo(FSResponse_Photo object) {
		super(object);
		mPhoto = object.getPhoto();
	}
	
	public FSResponse_Photo (Parcel in) {
		readFromParcel(in);
	}

	/**
	 * @return the Photo
	 */
	public FSObject_Photo getPhoto() {
		return mPhoto;
	}

	/*
     * Parcelable implementations
     */
	@Override
	public int describeContents() {
		return 0;
	}
	 
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeParcelable(getPhoto(), flags);
	}
	 
	@Override
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		
		mPhoto = in.readParcelable(FSObject_Photo.class.getClassLoader());
	}
	 
	public static final Parcelable.Creator<FSResponse_Photo> CREATOR = new Parcelable.Creator<FSResponse_Photo>() {
		 
        public FSResponse_Photo createFromParcel(Parcel in) {
        	return new FSResponse_Photo(in);
        }
 
        public FSResponse_Photo[] newArray(int size) {
        	return new FSResponse_Photo[size];
        }
	};
}
