/*
 * Response object holding a list of FSObject_Waterbody read from a JSON "result" array, on top of
 * the error and metadata kept by FSResponse. getJsonAttribute is asked about one attribute name at
 * a time and lets the parent try it first. Parcelling writes the parent's fields and then the
 * list, and readFromParcel reads them back in that same order.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

public class FSResponse_WaterbodyArray extends FSResponse implements Parcelable {

    protected ArrayList<FSObject_Waterbody> mWaterbodies;

    /**
     * Returns true when the parent or this class consumed the attribute's value; false means the
     * value is still unread on the reader and the caller must deal with it.
     */
    public boolean getJsonAttribute(JsonReader reader, String attributeName) throws IOException {
        boolean returnvalue = true;
        if (!super.getJsonAttribute(reader, attributeName)) {

            if (attributeName.equals("result")) {
                // A non-array "result" is skipped and still reported as handled, so
                // mWaterbodies stays as it was, possibly null.
                if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                    reader.beginArray();
                    // A new list is made for each array, so a repeated "result" key replaces
                    // earlier entries instead of adding to them.
                    mWaterbodies = new ArrayList<FSObject_Waterbody>();
                    while (reader.hasNext()) {
                        // Each element is consumed by the FSObject_Waterbody constructor, which
                        // must leave the reader just past that element for hasNext to work.
                        FSObject_Waterbody waterbody = new FSObject_Waterbody(reader);
                        mWaterbodies.add(waterbody);
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            } else {
                returnvalue = false;
            }
        }
        return returnvalue;
    }

    /**
     * This constructor does not set mWaterbodies itself, unlike the no-argument constructor, which
     * starts with an empty list.
     */
    public FSResponse_WaterbodyArray(JsonReader reader) throws IOException {
        super(reader);
    }

    public FSResponse_WaterbodyArray() {
        mWaterbodies = new ArrayList<FSObject_Waterbody>();
    }


    public FSResponse_WaterbodyArray(FSResponse_Error error, FSResponse_Metadata metadata, ArrayList<FSObject_Waterbody> waterbodies) {
        this.mError = error;
        this.mMetadata = metadata;
        this.mWaterbodies = waterbodies;
    }

    /**
     * The copy shares the source's list instance, so a change to either list shows in both.
     */
    public FSResponse_WaterbodyArray(FSResponse_WaterbodyArray object) {
        super(object);

        this.mWaterbodies = object.getWaterbodies();
    }

    public FSResponse_WaterbodyArray(Parcel in) {
        readFromParcel(in);
    }

    public ArrayList<FSObject_Waterbody> getWaterbodies() {
        return this.mWaterbodies;
    }


    /**
     * Parcelable creator
     */

    public static final Parcelable.Creator<FSResponse_WaterbodyArray> CREATOR = new Parcelable.Creator<FSResponse_WaterbodyArray>() {
        public FSResponse_WaterbodyArray createFromParcel(Parcel in) {
            return new FSResponse_WaterbodyArray(in);
        }

        public FSResponse_WaterbodyArray[] newArray(int size) {
            return new FSResponse_WaterbodyArray[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors or other special objects are flattened.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // Needs a non-null list; the elements follow the parent's fields so readFromParcel can
        // read them in the same order.
        out.writeArray(this.getWaterbodies().toArray());
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // The waterbody class loader lets the unparcelled elements be rebuilt as
        // FSObject_Waterbody.
        this.mWaterbodies = in.readArrayList(FSObject_Waterbody.class.getClassLoader());
    }

}
