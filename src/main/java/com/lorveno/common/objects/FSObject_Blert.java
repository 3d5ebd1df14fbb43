/*
 * Models a blert record, its nested species, user, waterbody and photo objects, and the rules the
 * app applies to it, moving the same data through JSON, Parcel and plain constructors. JSON input
 * goes key by key through getJsonAttribute once the parent FSObject declines a key.
 * writeJsonAttributes emits the parent's keys, then every scalar field, then nested objects only
 * when they are non-null. The authed-user helpers combine the blert's user with the state held by
 * the FSAuthController singleton. The location helpers treat latitude and longitude both equal to
 * 0 as having no coordinates. writeToParcel and readFromParcel share one fixed field order that
 * must stay in step.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * FSObject_Blert class file
 */

public class FSObject_Blert extends FSObject implements Parcelable
{
    /*
    =====================================================================================================================
        CONSTANT(S)
    =====================================================================================================================
    */

    public static final String TYPE_CATCH = "catch";
    /**
     * The type constants are matched against mBlertType, which is filled from the JSON "type" key,
     * by exact, case-sensitive comparison.
     */
    public static final String TYPE_NON_CATCH = "non catch";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_LOCATION_TIP = "location tip";
    public static final String TYPE_SPONSOR = "sponsor";
    
    /**
     * Calling equals on the constant rather than on mBlertType keeps each isX check false, instead
     * of throwing, when the type is null, as it is after the default constructor.
     */
    public boolean isCatch()
    {
    	return TYPE_CATCH.equals( mBlertType );
    }
    
    public boolean isNonCatch()
	{
		return TYPE_NON_CATCH.equals( mBlertType );
	}
    
    public boolean isVideo()
	{
		return TYPE_VIDEO.equals( mBlertType );
	}

    public boolean isLocationTip()
	{
		return TYPE_LOCATION_TIP.equals( mBlertType );
	}
    
    public boolean isSponsor()
	{
		return TYPE_SPONSOR.equals( mBlertType );
	}
    
    public static final String LOCATION_TYPE_BOAT = "boat";
    public static final String LOCATION_TYPE_BANK = "bank";
    public static final String LOCATION_TYPE_NOT_SPECIFIED = "not specified";


    /*
    =====================================================================================================================
        MASTER
    =====================================================================================================================
    */

    // Attributes
    protected String                mBody;
    protected Date                  mCreatedAt;
    protected Date                  mUpdatedAt;
    protected String                mToken;
    protected String                mSecondaryText;
    protected boolean               mFeatured;
    protected boolean               mIsComplete;
    protected boolean               mHasIntel;
    protected boolean               mIsMuted;
    protected String                mBlertType;
    protected String                mLocationType;
    protected boolean               mForcePopular;
    protected boolean               mLocationPublic;
    protected boolean               mLocationTrusted;
    /**
     * mIsRealtime has no JSON key here; it is set only by the constructors and carried through the
     * Parcel.
     */
    protected boolean               mIsRealtime;
    protected int                   mCommentCount;
    /**
     * Filled from and written to the votes_count key.
     */
    protected int                   mCredCount;
    protected int                   mViewsCount;
    /**
     * Latitude and longitude both 0 are treated as no location by doesBlertHaveLocationValue and
     * shouldBlertShowMap.
     */
    protected double                mLatitude;
    protected double                mLongitude;
    /**
     * After JSON reading, specie and waterbody are left null when the nested object's id is 0 or
     * negative.
     */
    protected FSObject_Specie       mSpecie;
    protected FSObject_User         mUser;
    protected FSObject_Waterbody    mWaterbody;
    /**
     * When mPhotos is null, JSON output omits the photos key and the Parcel carries a null array.
     */
    protected ArrayList<FSObject_Photo> mPhotos;


    /*
    JSON Deserialization Method(s)
    =====================================================================================================================
    */

    public static FSObject_Blert objectFromJsonResponse( JsonReader reader ) throws IOException
    {
        return new FSObject_Blert( reader );
    }

    public FSObject_Blert( JsonReader reader ) throws IOException
    {
        // Delegates to the parent's reader constructor; this class adds JSON handling only through
        // getJsonAttribute.
        super( reader );
    }

    @Override
    public boolean getJsonAttribute( JsonReader reader, String name ) throws IOException
    {
        // The parent FSObject gets each key first, and only keys it declines reach the matching
        // below.
        if( super.getJsonAttribute( reader, name ) == false )
        {
            if( name.equals( "body" ) )
            {
                mBody = stringFromReader( reader );
            }
            else if( name.equals( "created_at" ) )
            {
                mCreatedAt = dateFromString( stringFromReader( reader ) );
            }
            else if( name.equals( "updated_at" ) )
            {
                mUpdatedAt = dateFromString( stringFromReader( reader ) );
            }
            else if( name.equals( "token" ) )
            {
                mToken = stringFromReader( reader );
            }
            else if( name.equals( "secondary_text" ) )
            {
                mSecondaryText = stringFromReader( reader );
            }
            else if( name.equals( "featured" ) )
            {
                mFeatured = booleanFromReader( reader );
            }
            else if( name.equals( "is_complete" ) )
            {
                mIsComplete = booleanFromReader( reader );
            }
            else if( name.equals( "has_intel" ) )
            {
                mHasIntel = booleanFromReader( reader );
            }
            else if( name.equals( "is_muted" ) )
            {
                mIsMuted = booleanFromReader( reader );
            }
            else if( name.equals( "type" ) )
            {
                // The JSON key is "type"; this string drives isCatch, isVideo and the other type
                // checks.
                mBlertType = stringFromReader( reader );
            }
            else if( name.equals( "location_type" ) )
            {
                mLocationType = stringFromReader( reader );
            }
            else if( name.equals( "force_popular" ) )
            {
                mForcePopular = booleanFromReader( reader );
            }
            else if( name.equals( "location_public" ) )
            {
                mLocationPublic = booleanFromReader( reader );
            }
            else if( name.equals( "location_trusted" ) )
            {
                mLocationTrusted = booleanFromReader( reader );
            }
            else if( name.equals( "comments_count" ) )
            {
                mCommentCount = intFromReader( reader );
            }
            else if( name.equals( "votes_count" ) )
            {
                mCredCount = intFromReader( reader );
            }
            else if( name.equals( "views_count" ) )
            {
                mViewsCount = intFromReader( reader );
            }
            else if( name.equals( "latitude" ) )
            {
                mLatitude = doubleFromReader( reader );
            }
            else if( name.equals( "longitude" ) )
            {
                mLongitude = doubleFromReader( reader );
            }
            else if( name.equals( "specie" ) )
            {
            	// A JSON null must still be consumed with skipValue so the reader moves past the
            	// value; the field keeps its previous value.
            	if( reader.peek() == JsonToken.NULL )
            	{
            		reader.skipValue();
            	}
            	else
            	{
            		mSpecie = new FSObject_Specie( reader );
            		// A parsed species whose id is 0 or less is treated as absent, so later code
            		// sees null rather than an empty placeholder.
            		if ( mSpecie.getId() <= 0 )
            		{
            			mSpecie = null;
            		}
            	}
            }
            else if( name.equals( "user" ) )
            {
            	if( reader.peek() == JsonToken.NULL )
            	{
            		reader.skipValue();
            	}
            	else
            	{
            		mUser = new FSObject_User( reader );
            	}
            }
            else if( name.equals( "locale" ) )
            {
            	// The nested waterbody arrives under the key "locale"; as with species, an id of 0
            	// or less discards it to null.
            	if( reader.peek() == JsonToken.NULL )
            	{
            		reader.skipValue();
            	}
            	else
            	{
	                mWaterbody = new FSObject_Waterbody( reader );
	                if ( mWaterbody.getId() <= 0 )
	        		{
	                	mWaterbody = null;
	        		}
            	}				
            }
            else if( name.equals( "photos" ) )
            {
                // A fresh list replaces any earlier one, and FSObject_Photo parses each array
                // element from the shared reader; an empty array yields an empty list, not null.
                reader.beginArray();
                mPhotos = new ArrayList<FSObject_Photo>();
                while( reader.hasNext() )
                {
                    FSObject_Photo photo = new FSObject_Photo( reader );
                    mPhotos.add( photo );
                }
                // endArray closes the array so the reader is positioned at this blert's next key.
                reader.endArray();
            }
            else
            {
                // False means the key was not consumed here and its value is still in the reader
                // for the caller to handle.
                return false;
            }
        }

        return true;

    } /* end getJsonAttribute() */


    /*
    JSON Serialization Method(s)
    =====================================================================================================================
    */

    @Override
    public void writeJsonAttributes( JsonWriter writer ) throws IOException
    {
        // Output order is the parent's keys, both dates, the scalar fields, then the nested
        // objects.
        super.writeJsonAttributes( writer );

        writer.name( "created_at" ).value( stringFromDate( mCreatedAt ) );
        writer.name( "updated_at" ).value( stringFromDate( mUpdatedAt ) );
        writer.name( "body" ).value( mBody );
        writer.name( "token" ).value( mToken );
        writer.name( "secondary_text" ).value( mSecondaryText );
        writer.name( "featured" ).value( mFeatured );
        writer.name( "is_complete" ).value( mIsComplete );
        writer.name( "has_intel" ).value( mHasIntel );
        writer.name( "is_muted" ).value( mIsMuted );
        writer.name( "type" ).value( mBlertType );
        writer.name( "location_type" ).value( mLocationType );
        writer.name( "force_popular" ).value( mForcePopular );
        writer.name( "location_public" ).value( mLocationPublic );
        writer.name( "location_trusted" ).value( mLocationTrusted );
        // Comment and cred counts go out under comments_count and votes_count, the same keys
        // getJsonAttribute reads.
        writer.name( "comments_count" ).value( mCommentCount );
        writer.name( "votes_count" ).value( mCredCount );
        writer.name( "views_count" ).value( mViewsCount );
        writer.name( "latitude" ).value( mLatitude );
        writer.name( "longitude" ).value( mLongitude );

        // Nested objects are left out, rather than written as JSON null, when absent.
        if( mSpecie != null )
        {
            writer.name( "specie" );
            mSpecie.writeMessage( writer );
        }

        if( mUser != null )
        {
            writer.name( "user" );
            mUser.writeMessage( writer );
        }

        if( mWaterbody != null )
        {
           	writer.name( "waterbody" );
            mWaterbody.writeMessage( writer );
        }

        // Each photo is wrapped in its own object with a single "photo" key, so two photos give
        // [{"photo":{...}},{"photo":{...}}]; a null list omits the key and an empty list writes
        // [].
        if( mPhotos != null )
        {
            writer.name( "photos" );

            writer.beginArray();
            for( int i = 0;  i < mPhotos.size();  i++ )
            {
                FSObject_Photo photo = mPhotos.get( i );

                writer.beginObject();
                writer.name( "photo" );
                photo.writeMessage( writer );
                writer.endObject();
            }
            writer.endArray();
        }

    } /* end writeJsonAttributes() */


    /*
    Class Constructor(s) / Destructor(s)
    =====================================================================================================================
    */

    public FSObject_Blert()
    {
        super();

        // Text fields and the type start null here, so isBlertText and every isX check return
        // false until a type is set.
        mBody               = null;
        mCreatedAt          = null;
        mUpdatedAt          = null;
        mToken              = null;
        mSecondaryText      = null;
        mFeatured           = false;
        mIsComplete         = false;
        mHasIntel           = false;
        mIsMuted            = false;
        mBlertType          = null;
        mLocationType       = null;
        mForcePopular       = false;
        mLocationPublic     = false;
        mLocationTrusted    = false;
        mIsRealtime         = false;
        mCommentCount       = 0;
        mCredCount          = 0;
        mViewsCount         = 0;
        mLatitude           = 0.0;
        mLongitude          = 0.0;
        // Unlike the JSON path, the default constructor supplies empty species, user and waterbody
        // objects, so getUser() and getWaterbody() are non-null and a default-constructed blert
        // makes shouldBlertShowMap return true.
        mSpecie             = new FSObject_Specie();
        mUser               = new FSObject_User();
        mWaterbody          = new FSObject_Waterbody();
        mPhotos             = new ArrayList<FSObject_Photo>();
    }

    public FSObject_Blert(
                            int id,
                            String body,
                            Date createdAt,
                            Date updatedAt,
                            String token,
                            String secondary_text,
                            boolean featured,
                            boolean isComplete,
                            boolean hasIntel,
                            boolean isMuted,
                            String blertType,
                            String locationType,
                            boolean forcePopular,
                            boolean locationPublic,
                            boolean locationTrusted,
                            boolean isRealtime,
                            int commentCount,
                            int credCount,
                            int viewsCount,
                            double latitude,
                            double longitude,
                            FSObject_Specie specie,
                            FSObject_User user,
                            FSObject_Waterbody waterbody,
                            ArrayList<FSObject_Photo> photos
                        )
    {
        super();

        // mId is inherited and set directly; every object argument, including the photos list, is
        // stored by reference.
        mId                 = id;
        mBody               = body;
        mCreatedAt          = createdAt;
        mUpdatedAt          = updatedAt;
        mToken              = token;
        mSecondaryText      = secondary_text;
        mFeatured           = featured;
        mIsComplete         = isComplete;
        mHasIntel           = hasIntel;
        mIsMuted            = isMuted;
        mBlertType          = blertType;
        mLocationType       = locationType;
        mForcePopular       = forcePopular;
        mLocationPublic     = locationPublic;
        mLocationTrusted    = locationTrusted;
        mIsRealtime         = isRealtime;
        mCommentCount       = commentCount;
        mCredCount          = credCount;
        mViewsCount         = viewsCount;
        mLatitude           = latitude;
        mLongitude          = longitude;
        mSpecie             = specie;
        mUser               = user;
        mWaterbody          = waterbody;
        mPhotos             = photos;
    }

    public FSObject_Blert( FSObject_Blert object )
    {
        // Shallow copy: nested objects, dates and the photos list are shared with the source, so
        // adding a photo through one instance shows up in the other.
        super( object );

        mBody               = object.getBody();
        mCreatedAt          = object.getCreatedAt();
        mUpdatedAt          = object.getUpdatedAt();
        mToken              = object.getToken();
        mSecondaryText      = object.getSecondaryText();
        mFeatured           = object.getFeatured();
        mIsComplete         = object.getIsComplete();
        mHasIntel           = object.getHasIntel();
        mIsMuted            = object.getIsMuted();
        mBlertType          = object.getBlertType();
        mLocationType       = object.getLocationType();
        mForcePopular       = object.getForcePopular();
        mLocationPublic     = object.getLocationPublic();
        mLocationTrusted    = object.getLocationTrusted();
        mIsRealtime         = object.getIsRealtime();
        mCommentCount       = object.getCommentCount();
        mCredCount          = object.getCredCount();
        mViewsCount         = object.getViewsCount();
        mLatitude           = object.getLatitude();
        mLongitude          = object.getLongitude();
        mSpecie             = object.getSpecie();
        mUser               = object.getUser();
        mWaterbody          = object.getWaterbody();
        mPhotos             = object.getPhotos();
    }

    /*
	=====================================================================================================================
		AUTHED USER HELPERS
	=====================================================================================================================
	*/
	
	public boolean isMyBlert()
	{
		// True only when someone is signed in, this blert has a user, and the signed-in user id
		// equals that user's id; any failing condition yields false.
		return ( FSAuthController.getInstance().isAuthenticated() && getUser() != null && ( FSAuthController.getInstance().getUserId() == getUser().getId() ) );
	}
	
	public boolean canAuthedUserEdit()
	{
		// The singleton is fetched once and reused for all three checks.
		FSAuthController auth = FSAuthController.getInstance();
		// Moderators may edit any blert and other users only their own, but both cases still need
		// a signed-in session and a non-null user on the blert.
		return ( auth.isAuthenticated() && getUser() != null && ( auth.isModerator() || auth.getUserId() == getUser().getId() ) );
	}	
	
	public boolean canAuthedUserFlag()
	{
		// NOTE: Anyone regardless of auth state can flag blerts
		return true;
	}	
	
	public boolean canAuthedUserDelete()
	{
		FSAuthController auth = FSAuthController.getInstance();
		// Same rule as canAuthedUserEdit: signed in, the blert has a user, and the caller is a
		// moderator or that user.
		return ( auth.isAuthenticated() && getUser() != null && ( auth.isModerator() || auth.getUserId() == getUser().getId() ) );
	}
    

    /*
    =====================================================================================================================
        GETTER(S)
    =====================================================================================================================
    */

    public String getBody()
    {
        return mBody;
    }

    public Date getCreatedAt()
    {
        return mCreatedAt;
    }

    public Date getUpdatedAt()
    {
        return mUpdatedAt;
    }
    
	/**
	 * This class has public setters for just updatedAt, featured and the three counts.
	 */
	public void setUpdatedAt( Date setUpdatedAt ) 
	{
		mUpdatedAt = setUpdatedAt;
	}

    public String getToken()
    {
        return mToken;
    }

    public String getSecondaryText()
    {
        return mSecondaryText;
    }

    public boolean getFeatured()
    {
        return mFeatured;
    }
    
	public void setFeatured( boolean isFeatured )
	{
		mFeatured = isFeatured;
	}

    public boolean getIsComplete()
    {
        return mIsComplete;
    }

    public boolean getHasIntel()
    {
        return mHasIntel;
    }

    public boolean getIsMuted()
    {
        return mIsMuted;
    }

    public String getBlertType()
    {
        return mBlertType;
    }

    public String getLocationType()
    {
        return mLocationType;
    }

    public boolean getForcePopular()
    {
        return mForcePopular;
    }

    public boolean getLocationPublic()
    {
        return mLocationPublic;
    }

    public boolean getLocationTrusted()
    {
        return mLocationTrusted;
    }

    public boolean getIsRealtime()
    {
        return mIsRealtime;
    }

    public int getCommentCount()
    {
        return mCommentCount;
    }
    
	public void setCommentCount( int commentCount )
	{
		mCommentCount = commentCount;
	}

    public int getCredCount()
    {
        return mCredCount;
    }

    public void setCredCount( int credCount )
	{
		mCredCount = credCount;
	}
    
    public int getViewsCount()
    {
        return mViewsCount;
    }
    
    public void setViewsCount( int viewsCount )
  	{
  		mViewsCount = viewsCount;
  	}

    public double getLatitude()
    {
        return mLatitude;
    }

    public double getLongitude()
    {
        return mLongitude;
    }

    public FSObject_Specie getSpecie()
    {
        return mSpecie;
    }

    public FSObject_User getUser()
    {
        return mUser;
    }

    public FSObject_Waterbody getWaterbody()
    {
        return mWaterbody;
    }

    public ArrayList<FSObject_Photo> getPhotos()
    {
        return mPhotos;
    }

    @Override
    public String toString()
    {
    	// Returns the body, which can be null, for example after the default constructor.
    	return getBody();
    }

	public String getShareUrl() 
	{
		String baseUrl = FSWebAPIServiceHelper.getInstance().getBaseURL();
		// The link is the service base URL plus "/blerts/" plus the token, so base B and token abc
		// give B/blerts/abc; a null token is appended as the text "null".
		return baseUrl + "/blerts/" + getToken();
	}
	
	public boolean doesBlertHaveLocationValue()
	{
		// False only when both coordinates are exactly 0: (0, 0) gives false, while (0, 12.5)
		// gives true.
		return !( mLatitude == 0 && mLongitude == 0 );
	}

	public boolean shouldBlertShowMap()
	{
		// Non-catch blerts never show a map. Otherwise the map shows when either coordinate is
		// non-zero or a waterbody exists, so (0, 0) with a waterbody gives true and (0, 0) with a
		// null waterbody gives false.
		return !( mLatitude == 0 && mLongitude == 0 && mWaterbody == null ) && !isBlertText();
	}	

	/**
	 * A non-catch blert is treated as text only and should not display location info.
	 */
	public boolean isBlertText()
	{
		// Same test as isNonCatch, made through getBlertType.
		return TYPE_NON_CATCH.equals( getBlertType() );
	}
	/*
	Parcelable Overrides/Implementations
	=====================================================================================================================
	*/

	public FSObject_Blert( Parcel in )
	{
		// super() runs first, then readFromParcel reads the parent's fields before this class's,
		// mirroring writeToParcel.
		super();
		
		// Pass the parcel input to helper method handling that.
		readFromParcel( in );
		
	} /* end constructor */
	
	
	@Override
    public int describeContents()
    {
        // 0 means the parcel holds no file descriptors or other special objects.
        return 0;
    }

    @Override
    public void writeToParcel( Parcel out, int flags )
    {
    	// Parent
    	super.writeToParcel( out, flags );
    	
    	// This
    	out.writeString( getBody() );
    	// Dates travel as Serializable; null is allowed and reads back as null.
    	out.writeSerializable( getCreatedAt() );
		out.writeSerializable( getUpdatedAt() );
    	out.writeString( getToken() );
    	out.writeString( getSecondaryText() );
    	// Booleans are encoded as 1 or 0 and decoded with == 1, so any other int reads as false;
    	// these int slots must stay in this exact order.
    	out.writeInt( getFeatured() ? 1 : 0 );
    	out.writeInt( getIsComplete() ? 1 : 0 );
    	out.writeInt( getHasIntel() ? 1 : 0 );
    	out.writeInt( getIsMuted() ? 1 : 0 );
    	out.writeString( getBlertType() );
    	out.writeString( getLocationType() );
    	out.writeInt( getForcePopular() ? 1 : 0 );
    	out.writeInt( getLocationPublic() ? 1 : 0 );
    	out.writeInt( getLocationTrusted() ? 1 : 0 );
    	out.writeInt( getIsRealtime() ? 1 : 0 );
    	out.writeInt( getCommentCount() );
    	out.writeInt( getCredCount() );
    	out.writeInt( getViewsCount() );
    	out.writeDouble( getLatitude() );
    	out.writeDouble( getLongitude() );
    	// Nested objects may be null; writeParcelable records that and readParcelable returns
    	// null.
    	out.writeParcelable( getSpecie(), flags );
    	out.writeParcelable( getUser(), flags );
    	out.writeParcelable( getWaterbody(), flags );
    	
    	// When there are no photos a null array is written, which readFromParcel reads back as a
    	// null list.
    	if ( getPhotos() != null )
    	{
    		// writeArray writes each photo through writeValue, which handles Parcelable elements,
    		// and readFromParcel needs the FSObject_Photo class loader to rebuild them.
    		out.writeArray( getPhotos().toArray() );
    	}
    	else
    	{
    		out.writeArray( null );
    	}
    }
    	
    
    @Override
    public void readFromParcel( Parcel in )
    {
    	// Parent
    	super.readFromParcel( in );
    	
    	// This
    	mBody 				= in.readString();
    	// Every read must match the type and position of the corresponding write in writeToParcel;
    	// one slot out of step shifts every later field.
    	mCreatedAt			= (Date)in.readSerializable();
		mUpdatedAt			= (Date)in.readSerializable();
    	mToken				= in.readString();
    	mSecondaryText		= in.readString();
    	mFeatured			= in.readInt() == 1 ? true : false;
    	mIsComplete			= in.readInt() == 1 ? true : false;
    	mHasIntel			= in.readInt() == 1 ? true : false;
    	mIsMuted			= in.readInt() == 1 ? true : false;
    	mBlertType			= in.readString();
    	mLocationType		= in.readString();
    	mForcePopular		= in.readInt() == 1 ? true : false;
    	mLocationPublic		= in.readInt() == 1 ? true : false;
    	mLocationTrusted	= in.readInt() == 1 ? true : false;
    	mIsRealtime			= in.readInt() == 1 ? true : false;
    	mCommentCount		= in.readInt();
    	mCredCount			= in.readInt();
    	mViewsCount			= in.readInt(); 
    	mLatitude			= in.readDouble();
    	mLongitude			= in.readDouble();
    	// Nested types are read with their own class loaders so the Parcel can find their CREATOR
    	// fields.
    	mSpecie				= in.readParcelable( FSObject_Specie.class.getClassLoader() );
    	mUser				= in.readParcelable( FSObject_User.class.getClassLoader() );
    	mWaterbody			= in.readParcelable( FSObject_Waterbody.class.getClassLoader() );
    	// readArrayList builds an ArrayList from the written array, using the photo class loader
    	// to recreate its elements.
    	mPhotos				= in.readArrayList( FSObject_Photo.class.getClassLoader() );
    	
    } /* end readFromParcel() */	

	
	/*
	Parcelable CREATOR is used to get Parcelable instances of this object.
	=====================================================================================================================
	*/
	
	public static final Parcelable.Creator<FSObject_Blert> CREATOR
		= new Parcelable.Creator<FSObject_Blert>() 
	{
	        @Override
	        public FSObject_Blert createFromParcel( Parcel in ) 
	        {
	            // Android calls this through CREATOR; it delegates to the Parcel constructor.
	            return new FSObject_Blert( in );
	        }

	        @Override
	        public FSObject_Blert[] newArray( int size )
	        {
	            // Returns a typed array of the requested size with all slots null.
	            return new FSObject_Blert[size];
	        }
    };
}
