package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

public class FSResponse_ActivityArray extends FSResponse implements Parcelable {
	protected ArrayList<FSObject_Activity> mActivitys;
	protected int mNewActivities;
	
	public FSResponse_ActivityArray(JsonReader reader) throws IOException {
		super(reader);
	}
	
	public boolean getJsonAttribute(JsonReader reader, String name) throws IOException {
		if ( ! super.getJsonAttribute(reader, name)) {
			if (name.equals("result") && reader.peek() != JsonToken.BEGIN_ARRAY) {
				reader.skipValue();
			} else if (name.equals("result")) {
				// Only a JSON array is parsed here; any other value type is skipped above.
				reader.beginArray();
				mActivitys = new ArrayList<FSObject_Activity>();
				while(reader.hasNext()) {
					FSObject_Activity activity = new FSObject_Activity(reader);
					mActivitys.add(activity);
				}
				// After parsing, every activity in the response counts as new, so the new count
				// equals the list size.
				mNewActivities = mActivitys.size();
				reader.endArray();
			} else {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * This constructor intializes the Activitys attribute with an empty one
	 */
	public FSResponse_ActivityArray() {
		super();
		mActivitys = new ArrayList<FSObject_Activity>();
		mNewActivities = 0;
	}
	
	/**
	 * The long constructor
	 * 
	 * @param error An error object in the event there was a server error
	 * @param metadata The metadata for this request
	 * @param activitys The activity objects associated with this request
	 * @param newActivities The number of newly added Activity objects associated with this request
	 */
	public FSResponse_ActivityArray(FSResponse_Error error, FSResponse_Metadata metadata, ArrayList<FSObject_Activity> activitys, int newActivities) {
		// The no-argument superclass constructor sets default metadata, which is then replaced by
		// the argument.
		super();
		mError = error;
		mMetadata = metadata;
		mActivitys = activitys;
		mNewActivities = newActivities;
	}

	public FSResponse_ActivityArray(FSResponse_ActivityArray object) {
		super(object);
		// The copy shares the same list object, so changes through one response are seen through
		// the other.
		mActivitys = object.getActivitys();
		mNewActivities = object.getNewActivities();
	}
	
	/**
	 * Parcel Constructor
	 * @param in
	 */
	public FSResponse_ActivityArray(Parcel in) {
		readFromParcel(in);
	}
	
	
	/**
	 * @return An array of activity objects
	 */
	public ArrayList<FSObject_Activity> getActivitys() {
		return mActivitys;
	}
	
	
	/**
	 * @return The number of newly added activity objects
	 */
	public int getNewActivities() {
		return mNewActivities;
	}
	
	/**
	 * @param activities The number of newly added activity objects
	 */
	public void setNewActivities(int activities) {
		mNewActivities = activities;
	}
	
	
	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	
	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		// This throws if the list is null, for example when the JSON had no result field.
		out.writeArray(getActivitys().toArray());
		// The count is written after the array, and readFromParcel reads it in the same order.
		out.writeInt(mNewActivities);
	}
	
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		// The class loader lets readArrayList recreate the activity objects stored in the parcel.
		mActivitys = in.readArrayList(FSObject_Activity.class.getClassLoader());
		mNewActivities = in.readInt();
	}
	
	public static final Parcelable.Creator<FSResponse_ActivityArray> CREATOR
	        = new Parcelable.Creator<FSResponse_ActivityArray>() {
	    public FSResponse_ActivityArray createFromParcel(Parcel in) {
	        return new FSResponse_ActivityArray(in);
	    }

	    public FSResponse_ActivityArray[] newArray(int size) {
	        return new FSResponse_ActivityArray[size];
	    }
	};

}
