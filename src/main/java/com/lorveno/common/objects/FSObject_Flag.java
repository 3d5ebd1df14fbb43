/*
 * Models a flag that links an FSObject id to a blert id. It is read from JSON through the parent's
 * per-name getJsonAttribute hook, adds blert_id when writing JSON, and appends that id after the
 * parent's fields in the Parcel.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;

public class FSObject_Flag extends FSObject implements Parcelable {
    /**
     * This holds the blert id from the "blert_id" key. It is 0 when the key is missing or the
     * object is built with the no-argument constructor.
     */
    protected int mBlertId;
    
    
    //----------
    
    public static FSObject_Flag objectFromJsonResponse(JsonReader reader) throws IOException {
        // Static factory that only wraps the JsonReader constructor.
        return new FSObject_Flag(reader);
    }

    //----------
    
    public FSObject_Flag() {
        mBlertId = 0;
    }

    /**
     * This sets the inherited mId directly instead of passing it to a parent constructor.
     */
    public FSObject_Flag(int id, int blertId) {
        mId = id;
        mBlertId = blertId;
    }

    public FSObject_Flag(JsonReader reader) throws IOException {
        super(reader);
    }
    
    //----------
    
    public boolean getJsonAttribute(JsonReader reader, String name) throws IOException {
        // The parent gets first claim on each name, and only "blert_id" is handled here. Other
        // names return false so the caller can skip them.
        if (super.getJsonAttribute(reader, name)) {
            return true;
        } else if (name.equals("blert_id")) {
            mBlertId = intFromReader(reader);
        } else {
            return false;
        }
        
        return true;
    }
    
    public void writeJsonAttributes(JsonWriter writer) throws IOException {
        super.writeJsonAttributes(writer);
        
        writer.name("blert_id").value(mBlertId);
    }
    
    //----------

    public FSObject_Flag(FSObject_Flag object) {
        // The parent copies its own fields before the blert id is taken from the source.
        super(object);
        mBlertId = object.getBlertId();
    }

    public FSObject_Flag(Parcel in) {
        readFromParcel(in);
    }
    
    //----------
    
    public int getBlertId() {
        return mBlertId;
    }
    
    //----------
    
    // Parcelable
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The blert id follows the parent's fields, and readFromParcel reads it in that position.
        super.writeToParcel(out, flags);
        out.writeInt(getBlertId());
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        mBlertId = in.readInt();
    }

    public static final Parcelable.Creator<FSObject_Flag> CREATOR = new Parcelable.Creator<FSObject_Flag>() {
        public FSObject_Flag createFromParcel(Parcel in) {
            return new FSObject_Flag(in);
        }

        public FSObject_Flag[] newArray(int size) {
            return new FSObject_Flag[size];
        }
    };
}
