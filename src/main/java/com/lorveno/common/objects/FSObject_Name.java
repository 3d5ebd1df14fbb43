/*
 * Models a named entry with a blert count. It is read from JSON through the FSObject parent's
 * per-name getJsonAttribute hook, and written back with "name" and "blert_count" after the
 * parent's attributes. In the Parcel it stores the name and count after the parent's fields, and
 * reads them back in that order.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;

public class FSObject_Name extends FSObject implements Parcelable {
    protected String mName;
    protected int mBlertCount;
    
    
    //----------

    public FSObject_Name() {
        mName = null;
        // Without a "blert_count" key, or when built with this constructor, the count is 0 and the
        // name null.
        mBlertCount = 0;
    }
    
    /**
     * The id goes straight into the inherited mId field rather than through a parent constructor.
     */
    public FSObject_Name(int id, String name, int blertCount) {
        mId = id;
        mName = name;
        mBlertCount = blertCount;
    }
    
    public FSObject_Name(JsonReader reader) throws IOException {
        super(reader);
    }

    //----------
    
    public boolean getJsonAttribute(JsonReader reader, String name) throws IOException {
        // The parent sees each name first. Only "name" and "blert_count" are handled here, and
        // other names return false.
        if (super.getJsonAttribute(reader, name)) {
            return true;
        } else if (name.equals("name")) {
            mName = stringFromReader(reader);
        } else if (name.equals("blert_count")) {
            mBlertCount = intFromReader(reader);
        } else {
            return false;
        }
        
        return true;
    }
    
    public void writeJsonAttributes(JsonWriter writer) throws IOException {
        super.writeJsonAttributes(writer);
        
        writer.name("name").value(mName);
        writer.name("blert_count").value(mBlertCount);
    }

    //----------
    
    public FSObject_Name(FSObject_Name object) {
        // The parent copies its own fields, then the name string and count are taken from the
        // source.
        super(object);
        mName = object.getName();
        mBlertCount = object.getBlertCount();
    }
    
    public FSObject_Name(Parcel in) {
        readFromParcel(in);
    }
    
    //----------

    public String getName() {
        return mName;
    }
    
    public int getBlertCount() {
        return mBlertCount;
    }
    
    //----------
    
    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order of the parent's fields, then the name, then the count must stay the same as in
        // readFromParcel.
        super.writeToParcel(out, flags);
        out.writeString(getName());
        out.writeInt(getBlertCount());
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        mName = in.readString();
        mBlertCount = in.readInt();
    }

    public static final Parcelable.Creator<FSObject_Name> CREATOR = new Parcelable.Creator<FSObject_Name>() {
        public FSObject_Name createFromParcel(Parcel in) {
            return new FSObject_Name(in);
        }

        public FSObject_Name[] newArray(int size) {
            return new FSObject_Name[size];
        }
    };
}
