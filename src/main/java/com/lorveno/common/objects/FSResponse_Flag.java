/*
 * Wraps one flag object read from the "result" field of a JSON response, together with the
 * inherited error and metadata fields, and carries it through Android Parcels. Base fields are
 * written and read first and the flag last.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;

public class FSResponse_Flag extends FSResponse implements Parcelable{
 
	protected FSObject_Flag mFlag;
	
	public FSResponse_Flag(JsonReader reader) throws IOException{
		super(reader);
	}
	
	@Override
	public boolean getJsonAttribute(JsonReader reader, String name) throws IOException{
		if(!super.getJsonAttribute(reader, name)){
			if(name.equals("result")){
				mFlag = new FSObject_Flag(reader);
			}else{
				return false;
			}
		}
		return true;
	}

	/**
	 * The no-argument form starts with an empty flag rather than null.
	 */
	public FSResponse_Flag() {
		mFlag = new FSObject_Flag();
	}
	
	public FSResponse_Flag(FSResponse_Error error, FSResponse_Metadata metadata, FSObject_Flag Flag) {
		mError = error;
		mMetadata = metadata;
		mFlag = Flag;
	}
	
	public FSResponse_Flag(FSResponse_Flag object) {
		super(object);
		mFlag = object.getFlag();
	}
	
	public FSResponse_Flag (Parcel in) {
		readFromParcel(in);
	}

	/**
	 * @return the Flag
	 */
	public FSObject_Flag getFlag() {
		return mFlag;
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
		// writeParcelable records the class name along with the contents so readParcelable can
		// rebuild the flag; a null flag round-trips as null.
		out.writeParcelable(getFlag(), flags);
	}
	 
	@Override
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		
		mFlag = in.readParcelable(FSObject_User.class.getClassLoader());
	}
	 
	public static final Parcelable.Creator<FSResponse_Flag> CREATOR = new Parcelable.Creator<FSResponse_Flag>() {
		 
        public FSResponse_Flag createFromParcel(Parcel in) {
        	return new FSResponse_Flag(in);
        }
 
        public FSResponse_Flag[] newArray(int size) {
        	return new FSResponse_Flag[size];
        }
	};
}
