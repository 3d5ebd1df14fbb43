/*
 * Models an image as three URL strings, mapped to and from the JSON keys "image_url", "thumb_url"
 * and "stamp_url". JSON parsing runs through the FSObject parent's per-name getJsonAttribute hook.
 * The Parcel methods write and read the three strings in matching order. FSObject_Photo extends
 * this class and reuses both the parsing chain and the JSON writer.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;

public class FSObject_Image extends FSObject implements Parcelable {
    protected String mUrl;
    protected String mThumb;
    protected String mStamp;
    

    //----------
    
    public FSObject_Image(JsonReader reader) throws IOException {
        super(reader);
    }
    
    //----------
    
    public boolean getJsonAttribute(JsonReader reader, String name) throws IOException {
        // A name the parent recognises is taken before the URL keys are checked. An unknown name
        // returns false.
        if (super.getJsonAttribute(reader, name)) {
            return true;
        } else if (name.equals("image_url")) {
            mUrl = stringFromReader(reader);
        } else if (name.equals("thumb_url")) {
            mThumb = stringFromReader(reader);
        } else if (name.equals("stamp_url")) {
            mStamp = stringFromReader(reader);
        } else {
            return false;
        }
        
        return true;
    }
    
    public void writeJsonAttributes(JsonWriter writer) throws IOException {
        super.writeJsonAttributes(writer);
        
        // JSON key names differ from the field names: mUrl is stored under "image_url". Null
        // fields are passed to the writer as they are.
        writer.name("image_url").value(mUrl);
        writer.name("thumb_url").value(mThumb);
        writer.name("stamp_url").value(mStamp);
    }

    //----------

    public FSObject_Image() {
        mUrl = null;
        mThumb = null;
        mStamp = null;
    }
    
    /**
     * The arguments go in the order full image, thumbnail, stamp. FSObject_Photo's constructor
     * takes the stamp before the thumbnail.
     */
    public FSObject_Image(String url,
                          String thumb,
                          String stamp) {
        mUrl = url;
        mThumb = thumb;
        mStamp = stamp;
    }

    public FSObject_Image(FSObject_Image object) {
        mUrl = object.getUrl();
        mThumb = object.getThumb();
        mStamp = object.getStamp();
    }

    public FSObject_Image(Parcel in) {
        readFromParcel(in);
    }
    
    //----------
    
    public String getUrl() {
        return mUrl;
    }

    public String getThumb() {
        return mThumb;
    }
    
    public String getStamp() {
        return mStamp;
    }
    
    //----------
    
    // Parcelable
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The three URLs are written in the same order readFromParcel reads them: url, thumb,
        // stamp.
        out.writeString(getUrl());
        out.writeString(getThumb());
        out.writeString(getStamp());
    }

    @Override
    public void readFromParcel(Parcel in) {
        mUrl = in.readString();
        mThumb = in.readString();
        mStamp = in.readString();
    }

    public static final Parcelable.Creator<FSObject_Image> CREATOR = new Parcelable.Creator<FSObject_Image>() {
        public FSObject_Image createFromParcel(Parcel in) {
            return new FSObject_Image(in);
        }

        public FSObject_Image[] newArray(int size) {
            return new FSObject_Image[size];
        }
    };
}
