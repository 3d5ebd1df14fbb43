/*
 * Holds one named statistic whose data array is parsed into one of three element types picked by
 * its type string: list entries, blerts or users. getJsonAttribute reads name and type as strings
 * and, on data, resets all three lists to empty and fills only the one that isList, isBlerts or
 * isUsers selects, so the type key has to come before data in the JSON object. The parcel methods
 * write and read name, type and the three lists in one shared order.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

public class FSObject_Stat extends FSObjectClass implements Parcelable {
	
	private String mName;
	private String mType; 
	/**
	 * After a JSON parse of data only the list matching the type holds entries and the other two
	 * are empty; after the no-argument constructor all three are null.
	 */
	private ArrayList<FSObject_StatList> mListData;
	private ArrayList<FSObject_Blert> mBlertData;
	private ArrayList<FSObject_User> mUserData;
	
    /**********************************************************************
     * Json Static Functions
     **********************************************************************/
    
    public static FSObject_Stat objectFromJsonResponse(JsonReader reader) throws IOException {
		return new FSObject_Stat(reader);
	}
    
    public FSObject_Stat(JsonReader reader) throws IOException {
		// Only the superclass constructor runs here, so an object whose JSON has no data key keeps
		// null lists.
		super(reader);
	}

    @Override
	public boolean getJsonAttribute(JsonReader reader, String name) throws IOException {
	    if(super.getJsonAttribute(reader, name)) {
	    	// Superclass ok
	    } else {
	    	     if(name.equals("name")) 	mName = stringFromReader(reader);
	    	else if(name.equals("type")) 	mType = stringFromReader(reader);
	    	else if(name.equals("data")) {
	    		// Fresh lists replace any earlier ones, so a second data key discards the elements
	    		// of the first.
	    		mBlertData = new ArrayList<FSObject_Blert>();
	    		mListData = new ArrayList<FSObject_StatList>();
	    		mUserData = new ArrayList<FSObject_User>();
	    		reader.beginArray();
	    		// The branch depends on mType as parsed so far; with no type or an unknown one,
	    		// none of the three branches runs.
	    		if(isList()) {
	    			while (reader.hasNext()) {
			        	FSObject_StatList statMeta = new FSObject_StatList(reader);
			        	mListData.add(statMeta);
			        }
	    		} else if(isBlerts()) {
	    			while (reader.hasNext()) {
	    				// Null array entries are skipped, so data [null, {...}] with type users
	    				// yields a user list of one element.
	    				if(reader.peek() == JsonToken.NULL) {
	    					reader.skipValue();
	    				} else {
				        	FSObject_Blert blert = new FSObject_Blert(reader);
				        	mBlertData.add(blert);
	    				}
			        }
	    		} else if(isUsers()) {
	    			while (reader.hasNext()) {
	    				if(reader.peek() == JsonToken.NULL) {
	    					reader.skipValue();
	    				} else {
				        	FSObject_User user = new FSObject_User(reader);
				        	mUserData.add(user);
	    				}
			        }
	    		}
	    		reader.endArray();
	    	} else return false;
	    }
	    return true;
	}

    /**********************************************************************
     * Constructors
     **********************************************************************/
    
    public FSObject_Stat() {
        mName = null;
        mType = null; 
        mListData = null;
        mBlertData = null;
        mUserData = null;
    }
    
    public FSObject_Stat(String name, String type, ArrayList<FSObject_StatList> listStats, 
    		ArrayList<FSObject_Blert> blerts, ArrayList<FSObject_User> users) {
        mName = name;
        mType = type; 
        mListData = listStats;
        mBlertData = blerts;
        mUserData = users;
    }
    
    public FSObject_Stat(FSObject_Stat obj) {
        // The copy shares the three list instances with obj, since the getters return the fields
        // themselves; a change made to a list through one object shows in the other.
        mName = obj.getName();
        mType = obj.getType(); 
        mListData = obj.getListData();
        mBlertData = obj.getBlertData();
        mUserData = obj.getUserData();
    }
    
    public FSObject_Stat(Parcel in) {
    	readFromParcel(in);
    }
    
    /**********************************************************************
     * Getters
     **********************************************************************/
    
    public String getName() {
		return mName;
    }

    public String getType() {
		return mType;
    }

    public ArrayList<FSObject_StatList> getListData() {
		return mListData;
	}
    
    public ArrayList<FSObject_Blert> getBlertData() {
		return mBlertData;
	}
    
    public ArrayList<FSObject_User> getUserData() {
		return mUserData;
	}
    
    /**********************************************************************
     * Functions
     **********************************************************************/
    
    public boolean isList() {
    	// A null type gives false instead of throwing, and matching is exact and case-sensitive,
    	// so "List" does not count as a list.
    	return (mType != null) ? mType.equals("list") : false;
    }
    
    public boolean isBlerts() {
    	return (mType != null) ? mType.equals("blerts") : false;
    }
    
    public boolean isUsers() {
    	return (mType != null) ? mType.equals("users") : false;
    }
    
    /**********************************************************************
     * Parcelable Stuff
     **********************************************************************/
    
    public static final Parcelable.Creator<FSObject_Stat> CREATOR = new Parcelable.Creator<FSObject_Stat>() {
        public FSObject_Stat createFromParcel(Parcel in) {
            return new FSObject_Stat(in);
        }

        public FSObject_Stat[] newArray(int size) {
            return new FSObject_Stat[size];
        }
    };
    
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This writes no superclass fields; a null list is written as null and read back as null.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
    	out.writeString(getName());
    	out.writeString(getType());
    	// toArray turns each list into an Object[] for writeArray, which writes each element as a
    	// value, so elements must be a kind Parcel can write, such as a Parcelable.
    	out.writeArray(getListData() != null ? getListData().toArray() : null);
    	out.writeArray(getBlertData() != null ? getBlertData().toArray() : null);
    	out.writeArray(getUserData() != null ? getUserData().toArray() : null);
    }

	public void readFromParcel(Parcel in) {
		mName = in.readString();
		mType = in.readString();
		// Each list is read with its element class's loader so the parcelled elements can be
		// recreated; the order name, type, list, blerts, users must match writeToParcel.
		mListData = in.readArrayList(FSObject_StatList.class.getClassLoader());
		mBlertData = in.readArrayList(FSObject_Blert.class.getClassLoader());
		mUserData = in.readArrayList(FSObject_User.class.getClassLoader());
	}
}
