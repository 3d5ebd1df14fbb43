/*
 * Represents a user profile on top of the parent name object: full name, resume link, avatar
 * image, home region, bio and its link, join date, reputation stars and a list of capability
 * strings. JSON parsing gives the parent first claim on each key, then fills these fields, parsing
 * nested avatar and region objects and turning member_since into a Date; writing emits the
 * parent's attributes first. Capability checks such as isGold all go through getCapabilities,
 * which creates the list on first use, and the parcel methods write and read the parent data and
 * nine fields in the same order.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.lorveno.common.controllers.FSAuthController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class FSObject_User extends FSObject_Name implements Parcelable {

    /**
     * The no-argument constructor fills avatar and region with empty objects, but the JSON and
     * full constructors can leave them null, which is why writeJsonAttributes checks them before
     * writing.
     */
    protected FSObject_Image       mAvatar;
    protected FSObject_Region      mRegion;
    /**
     * Null until parsed, read from a parcel or first touched through getCapabilities.
     */
    protected ArrayList<String>    mCapabilities;
    protected String    		   mFullname;
    protected String			   mResumeUrl;
    protected String    		   mBio;
    protected String		       mBioLink;
    protected Date      		   mMemberSince;
    protected int			       mReputationStars;
    
	/**
	 * Capability strings matched exactly against the entries of mCapabilities by the is methods
	 * below.
	 */
	public static final String kUserAbilityGold    = "gold";
	public static final String kUserAbilityPro     = "pro";
	public static final String kUserAbilitySponsor = "sponsor";
	public static final String kUserAbilityAdmin   = "admin";
	public static final String kUserAbilityStaff   = "staff";
    
    /**********************************************************************
     * Json Static Functions
     **********************************************************************/
    
    public static FSObject_User objectFromJsonResponse(JsonReader reader) throws IOException {
		return new FSObject_User(reader);
	}
    
    public FSObject_User(JsonReader reader) throws IOException {
		super(reader);
	}

    @Override
	public boolean getJsonAttribute(JsonReader reader, String name) throws IOException {
	    if(super.getJsonAttribute(reader, name)) {
	    	// Superclass ok
	    } else {
	    	     // The name key fills the inherited mName only when the parent did not already
	    	     // claim it.
	    	     if(name.equals("name")) 						mName = stringFromReader(reader);
	    	else if(name.equals("full_name")) 					mFullname = stringFromReader(reader);
	    	else if(name.equals("resume_url")) 					mResumeUrl = stringFromReader(reader);
	    	else if(name.equals("avatar")) 						mAvatar = new FSObject_Image(reader);
	    	else if(name.equals("home_region")) {
	    		 // A home_region that is not an object is skipped here.
	    		 if(reader.peek() == JsonToken.BEGIN_OBJECT) {	mRegion = new FSObject_Region(reader); } 
	    		 else reader.skipValue();
	    	}
	    	else if(name.equals("capabilities")) {
	    		// Each parse builds a new list, so capabilities from an earlier payload are
	    		// replaced rather than merged; entries keep their array order, duplicates
	    		// included.
	    		reader.beginArray();
	    		mCapabilities = new ArrayList<String>();
	    		while (reader.hasNext()) {
	    			mCapabilities.add(stringFromReader(reader));
	    		}
	    		reader.endArray();
	    	}
	    	else if(name.equals("bio")) 						mBio = stringFromReader(reader);
	    	else if(name.equals("bio_link")) 					mBioLink = stringFromReader(reader);
	    	else if(name.equals("reputation_stars")) 			mReputationStars = intFromReader(reader);
	    	else if(name.equals("member_since")) 				mMemberSince = dateFromString(stringFromReader(reader));
	    	else return false;
	    }
	    return true;
	}
    
    @Override
	public void writeJsonAttributes(JsonWriter writer) throws IOException {
    	super.writeJsonAttributes(writer);
    	writer.name("name").value(mName);
    	writer.name("full_name").value(mFullname);
    	writer.name("resume_url").value(mResumeUrl);
    	// blert_count is written from the inherited mBlertCount, not from a field of this class.
    	writer.name("blert_count").value(mBlertCount);
    	// Nested objects are written only when present, each through its own writeMessage.
    	if(mAvatar!=null) { writer.name("avatar"); mAvatar.writeMessage(writer); }
    	if(mRegion!=null) { writer.name("home_region"); mRegion.writeMessage(writer); }
    	writer.name("bio").value(mBio);
    	writer.name("bio_link").value(mBioLink);
    	writer.name("member_since").value(stringFromDate(mMemberSince));
    	writer.name("reputation_stars").value(mReputationStars);
	}
    
    /**********************************************************************
     * Constructors
     **********************************************************************/
    
    public FSObject_User() {
    	mAvatar = new FSObject_Image();
    	mRegion = new FSObject_Region();
    	mFullname = null;
    	mResumeUrl = null;
    	mBio = null;
    	mBioLink = null;
    	mMemberSince = null;
    	mReputationStars = 0;
    }
    
    public FSObject_User(int id, String name, String fullname, String resumeUrl, FSObject_Image avatar, 
    					 FSObject_Region region,  String bio,  String bioLink, Date joinDate, int stars) {
    	// mId is set directly after the parent's no-argument constructor, and capabilities stay
    	// null until first use.
    	mId = id;
    	mName = name;
    	mFullname = fullname;
    	mResumeUrl = resumeUrl;
    	mAvatar = avatar;
    	mRegion = region;
    	mBio = bio;
    	mBioLink = bioLink;
    	mMemberSince = joinDate;
    	mReputationStars = stars;
    }
    
    public FSObject_User(FSObject_User obj) {
    	// The copy shares the avatar, region and date instances with obj, because the getters
    	// return the stored references.
    	super(obj);
    	mFullname = obj.getFullname();
    	mResumeUrl = obj.getResumeUrl();
    	mAvatar = obj.getAvatar();
    	mRegion = obj.getRegion();
    	mBio = obj.getBio();
    	mBioLink = obj.getBioLink();
    	mMemberSince = obj.getMemberSince();
    	mReputationStars = obj.getReputationStars();
    }
    
    public FSObject_User(Parcel in) {
    	readFromParcel(in);
    }
    
    /**********************************************************************
     * Getters
     **********************************************************************/
    
    public boolean isMe() {
    	// False whenever nobody is signed in, whatever this user's id is; otherwise it compares
    	// the signed-in user's id with this id.
    	return FSAuthController.getInstance().isAuthenticated() 
    			&& FSAuthController.getInstance().getUserId()==this.getId();
    }
    
    public String getFullname() {
		return mFullname;
	}

	public String getResumeUrl() {
		return mResumeUrl;
	}

	public FSObject_Image getAvatar() {
		return mAvatar;
	}

	public FSObject_Region getRegion() {
		return mRegion;
	}

	public String getBio() {
		return mBio;
	}

	public String getBioLink() {
		return mBioLink;
	}

	public Date getMemberSince() {
		return mMemberSince;
	}

	public int getReputationStars() {
		return mReputationStars;
	}
	
	public ArrayList<String> getCapabilities() {
		// Creating the list on demand means callers never get null, so isGold and the other checks
		// can call contains directly.
		if(mCapabilities==null) mCapabilities = new ArrayList<String>();
		return mCapabilities;
	}
	
	public boolean isGold() {
		return getCapabilities().contains(kUserAbilityGold);
	}
	
	public boolean isPro() {
		return getCapabilities().contains(kUserAbilityPro);
	}
	
	public boolean isSponsor() {
		return getCapabilities().contains(kUserAbilitySponsor);
	}
	
	public boolean isAdmin() {
		return getCapabilities().contains(kUserAbilityAdmin);
	}
	
	public boolean isStaff() {
		return getCapabilities().contains(kUserAbilityStaff);
	}
	
	public void setGold() {
		// isGold runs first and, through getCapabilities, creates the list if it was null, so the
		// add below cannot hit a null list; the check also stops the entry from being added twice.
		if(!isGold()) {
			mCapabilities.add(kUserAbilityGold);
		}
	}
	
	public void setSponsor() {
		if(!isSponsor()) {
			mCapabilities.add(kUserAbilitySponsor);
		}
	}
	 
    /**********************************************************************
     * Parcelable Stuff
     **********************************************************************/
    
	public static final Parcelable.Creator<FSObject_User> CREATOR = new Parcelable.Creator<FSObject_User>() {
        public FSObject_User createFromParcel(Parcel in) {
            return new FSObject_User(in);
        }

        public FSObject_User[] newArray(int size) {
            return new FSObject_User[size];
        }
    };
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel out, int flags) {
    	// Parent data first, then nine fields in the order readFromParcel reads them; avatar and
    	// region go through writeParcelable and the date through Java serialisation.
    	super.writeToParcel(out, flags);
    	out.writeString(getFullname());
    	out.writeString(getResumeUrl());
    	out.writeParcelable(getAvatar(), flags);
    	out.writeParcelable(getRegion(), flags);
    	out.writeString(getBio());
    	out.writeString(getBioLink());
    	out.writeSerializable(getMemberSince());
    	out.writeInt(getReputationStars());
    	// getCapabilities never returns null, so an empty array is written instead of null and
    	// readArrayList gives back a list.
    	out.writeArray(getCapabilities().toArray());
    }

	@Override
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		mFullname = in.readString();
		mResumeUrl = in.readString();
		// Each nested object is rebuilt with its own class's loader.
		mAvatar = in.readParcelable(FSObject_Image.class.getClassLoader());
		mRegion = in.readParcelable(FSObject_Region.class.getClassLoader());
		mBio = in.readString();
		mBioLink = in.readString();
		mMemberSince = (Date) in.readSerializable();
		mReputationStars = in.readInt();
		mCapabilities = in.readArrayList(String.class.getClassLoader());
	}
}
