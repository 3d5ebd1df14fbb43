/*
 * Holds an email subject and body, read from and written to JSON and carried as a Parcel. Unlike
 * the FSObject subclasses, it parses its own JSON object through getJsonAttribute and writes its
 * own enclosing object in writeMessage.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;

public class FSObject_Email extends FSObjectClass implements Parcelable {
    protected String mSubject;
    protected String mBody;
    
    //----------
    
    public FSObject_Email() {
        // Both fields start as empty strings rather than null.
        mSubject = "";
        mBody = "";
    }
    
    /**
     * The reader must be positioned at the start of an object. Names getJsonAttribute does not
     * recognise have their values skipped, so the reader stays aligned, and endObject consumes the
     * closing brace.
     */
    public FSObject_Email(JsonReader reader) throws IOException {
        reader.beginObject();
        
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (!getJsonAttribute(reader, name)) {
                reader.skipValue();
            }
        }
        
        reader.endObject();
    }
    
    //----------
    
    public boolean getJsonAttribute(JsonReader reader, String name) throws IOException {
        if (name.equals("subject")) {
            mSubject = stringFromReader(reader);
        } else if (name.equals("body")) {
            mBody = stringFromReader(reader);
        } else {
            return false;
        }
        
        return true;
    }
    
    /**
     * Wraps the attributes in an object, so the output can be read back by the JsonReader
     * constructor.
     */
    public void writeMessage(JsonWriter writer) throws IOException {
        writer.beginObject();
        writeJsonAttributes(writer);
        writer.endObject();
    }
    
    public void writeJsonAttributes(JsonWriter writer) throws IOException {
        writer.name("subject").value(mSubject);
        writer.name("body").value(mBody);
    }
    
    //----------

    public FSObject_Email(String subject, String body) {
        mSubject = subject;
        mBody = body;
    }
    
    public FSObject_Email(FSObject_Email object) {
        mSubject = object.getSubject();
        mBody = object.getBody();
    }

    public FSObject_Email(Parcel in) {
        readFromParcel(in);
    }
    
    //----------

    public String getSubject() {
        return mSubject;
    }

    public String getBody() {
        return mBody;
    }
    
    /**
     * Two emails count as equal when their subjects are equal, whatever their bodies.
     */
    @Override
    public boolean equals(Object object) {
        FSObject_Email fsObject = (FSObject_Email)object;
        return getSubject().equals(fsObject.getSubject());
    }
    
    //----------
    
    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The subject is written before the body, and readFromParcel reads them in the same order.
        out.writeString(getSubject());
        out.writeString(getBody());
    }
    
    public void readFromParcel(Parcel in) {
        mSubject = in.readString();
        mBody = in.readString();
    }

    public static final Parcelable.Creator<FSObject_Email> CREATOR = new Parcelable.Creator<FSObject_Email>() {
        public FSObject_Email createFromParcel(Parcel in) {
            return new FSObject_Email(in);
        }

        public FSObject_Email[] newArray(int size) {
            return new FSObject_Email[size];
        }
    };
}
