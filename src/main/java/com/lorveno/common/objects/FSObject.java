/*
 * Base model for server objects that carry an integer id. It reads the id from a JSON object,
 * writes it back as {"id": n}, and passes it through a Parcel as a single int. Equality and the
 * hash use only the id, so two objects with the same id are equal whatever else they hold, and any
 * two objects left at id 0 are equal as well.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import java.io.IOException;

public class FSObject extends FSObjectClass implements Parcelable {

	
	/**
	 * Rebuilds an object from a Parcel by reading back the single int that writeToParcel writes.
	 */
	public static final Parcelable.Creator<FSObject> CREATOR = new Parcelable.Creator<FSObject>() {
		@Override
		public FSObject createFromParcel(Parcel source) {
			return new FSObject(source);
		}

		@Override
		public FSObject[] newArray(int size) {
			return new FSObject[size];
		}
	};

	protected int mId = 0;

	public FSObject() {
		mId = 0;
	}

    public static FSObject objectFromJsonResponse(JsonReader reader) throws IOException {
        return new FSObject(reader);
    }

    public FSObject(JsonReader reader) throws IOException {

        // A JSON null is consumed and leaves the id at 0, so the reader moves on to the next
        // value.
        JsonToken token = reader.peek();
        if (token == JsonToken.NULL) {
            reader.skipValue();
            return;
        }

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // Keys that getJsonAttribute does not claim are skipped, and a subclass can claim more
            // keys by overriding it.
            if (!getJsonAttribute(reader, name))
                reader.skipValue();
        }
        reader.endObject();
    }

    @Override
    public boolean getJsonAttribute(JsonReader reader, String attrName) throws IOException {

        boolean gotAttribute = false;

        if (attrName.equals("id")) {
            // A non-number id, such as "12" sent as a string, is skipped and gives 0.
            mId = intFromReader(reader);
            gotAttribute = true;
        }

        return gotAttribute;
    }

    @Override
    public void writeMessage(JsonWriter writer) throws IOException {
        writer.beginObject();
        writeJsonAttributes(writer);
        writer.endObject();
    }

    @Override
    public void writeJsonAttributes(JsonWriter writer) throws IOException {
        writer.name("id").value(this.mId);
    }

	

	
	public FSObject(int id) {
		this.mId = id;
	}
	
	public FSObject(FSObject object) {
		this.mId = object.getId();
	}

	public FSObject(Parcel source) {
		readFromParcel(source);
	}
	

    public int getId() {
		return mId;
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FSObject)) {
			return false;
		}
		FSObject obj = (FSObject) o;
		return getId() == obj.getId(); 
	}

	@Override
	public int hashCode() {
		return getId();
	}
	
		
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the id is written, and readFromParcel must read in the same order.
		dest.writeInt(getId());
	}
	
	public void readFromParcel(Parcel source) {
		mId = source.readInt();
	}
}
