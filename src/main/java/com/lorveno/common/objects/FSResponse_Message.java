/*
 * Holds a title, a body and a URL read from a JSON object, and moves them through Android Parcels
 * as three strings in that fixed order. Any field absent from the JSON stays null.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;

public class FSResponse_Message extends FSObjectClass implements Parcelable{
 
	protected String mTitle;
	protected String mBody;
	protected String mUrl;

	/**
	 * A JSON null is consumed and leaves all three fields null; for an object, unknown keys are
	 * skipped so the reader ends just past the closing brace.
	 */
	public FSResponse_Message(JsonReader reader) throws IOException {		
		if(reader.peek() == JsonToken.NULL){
			reader.skipValue();
		}else{
			reader.beginObject();
			
			while(reader.hasNext()){
				String name = reader.nextName();
				if(name.equals("title")){
					mTitle = stringFromReader(reader);
				}else if(name.equals("body")){
					mBody = stringFromReader(reader);
				}else if(name.equals("url")){
					mUrl = stringFromReader(reader);
				}else{
					reader.skipValue();
				}
			}
			
			reader.endObject();
		}
	}

	public FSResponse_Message() {
		mTitle = null;
		mBody = null;
	}
	
	public FSResponse_Message(String title, String body, String url){
		mTitle = title;
		mBody = body;
		mUrl = url;
	}
	
	/**
	 * Copies the three string references; strings are immutable, so the copy does not change when
	 * the source does.
	 */
	public FSResponse_Message(FSResponse_Message object) {
		mTitle = object.getTitle();
		mBody = object.getBody();
		mUrl = object.getUrl();
	}
	
	public FSResponse_Message (Parcel in) {
		readFromParcel(in);
	}

	/**
	 * @return the Title
	 */
	public String getTitle() {
		return mTitle;
	}
	
	/**
	 * @return the Body
	 */
	public String getBody() {
		return mBody;
	}
	
	/**
	 * @return the URL
	 */
	public String getUrl() {
		return mUrl;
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
		out.writeString(getBody());
		out.writeString(getUrl());
	}
	 
	/**
	 * Reads title, body and URL in the order writeToParcel writes them; changing one side without
	 * the other shifts every field.
	 */
	public void readFromParcel(Parcel in) {
		mTitle = in.readString();
		mBody = in.readString();
		mUrl = in.readString();
	}
	 
	public static final Parcelable.Creator<FSResponse_Message> CREATOR = new Parcelable.Creator<FSResponse_Message>() {
		 
        public FSResponse_Message createFromParcel(Parcel in) {
        	return new FSResponse_Message(in);
        }
 
        public FSResponse_Message[] newArray(int size) {
        	return new FSResponse_Message[size];
        }
	};
}
