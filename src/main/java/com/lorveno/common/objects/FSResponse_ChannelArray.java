package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

public class FSResponse_ChannelArray extends FSResponse implements Parcelable {
	protected ArrayList<FSObject_Channel> mChannels;
	
	public FSResponse_ChannelArray(JsonReader reader) throws IOException {
		super(reader);
	}
	
	public boolean getJsonAttribute(JsonReader reader, String name) throws IOException {
		if ( ! super.getJsonAttribute(reader, name)) {
			// a result that is not an array is left to the caller to skip
			if (name.equals("result") && reader.peek() == JsonToken.BEGIN_ARRAY) {
				reader.beginArray();
				// The list is created only when an array is present, so it stays null if the
				// result field is absent or is not an array.
				mChannels = new ArrayList<FSObject_Channel>();
				while(reader.hasNext()) {
					FSObject_Channel channel = new FSObject_Channel(reader);
					mChannels.add(channel);
				}
				reader.endArray();
			} else {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * This constructor intializes the Channels attribute with an empty one
	 */
	public FSResponse_ChannelArray() {
		super();
		mChannels = new ArrayList<FSObject_Channel>();
	}
	
	/**
	 * The Long Constructor
	 * 
	 * @param error An error object in the event there was a server error
	 * @param metadata The metadata for this request
	 * @param channels The channel objects associated with this request
	 */
	public FSResponse_ChannelArray(FSResponse_Error error, FSResponse_Metadata metadata, ArrayList<FSObject_Channel> channels) {
		super();
		mError = error;
		mMetadata = metadata;
		mChannels = channels;
	}

	/**
	 * The Copy Constructor
	 * 
	 * @param object
	 */
	public FSResponse_ChannelArray(FSResponse_ChannelArray object) {
		super(object);
		mChannels = object.getChannels();
	}
	
	/**
	 * Parcel Constructor
	 * @param in
	 */
	public FSResponse_ChannelArray(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * @return The array of channel objects for this request
	 */
	public ArrayList<FSObject_Channel> getChannels() {
		return mChannels;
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
		// This throws if the list is null, which happens when the JSON gave no array result.
		out.writeArray(getChannels().toArray());
	}
	
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		// The class loader lets readArrayList recreate the channel objects in the parcel.
		mChannels = in.readArrayList(FSObject_Channel.class.getClassLoader());
	}
	
	public static final Parcelable.Creator<FSResponse_ChannelArray> CREATOR
	        = new Parcelable.Creator<FSResponse_ChannelArray>() {
	    public FSResponse_ChannelArray createFromParcel(Parcel in) {
	        return new FSResponse_ChannelArray(in);
	    }

	    public FSResponse_ChannelArray[] newArray(int size) {
	        return new FSResponse_ChannelArray[size];
	    }
	};

}
