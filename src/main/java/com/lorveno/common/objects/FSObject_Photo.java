/*
 * Models a photo: an FSObject_Image plus the date it was taken. Its JSON constructor does its own
 * parsing and accepts either a flat object or one whose "photo" key holds the real fields, with
 * names first offered to FSObject_Image's getJsonAttribute chain. The date is appended after the
 * image's attributes when writing JSON, and after the image's fields in the Parcel.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;
import java.util.Date;

public class FSObject_Photo extends FSObject_Image implements Parcelable {
    protected Date mTakenAt;


    //----------

    public static FSObject_Photo objectFromJsonResponse(JsonReader reader) throws IOException {
        // Static factory that only wraps the JsonReader constructor.
        return new FSObject_Photo(reader);
    }
    
    //----------
    
    public FSObject_Photo(JsonReader reader) throws IOException {
        reader.beginObject();
        
        // Records whether the loop stepped into a nested "photo" object, so the matching extra
        // endObject can close it.
        boolean didHaveNestedObject = false;
        
        while (reader.hasNext()) {
            String name = reader.nextName();
            // Names claimed by FSObject_Image's getJsonAttribute chain are handled there first.
            // Only the remaining names reach the checks below.
            if (!super.getJsonAttribute(reader, name)) {
                if (name.equals("id")) {
                    mId = intFromReader(reader);
                } else if (name.equals("taken_at")) {
                    mTakenAt = dateFromString(stringFromReader(reader));
                } else if (name.equals("photo")) {
                    // On "photo", the loop enters the inner object and keeps reading, so the inner
                    // names are handled as if they were top-level. For
                    // {"photo":{"id":3,"taken_at":...}}, id and taken_at are read from the inner
                    // object.
                    didHaveNestedObject = true;
                    reader.beginObject();
                } else {
                    // Unsupported name, skipping
                    reader.skipValue();
                }
            }
        }
        
        reader.endObject();
        
        // After a nested "photo" object, the first endObject above closed the inner object and
        // this call closes the outer one.
        if (didHaveNestedObject) {
            reader.endObject();
        }
    }
    
    //----------
    
    public void writeJsonAttributes(JsonWriter writer) throws IOException {
        // taken_at follows the three image URL keys written by the parent.
        super.writeJsonAttributes(writer);
        
        writer.name("taken_at").value(stringFromDate(mTakenAt));
    }
    
    //----------

    public FSObject_Photo() {
        mTakenAt = null;
    }
    
    /**
     * Fields are set directly. The image argument becomes mUrl, and the stamp comes before the
     * thumbnail here, unlike in FSObject_Image's constructor.
     */
    public FSObject_Photo(int id,
                          Date takenAt,
                          String image,
                          String stamp,
                          String thumb) {
        mId = id;
        mTakenAt = takenAt;
        mUrl = image;
        mStamp = stamp;
        mThumb = thumb;
    }
    
    public FSObject_Photo(FSObject_Photo object) {
        super(object);
        
        mTakenAt = object.getTakenAt();
        mUrl = object.getUrl();
        mStamp = object.getStamp();
        mThumb = object.getThumb();
    }

    public FSObject_Photo(Parcel in) {
        readFromParcel(in);
    }
    
    //----------

    public Date getTakenAt() {
        return mTakenAt;
    }
    
    //----------
    
    // Parcelable
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The date follows the image fields as a Serializable, and readFromParcel reads it after
        // them in the same order.
        super.writeToParcel(out, flags);
        out.writeSerializable(getTakenAt());
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        mTakenAt = (Date)in.readSerializable();
    }

    public static final Parcelable.Creator<FSObject_Photo> CREATOR = new Parcelable.Creator<FSObject_Photo>() {
        public FSObject_Photo createFromParcel(Parcel in) {
            return new FSObject_Photo(in);
        }

        public FSObject_Photo[] newArray(int size) {
            return new FSObject_Photo[size];
        }
    };
}
