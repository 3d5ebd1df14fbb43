/*
 * Wraps a single email object taken from the "result" field of a JSON response, alongside the
 * inherited error and metadata fields, and carries it through Android Parcels. Base fields are
 * written and read before the email, keeping both sides of the Parcel in the same order.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;

public class FSResponse_Email extends FSResponse implements Parcelable{
 
	protected FSObject_Email mEmail;
	
	public FSResponse_Email(JsonReader reader) throws IOException{
		super(reader);
	}
	
	/**
	 * The base gets first claim on each name; "result" is handed whole to the FSObject_Email
	 * reader, and any other name returns false without being read here.
	 */
	@Override
	public boolean getJsonAttribute(JsonReader reader, String name) throws IOException{
		if(!super.getJsonAttribute(reader, name)){
			if(name.equals("result")){
				mEmail = new FSObject_Email(reader);
			}else{	
				return false;
			}
		}
		return true;
	}

	/**
	 * Starts with an empty email object rather than null.
	 */
	public FSResponse_Email() {
		mEmail = new FSObject_Email();
	}
	
	public FSResponse_Email(FSResponse_Error error, FSResponse_Metadata metadata, FSObject_Email Email) {
		mError = error;
		mMetadata = metadata;
		mEmail = Email;
	}
	
	public FSResponse_Email(FSResponse_Email object) {
		super(object);
		mEmail = object.getEmail();
	}
	
	/**
	 * Reads the base fields and then the email through readFromParcel, which must mirror
	 * writeToParcel.
	 */
	public FSResponse_Email (Parcel in) {
		readFromParcel(in);
	}

	/**
	 * @return the Email
	 */
	public FSObject_Email getEmail() {
		return mEmail;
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
		// A null email is written as a null marker and reads back as null.
		out.writeParcelable(getEmail(), flags);
	}
	 
	@Override
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		
		mEmail = in.readParcelable(FSObject_Email.class.getClassLoader());
	}
	 
	public static final Parcelable.Creator<FSResponse_Email> CREATOR = new Parcelable.Creator<FSResponse_Email>() {
		 
        public FSResponse_Email createFromParcel(Parcel in) {
        	return new FSResponse_Email(in);
        }
 
        public FSResponse_Email[] newArray(int size) {
        	return new FSResponse_Email[size];
        }
	};
}
