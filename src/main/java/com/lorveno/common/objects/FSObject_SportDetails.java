/*
 * Holds seven integer counters for one sport and moves them between JSON, Parcel and copies, each
 * step building on the parent class's own handling. For JSON, getJsonAttribute first offers each
 * key to the superclass and only claims one of its seven keys if the parent declined it, while
 * writeJsonAttributes emits the parent's attributes before the same seven keys. For parcels,
 * writeToParcel and readFromParcel both put the parent's data first and then the seven counters in
 * one fixed order, so the two methods have to change together.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;

public class FSObject_SportDetails extends FSObject implements Parcelable {
	
	/**
	 * All seven counters start at zero in the no-argument constructor and otherwise change only
	 * through the JSON payload, the full constructor, a copy or a parcel; only mFollowersCount has
	 * a setter.
	 */
	protected int		mBlertsCount; 
	protected int		mBlertsCompleteCount; 
	protected int   	mBlertsWithIntelCount; 
	protected int		mBlertsWithSharedLocationCount; 
	protected int		mLocationTipsCount; 
	protected int		mFollowersCount; 
	protected int		mFollowingsCount; 
	
    /**********************************************************************
     * Json Static Functions
     **********************************************************************/
    
    public static FSObject_SportDetails objectFromJsonResponse(JsonReader reader) throws IOException {
		// Returns a new object parsed from the reader's current object, letting any IOException
		// from the reader pass through.
		return new FSObject_SportDetails(reader);
	}
    
    public FSObject_SportDetails(JsonReader reader) throws IOException {
		// Only the superclass constructor runs here, so any counter the JSON omits keeps Java's
		// default of zero.
		super(reader);
	}

    @Override
	public boolean getJsonAttribute(JsonReader reader, String name) throws IOException {
	    // Returning true means the key's value was consumed; the parent gets first claim, so a key
	    // it also knows never reaches the cases below.
	    if(super.getJsonAttribute(reader, name)) {
	    	// Superclass ok
	    } else {
	    	     // Each matched key reads its value with intFromReader; an unmatched key returns
	    	     // false and leaves its value unread in the reader.
	    	     if(name.equals("blerts_count")) 					mBlertsCount = intFromReader(reader);
	    	else if(name.equals("blerts_complete_count"))			mBlertsCompleteCount = intFromReader(reader);
	    	else if(name.equals("blerts_with_intel_count"))			mBlertsWithIntelCount = intFromReader(reader);
	    	else if(name.equals("blerts_with_shared_locations_count"))	mBlertsWithSharedLocationCount = intFromReader(reader);
	    	else if(name.equals("location_tips_count"))			mLocationTipsCount = intFromReader(reader);
	    	else if(name.equals("followers_count"))				mFollowersCount = intFromReader(reader);
	    	else if(name.equals("followings_count"))			mFollowingsCount = intFromReader(reader);
	    	else return false;
	    }
	    return true;
	}
    
    @Override
	public void writeJsonAttributes(JsonWriter writer) throws IOException {
    	// Parent attributes go first; the seven keys are the same strings getJsonAttribute
    	// matches, so output written here parses back into the same counters.
    	super.writeJsonAttributes(writer);
    	writer.name("blerts_count").value(getBlertsCount());
    	writer.name("blerts_complete_count").value(getBlertsCompleteCount());
    	writer.name("blerts_with_intel_count").value(getBlertsWithIntelCount());
    	writer.name("blerts_with_shared_locations_count").value(getBlertsWithSharedLocationCount());
    	writer.name("location_tips_count").value(getLocationTipsCount());
    	writer.name("followers_count").value(getFollowersCount());
    	writer.name("followings_count").value(getFollowingsCount());
	}
    
    /**********************************************************************
     * Constructors
     **********************************************************************/
    
    public FSObject_SportDetails() {
    	mBlertsCount = 0; 
    	mBlertsCompleteCount = 0;
    	mBlertsWithIntelCount = 0; 
    	mBlertsWithSharedLocationCount = 0;
    	mLocationTipsCount = 0;
    	mFollowersCount = 0;
    	mFollowingsCount = 0;
    }
    
    public FSObject_SportDetails(int id, String sport, int blertCount, int blertCompleteCount, 
    					   int blertIntelCount, int blertLocationCount, int pinsCount,
    					   int followersCount, int followingsCount) {
    	// The id goes to the parent; pinsCount fills mLocationTipsCount and blertLocationCount
    	// fills mBlertsWithSharedLocationCount.
    	super(id);
    	mBlertsCount = blertCount; 
    	mBlertsCompleteCount = blertCompleteCount;
    	mBlertsWithIntelCount = blertIntelCount; 
    	mBlertsWithSharedLocationCount = blertLocationCount;
    	mLocationTipsCount = pinsCount;
    	mFollowersCount = followersCount;
    	mFollowingsCount = followingsCount;
    }
    
    public FSObject_SportDetails(FSObject_SportDetails obj) {
    	// The parent part is copied through super(obj), then the seven counters are read through
    	// obj's getters.
    	super(obj);
    	mBlertsCount = obj.getBlertsCount(); 
    	mBlertsCompleteCount = obj.getBlertsCompleteCount();
    	mBlertsWithIntelCount = obj.getBlertsWithIntelCount(); 
    	mBlertsWithSharedLocationCount = obj.getBlertsWithSharedLocationCount();
    	mLocationTipsCount = obj.getLocationTipsCount();
    	mFollowersCount = obj.getFollowersCount();
    	mFollowingsCount = obj.getFollowingsCount();
    }
    
    public FSObject_SportDetails(Parcel in) {
    	// Every field is set by readFromParcel, which expects the parent data followed by the
    	// seven counters in writeToParcel's order.
    	readFromParcel(in);
    }
    
    /**********************************************************************
     * Getters
     **********************************************************************/
    
    public int getBlertsCount() {
		return mBlertsCount;
	}

	public int getBlertsCompleteCount() {
		return mBlertsCompleteCount;
	}

	public int getBlertsWithIntelCount() {
		return mBlertsWithIntelCount;
	}

	public int getBlertsWithSharedLocationCount() {
		return mBlertsWithSharedLocationCount;
	}

	public int getLocationTipsCount() {
		return mLocationTipsCount;
	}

	public int getFollowersCount() {
		return mFollowersCount;
	}
	
	public void setFollowersCount(int count) {
		mFollowersCount = count;
	}

	public int getFollowingsCount() {
		return mFollowingsCount;
	}

	/**********************************************************************
     * Parcelable Stuff
     **********************************************************************/
    
	public static final Parcelable.Creator<FSObject_SportDetails> CREATOR = new Parcelable.Creator<FSObject_SportDetails>() {
        public FSObject_SportDetails createFromParcel(Parcel in) {
            // Android calls this creator to rebuild an object from a parcel, which goes through
            // the Parcel constructor and readFromParcel.
            return new FSObject_SportDetails(in);
        }

        public FSObject_SportDetails[] newArray(int size) {
            return new FSObject_SportDetails[size];
        }
    };
    
    @Override
    public int describeContents() {
        // Zero reports that no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    	// Parent fields first, then the counters in declaration order; readFromParcel reads them
    	// back in the same order, and any mismatch would shift every later value.
    	super.writeToParcel(out, flags);
    	out.writeInt(getBlertsCount());
    	out.writeInt(getBlertsCompleteCount());
    	out.writeInt(getBlertsWithIntelCount());
    	out.writeInt(getBlertsWithSharedLocationCount());
    	out.writeInt(getLocationTipsCount());
    	out.writeInt(getFollowersCount());
    	out.writeInt(getFollowingsCount());
    }

	@Override
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		mBlertsCount = in.readInt();
		mBlertsCompleteCount = in.readInt();
		mBlertsWithIntelCount = in.readInt();
		mBlertsWithSharedLocationCount = in.readInt();
		mLocationTipsCount = in.readInt();
		mFollowersCount = in.readInt();
		mFollowingsCount = in.readInt();
	}
}
