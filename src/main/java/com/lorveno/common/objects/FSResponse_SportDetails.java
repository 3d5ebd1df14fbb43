/*
 * Holds the sport details read from the "result" member of a JSON response, while FSResponse deals
 * with the other members. The object is also a Parcelable. getJsonAttribute hands each name to the
 * superclass first and takes "result" only if the superclass declines it. writeToParcel stores the
 * superclass state and then the details, and readFromParcel must read them back in that order.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;

public class FSResponse_SportDetails extends FSResponse implements Parcelable {
	/**
	 * This field has no initializer, so a value assigned by getJsonAttribute during the superclass
	 * constructor is not reset afterwards.
	 */
	protected FSObject_SportDetails mSportDetails;

	public FSResponse_SportDetails(JsonReader reader) throws IOException {
		super(reader);
	}

	@Override
	public boolean getJsonAttribute(JsonReader reader, String name)
			throws IOException {
		if (super.getJsonAttribute(reader, name) == true) {
			// Already handled by the super class
		} else if (name.equals("result")) {
			// Whatever value sits under "result" goes straight to FSObject_SportDetails, with no
			// token check.
			mSportDetails = new FSObject_SportDetails(reader);
		} else {
			return false;
		}
		return true;
	}

	public FSResponse_SportDetails() {
		// The no-argument constructor starts with an empty details object rather than null.
		mSportDetails = new FSObject_SportDetails();
	}

	public FSResponse_SportDetails(FSResponse_Error error,
			FSResponse_Metadata metadata, FSObject_SportDetails SportDetails) {
		mError = error;
		mMetadata = metadata;
		mSportDetails = SportDetails;
	}

	public FSResponse_SportDetails(FSResponse_SportDetails object) {
		super(object);
		// The copy points at the same details object as the source.
		mSportDetails = object.getSportDetails();
	}

	public FSResponse_SportDetails(Parcel in) {
		readFromParcel(in);
	}

	public FSObject_SportDetails getSportDetails() {
		return mSportDetails;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		// writeParcelable records the class name along with the data, and readParcelable uses the
		// class loader below to resolve it.
		out.writeParcelable(getSportDetails(), flags);
	}

	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		mSportDetails = in
				.readParcelable(FSObject_SportDetails.class.getClassLoader());
	}

	/**
	 * This is the public static CREATOR that Android requires to rebuild the object from a Parcel.
	 */
	public static final Parcelable.Creator<FSResponse_SportDetails> CREATOR = new Parcelable.Creator<FSResponse_SportDetails>() {
		public FSResponse_SportDetails createFromParcel(Parcel in) {
			return new FSResponse_SportDetails(in);
		}

		public FSResponse_SportDetails[] newArray(int size) {
			return new FSResponse_SportDetails[size];
		}
	};
}
