package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;

/**
 * This class is used to represent a water body data object
 *
 */
public class FSObject_Waterbody extends FSObject_Name implements Parcelable
{
	protected String mState;
	protected String mSecondaryText;
	protected double mLatitude;
	protected double mLongitude;
	protected FSObject_Image mMapImage;
	protected FSObject_Image mTipImage;
	
	public static FSObject_Waterbody objectFromJsonResponse(JsonReader reader)
			throws IOException {
		return new FSObject_Waterbody(reader);
	}
	
	/**
	 * The superclass constructor reads the whole JSON object and dispatches each field name to
	 * getJsonAttribute, so the fields of this class are filled in during that call.
	 */
	public FSObject_Waterbody(JsonReader reader) throws IOException {
		super(reader);
	}

	public boolean getJsonAttribute(JsonReader reader, String name)
			throws IOException {
		// store the attribute if it belongs to this object
		if ( ! super.getJsonAttribute(reader, name)) {
			if (name.equals("latitude")) {
				mLatitude = doubleFromReader(reader);
			} else if (name.equals("longitude")) {
				mLongitude = doubleFromReader(reader);
			} else if (name.equals("state")) {
				mState = stringFromReader(reader);
			} else if (name.equals("secondary_text")) {
				mSecondaryText = stringFromReader(reader);
			} else if (name.equals("map_image")) {
				mMapImage = new FSObject_Image(reader);
			} else if (name.equals("tip_image")) {
				mTipImage = new FSObject_Image(reader);
			} else {
				// Returning false tells the caller this name was not consumed, so it must skip the
				// value itself.
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Latitude, longitude, state and secondary text are always written, even when null or zero,
	 * while the two images are written only when present.
	 */
	public void writeJsonAttributes(JsonWriter writer) throws IOException {
		super.writeJsonAttributes(writer);
		writer.name("latitude").value(mLatitude);
		writer.name("longitude").value(mLongitude);
		writer.name("state").value(mState);
		writer.name("secondary_text").value(mSecondaryText);
		if (mMapImage != null) {
			writer.name("map_image");
			mMapImage.writeMessage(writer);
		}
		if (mTipImage != null) {
			writer.name("tip_image");
			mTipImage.writeMessage(writer);
		}
	}
	
	/**
	 * Basic Constructor
	 */
	public FSObject_Waterbody()
	{
		mState = null;
		mSecondaryText = null;
		mLatitude = 0;
		mLongitude = 0;
		mMapImage = null;
		mTipImage = null;
	}
	
	/**
	 * The long constructor
	 * 
	 * @param id Waterbody id
	 * @param name The full name
	 * @param state The State in which the waterbody is located in
	 * @param latitude The waterbody latitude
	 * @param longitude The waterbody longitude
	 * @param blertCount The number of Blerts associated with this water body
	 * @param secondaryText The secondary or tertiary text for the water body
	 * @param mapImage The Image location to generate the small map from
	 * @param tipImage The tip image
	 */
	public FSObject_Waterbody(int id, String name, String state, double latitude, double longitude, int blertCount, String secondaryText, FSObject_Image mapImage, FSObject_Image tipImage)
	{
		// This constructor does not call a superclass constructor with arguments, so id, name and
		// blert count are set directly on the inherited fields.
		mId = id;
		mName = name;
		mState = state;
		mLatitude = latitude;
		mLongitude = longitude;
		mBlertCount = blertCount;
		mSecondaryText = secondaryText;
		mMapImage = mapImage;
		mTipImage = tipImage;
	}
	
	/**
	 * This construcotr is used to create a Waterbody from a Waterbody
	 * @param object
	 */
	public FSObject_Waterbody(FSObject_Waterbody object)
	{
		super(object);
		mState = object.getState();
		mSecondaryText = object.getSecondaryText();
		mLatitude = object.getLatitude();
		mLongitude = object.getLongitude();
		mMapImage = object.getMapImage();
		mTipImage = object.getTipImage();
	}
	
	/**
	 * Parcel Constructor
	 * @param in
	 */
	public FSObject_Waterbody(Parcel in) {
		// Fields are read back in the exact order writeToParcel wrote them; the two must change
		// together.
		readFromParcel(in);
	}
	
	/**
	 * This method creates a dummy waterbody object when only the name of a waterbody is known
	 * @param name The Waterbody name
	 */
	public FSObject_Waterbody(String name)
	{
		mState = null;
		mSecondaryText = null;
		mLatitude = 0;
		mLongitude = 0;
		mMapImage = null;
		mTipImage = null;
		
		mName = name;
		// An id of zero marks a waterbody known only by name.
		mId = 0;
	}
	
	
	/**
	 * @return The waterbody's state
	 */
	public String getState()
	{
		return mState;
	}
	
	/**
	 * @return The waterbody's secondary or tertiary data
	 */
	public String getSecondaryText()
	{
		return mSecondaryText;
	}
	
	/**
	 * @return The waterbody's latitude
	 */
	public double getLatitude()
	{
		return mLatitude;
	}
	
	/**
	 * @return The waterbody's longitude
	 */
	public double getLongitude()
	{
		return mLongitude;
	}
	
	/**
	 * @return The waterbody's Map Image (if there is one)
	 */
	public FSObject_Image getMapImage()
	{
		return mMapImage;
	}
	
	/**
	 * @return The waterbody's Tip Image (if there is one)
	 */
	public FSObject_Image getTipImage()
	{
		return mTipImage;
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
		// The superclass fields go first, so readFromParcel must also call the superclass before
		// reading the fields of this class.
		super.writeToParcel(out, flags);
		out.writeString(getState());
		out.writeString(getSecondaryText());
		out.writeDouble(getLatitude());
		out.writeDouble(getLongitude());
		// Either image may be null; writeParcelable accepts null and readParcelable then returns
		// null.
		out.writeParcelable(getMapImage(), flags);
		out.writeParcelable(getTipImage(), flags);
	}
	
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		mState = in.readString();
		mSecondaryText = in.readString();
		mLatitude = in.readDouble();
		mLongitude = in.readDouble();
		// The class loader of the image class is passed so the parcel can recreate image objects.
		mMapImage = in.readParcelable(FSObject_Image.class.getClassLoader());
		mTipImage = in.readParcelable(FSObject_Image.class.getClassLoader());
	}
	
	public static final Parcelable.Creator<FSObject_Waterbody> CREATOR
	        = new Parcelable.Creator<FSObject_Waterbody>() {
	    public FSObject_Waterbody createFromParcel(Parcel in) {
	        return new FSObject_Waterbody(in);
	    }

	    public FSObject_Waterbody[] newArray(int size) {
	        return new FSObject_Waterbody[size];
	    }
	};

}
