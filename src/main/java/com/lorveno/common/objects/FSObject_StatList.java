/*
 * Holds one labelled entry of a list statistic: a title, a title image string and an integer
 * value. getJsonAttribute reads these three keys after the parent declines them,
 * writeJsonAttributes writes them after the parent's attributes, and the parcel methods handle the
 * three fields in one fixed order without any parent data.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;

public class FSObject_StatList extends FSObjectClass implements Parcelable {
	
	private String  mTitle; 
	private String  mTitleImage; 
	private int 	mValue;
	
    /**********************************************************************
     * Json Static Functions
     **********************************************************************/
    
    public static FSObject_StatList objectFromJsonResponse(JsonReader reader) throws IOException {
		return new FSObject_StatList(reader);
	}
    
    public FSObject_StatList(JsonReader reader) throws IOException {
		// Only the superclass constructor runs here, so a missing value stays zero and missing
		// strings stay null.
		super(reader);
	}

    @Override
	public boolean getJsonAttribute(JsonReader reader, String name) throws IOException {
	    if(super.getJsonAttribute(reader, name)) {
	    	// Superclass ok
	    } else {
	    	     if(name.equals("title")) 			mTitle = stringFromReader(reader);
	    	else if(name.equals("title_image"))		mTitleImage = stringFromReader(reader);
	    	else if(name.equals("value"))			mValue = intFromReader(reader);
	    	else return false;
	    }
	    // Reached only when the parent or one of the three keys matched; any other key has already
	    // returned false with its value unread.
	    return true;
	}
    
    @Override
	public void writeJsonAttributes(JsonWriter writer) throws IOException {
    	super.writeJsonAttributes(writer);
    	// The keys are the ones parsed above, so written output reads back into the same fields;
    	// JsonWriter writes a null title or image as a JSON null.
    	writer.name("title").value(getTitle());
    	writer.name("title_image").value(getTitleImage());
    	writer.name("value").value(getValue());
	}
    
    /**********************************************************************
     * Constructors
     **********************************************************************/
    
    public FSObject_StatList(String title, String image, int stats) {
    	// stats becomes mValue; the parent part comes from its no-argument constructor.
    	mTitle = title; 
    	mTitleImage = image;
    	mValue = stats;
    }
    
    public FSObject_StatList(FSObject_StatList obj) {
    	mTitle = obj.getTitle(); 
    	mTitleImage = obj.getTitleImage();
    	mValue = obj.getValue();
    }
    
    public FSObject_StatList(Parcel in) {
    	readFromParcel(in);
    }
    
    /**********************************************************************
     * Getters
     **********************************************************************/
    
    public String getTitle() {
		return mTitle;
	}

	public String getTitleImage() {
		return mTitleImage;
	}

	public int getValue() {
		return mValue;
	}

	/**********************************************************************
     * Parcelable Stuff
     **********************************************************************/
    
	public static final Parcelable.Creator<FSObject_StatList> CREATOR = new Parcelable.Creator<FSObject_StatList>() {
        public FSObject_StatList createFromParcel(Parcel in) {
            // Android calls this creator to rebuild an entry, which ends in readFromParcel.
            return new FSObject_StatList(in);
        }

        public FSObject_StatList[] newArray(int size) {
            return new FSObject_StatList[size];
        }
    };
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    	// Title, image and value in this order, which readFromParcel reads back the same way;
    	// writeString accepts null, so a missing string comes back as null.
    	out.writeString(getTitle());
    	out.writeString(getTitleImage());
    	out.writeInt(getValue());
    }

	public void readFromParcel(Parcel in) {
		mTitle = in.readString();
		mTitleImage = in.readString();
		mValue = in.readInt();
	}
}
