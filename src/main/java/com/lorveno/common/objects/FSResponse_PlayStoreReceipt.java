/*
 * Wraps one Play Store receipt object from the "result" field of a JSON response, along with the
 * inherited error and metadata fields, and carries it through Android Parcels. On both write and
 * read, the base fields go first and the receipt last, so the two methods must change together.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;

public class FSResponse_PlayStoreReceipt extends FSResponse implements Parcelable{
 
	protected FSObject_PlayStoreReceipt mPlayStoreReceipt;
	
	public FSResponse_PlayStoreReceipt(JsonReader reader) throws IOException{
		super(reader);
	}
	
	@Override
	public boolean getJsonAttribute(JsonReader reader, String name) throws IOException{
		if(!super.getJsonAttribute(reader, name)){
			if(name.equals("result")){
				mPlayStoreReceipt = new FSObject_PlayStoreReceipt(reader);
			}else{
				return false;
			}
		}
		return true;
	}

	/**
	 * Starts with an empty receipt object instead of null.
	 */
	public FSResponse_PlayStoreReceipt() {
		mPlayStoreReceipt = new FSObject_PlayStoreReceipt();
	}
	
	public FSResponse_PlayStoreReceipt(FSResponse_Error error, FSResponse_Metadata metadata, FSObject_PlayStoreReceipt PlayStoreReceipt) {
		mError = error;
		mMetadata = metadata;
		mPlayStoreReceipt = PlayStoreReceipt;
	}
	
	public FSResponse_PlayStoreReceipt(FSResponse_PlayStoreReceipt object) {
		super(object);
		mPlayStoreReceipt = object.getPlayStoreReceipt();
	}
	
	/**
	 * No base Parcel constructor is called; readFromParcel fills the base fields through
	 * super.readFromParcel.
	 */
	public FSResponse_PlayStoreReceipt (Parcel in) {
		readFromParcel(in);
	}

	/**
	 * @return the PlayStoreReceipt
	 */
	public FSObject_PlayStoreReceipt getPlayStoreReceipt() {
		return mPlayStoreReceipt;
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
		// writeParcelable stores the receipt's class name and contents; a null receipt round-trips
		// as null.
		out.writeParcelable(getPlayStoreReceipt(), flags);
	}
	 
	@Override
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		
		mPlayStoreReceipt = in.readParcelable(FSObject_PlayStoreReceipt.class.getClassLoader());
	}
	 
	/**
	 * Android looks up this static CREATOR field to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<FSResponse_PlayStoreReceipt> CREATOR = new Parcelable.Creator<FSResponse_PlayStoreReceipt>() {
		 
        public FSResponse_PlayStoreReceipt createFromParcel(Parcel in) {
        	return new FSResponse_PlayStoreReceipt(in);
        }
 
        public FSResponse_PlayStoreReceipt[] newArray(int size) {
        	return new FSResponse_PlayStoreReceipt[size];
        }
	};
}
