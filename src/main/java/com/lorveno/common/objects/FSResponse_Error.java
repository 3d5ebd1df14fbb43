/*
 * Holds an error's title and description, filled from an org.json object, a streaming JsonReader,
 * direct values or a Parcel. Either field may be null: a missing key, a JSON null or a bare string
 * leaves one or both unset. In the Parcel form the error is two strings, title first and then
 * description.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FSResponse_Error extends FSObjectClass implements Parcelable{
 
	protected String mTitle;
	protected String mDescription;

	/**
	 * getString throws JSONException when a key is absent; each key is caught separately, so a
	 * missing title does not stop the description from loading.
	 */
	public FSResponse_Error(JSONObject object) {		
		try {
			mTitle = object.getString("title");
		} catch (JSONException e) {
			e.printStackTrace();
			mTitle = null;
		}
		
		try {
			mDescription = object.getString("description");
		} catch (JSONException e) {
			e.printStackTrace();
			mDescription = null;
		}		
	}
	
	/**
	 * Accepts three shapes: a JSON null, which is consumed and leaves both fields null; a bare
	 * string, which becomes the title; or an object with optional title and description keys,
	 * where any other key is skipped.
	 */
	public FSResponse_Error(JsonReader reader) throws IOException{
		//if the error object is a string then pull out the error message
		if(reader.peek() == JsonToken.NULL){
			reader.skipValue();
		}else if(reader.peek() == JsonToken.STRING){
			mTitle = stringFromReader(reader);			
		}else{
			// Any other token, such as an array, makes beginObject throw.
			reader.beginObject();
			
			while(reader.hasNext()){
				String name = reader.nextName();
				if(name.equals("title")){
					mTitle = stringFromReader(reader);
				}else if(name.equals("description")){
					mDescription = stringFromReader(reader);
				}else{
					reader.skipValue();
				}
			}
			
			reader.endObject();
		}
	}

	public FSResponse_Error() {
		mTitle = null;
		mDescription = null;
	}
	
	public FSResponse_Error(String title, String description){
		mTitle = title;
		mDescription = description;
	}
	
	public FSResponse_Error(FSResponse_Error object) {
		mTitle = object.getTitle();
		mDescription = object.getDescription();
	}
	
	public FSResponse_Error (Parcel in) {
		readFromParcel(in);
	}

	/**
	 * @return the Title
	 */
	public String getTitle() {
		return mTitle;
	}
	
	/**
	 * @return the Description
	 */
	public String getDescription() {
		return mDescription;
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
		out.writeString(getTitle());
		out.writeString(getDescription());
	}
	 
	/**
	 * Must read in the order writeToParcel writes: title, then description.
	 */
	public void readFromParcel(Parcel in) {
		mTitle = in.readString();
		mDescription = in.readString();
	}
	 
	public static final Parcelable.Creator<FSResponse_Error> CREATOR = new Parcelable.Creator<FSResponse_Error>() {
		 
        public FSResponse_Error createFromParcel(Parcel in) {
        	return new FSResponse_Error(in);
        }
 
        public FSResponse_Error[] newArray(int size) {
        	return new FSResponse_Error[size];
        }
	};
}
