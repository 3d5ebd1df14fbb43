/*
 * Collects the sponsors listed under the "result" member of a JSON response, and relies on
 * FSResponse for the remaining members. The class implements Parcelable so the response can cross
 * component boundaries. Parsing happens through getJsonAttribute, which tries the superclass
 * first. writeToParcel stores the superclass state and then the sponsor array, and readFromParcel
 * reads them in the same order into a new ArrayList.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

public class FSResponse_SponsorArray extends FSResponse implements Parcelable {
	/**
	 * This field has no initializer, so a list built during the superclass constructor is not
	 * replaced after that constructor returns.
	 */
	protected ArrayList<FSObject_Sponsor> mSponsors;

	public FSResponse_SponsorArray(JsonReader reader) throws IOException {
		super(reader);
	}

	@Override
	public boolean getJsonAttribute(JsonReader reader, String name)
			throws IOException {
		if (super.getJsonAttribute(reader, name) == true) {
			// Already handled by the super class
		} else if (name.equals("result")) {
			// Non-array "result" values are skipped, so mSponsors may stay null after JSON
			// parsing.
			if (reader.peek() == JsonToken.BEGIN_ARRAY) {
				reader.beginArray();
				// "result": [] yields an empty list, while "result": [{...},{...}] yields two
				// sponsors. A repeated "result" array discards the earlier list.
				mSponsors = new ArrayList<FSObject_Sponsor>();
				while (reader.hasNext()) {
					// FSObject_Sponsor has to consume exactly one array element so that endArray
					// finds the closing bracket.
					FSObject_Sponsor sponsors = new FSObject_Sponsor(reader);
					mSponsors.add(sponsors);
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

	public FSResponse_SponsorArray() {
		mSponsors = new ArrayList<FSObject_Sponsor>();
	}

	public FSResponse_SponsorArray(FSResponse_Error error,
			FSResponse_Metadata metadata, ArrayList<FSObject_Sponsor> sponsors) {
		mError = error;
		mMetadata = metadata;
		// The list passed in is kept as the same instance, not copied.
		mSponsors = sponsors;
	}

	public FSResponse_SponsorArray(FSResponse_SponsorArray object) {
		super(object);
		mSponsors = object.getSponsors();
	}

	public FSResponse_SponsorArray(Parcel in) {
		// Only the implicit no-argument superclass constructor runs before the parcel is read.
		// mSponsors therefore comes solely from the parcel.
		readFromParcel(in);
	}

	public ArrayList<FSObject_Sponsor> getSponsors() {
		return mSponsors;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		// Elements are encoded with Parcel.writeValue, so FSObject_Sponsor must be a type it
		// accepts.
		out.writeArray(getSponsors().toArray());
	}

	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		mSponsors = in.readArrayList(FSObject_Sponsor.class.getClassLoader());
	}

	/**
	 * Android uses this public static CREATOR to unparcel the object and to allocate arrays of it.
	 */
	public static final Parcelable.Creator<FSResponse_SponsorArray> CREATOR = new Parcelable.Creator<FSResponse_SponsorArray>() {
		public FSResponse_SponsorArray createFromParcel(Parcel in) {
			return new FSResponse_SponsorArray(in);
		}

		public FSResponse_SponsorArray[] newArray(int size) {
			return new FSResponse_SponsorArray[size];
		}
	};
}
