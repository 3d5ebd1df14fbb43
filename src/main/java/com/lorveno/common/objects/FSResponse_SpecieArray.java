/*
 * Turns the "result" array of a JSON response into a list of species, with FSResponse covering the
 * other members. The result can be moved through a Parcel. getJsonAttribute returns true for a
 * name it or the superclass consumed, and false otherwise. The Parcel methods store the superclass
 * state before the list and read them back in that same order.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

public class FSResponse_SpecieArray extends FSResponse implements Parcelable {
	/**
	 * This field has no initializer, because one would run after the superclass constructor and
	 * could reset a list parsed there.
	 */
	protected ArrayList<FSObject_Specie> mSpecies;

	public FSResponse_SpecieArray(JsonReader reader) throws IOException {
		super(reader);
	}

	@Override
	public boolean getJsonAttribute(JsonReader reader, String name)
			throws IOException {
		if (super.getJsonAttribute(reader, name) == true) {
			// Already handled by the super class
		} else if (name.equals("result")) {
			// Only a JSON array is parsed. Any other value, such as a number or null, is consumed
			// by skipValue so that the next name can be read.
			if (reader.peek() == JsonToken.BEGIN_ARRAY) {
				reader.beginArray();
				// Each "result" array starts a fresh list, so duplicate "result" keys leave only
				// the last array's species.
				mSpecies = new ArrayList<FSObject_Specie>();
				while (reader.hasNext()) {
					// Each constructor call has to stop at the end of one element, so that hasNext
					// correctly reports whether more elements remain.
					FSObject_Specie species = new FSObject_Specie(reader);
					mSpecies.add(species);
				}
				reader.endArray();
			} else {
				reader.skipValue();
			}
		} else {
			return false;
		}
		return true;
	}

	public FSResponse_SpecieArray() {
		mSpecies = new ArrayList<FSObject_Specie>();
	}

	public FSResponse_SpecieArray(FSResponse_Error error,
			FSResponse_Metadata metadata, ArrayList<FSObject_Specie> species) {
		mError = error;
		mMetadata = metadata;
		mSpecies = species;
	}

	public FSResponse_SpecieArray(FSResponse_SpecieArray object) {
		super(object);
		// The source and the copy refer to the same list.
		mSpecies = object.getSpecies();
	}

	public FSResponse_SpecieArray(Parcel in) {
		readFromParcel(in);
	}

	public ArrayList<FSObject_Specie> getSpecies() {
		return mSpecies;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		// This write must stay paired with readArrayList, which decodes the length-prefixed values
		// that writeArray emits.
		out.writeArray(getSpecies().toArray());
	}

	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		// The class loader is needed to locate FSObject_Specie's CREATOR when each element is
		// read.
		mSpecies = in.readArrayList(FSObject_Specie.class.getClassLoader());
	}

	public static final Parcelable.Creator<FSResponse_SpecieArray> CREATOR = new Parcelable.Creator<FSResponse_SpecieArray>() {
		public FSResponse_SpecieArray createFromParcel(Parcel in) {
			return new FSResponse_SpecieArray(in);
		}

		public FSResponse_SpecieArray[] newArray(int size) {
			return new FSResponse_SpecieArray[size];
		}
	};
}
