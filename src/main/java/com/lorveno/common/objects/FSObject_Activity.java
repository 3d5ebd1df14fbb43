/*
 * Models an activity record that can be rebuilt from JSON, written back to JSON, and passed
 * between Android components through a Parcel. JSON reading works key by key: getJsonAttribute
 * first offers each key to the parent FSObject and handles only the keys it declines, building
 * nested blert and user objects from the same reader. writeJsonAttributes emits the parent's keys,
 * then this class's keys, and leaves out nested objects that are null. writeToParcel and
 * readFromParcel handle the parent's data first and then the same five fields in the same order,
 * and CREATOR uses the Parcel constructor to rebuild instances.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import java.io.IOException;
import java.util.Date;

/**
 * FSObject_Activity class file
 */

public class FSObject_Activity extends FSObject implements Parcelable
{
    /*
    =====================================================================================================================
        MASTER
    =====================================================================================================================
    */

    // Attributes
    protected Date              mCreatedAt;
    /**
     * Integer code taken unchanged from the activity_type key; 0 after the default constructor.
     */
    protected int               mActivityType;
    protected String            mBody;
    protected FSObject_Blert    mBlert;
    protected FSObject_User     mUser;


    /*
    JSON Deserialization Method(s)
    =====================================================================================================================
    */

    public static FSObject_Activity objectFromJsonResponse( JsonReader reader ) throws IOException
    {
        return new FSObject_Activity( reader );
    }

    public FSObject_Activity( JsonReader reader ) throws IOException
    {
        // Delegates entirely to the parent's reader constructor; this class takes part in JSON
        // reading only through the getJsonAttribute override below.
        super( reader );
    }

    @Override
    public boolean getJsonAttribute( JsonReader reader, String name ) throws IOException
    {
        // The parent gets the first chance at every key, so a key it consumes never reaches the
        // branches below.
        if( super.getJsonAttribute( reader, name ) == false )
        {
            if( name.equals( "created_at" ) )
            {
                mCreatedAt = dateFromString( stringFromReader( reader ) );
            }
            else if( name.equals( "activity_type" ) )
            {
                mActivityType = intFromReader( reader );
            }
            else if( name.equals( "body" ) )
            {
                mBody = stringFromReader( reader );
            }
            else if( name.equals( "blert" ) )
            {
                // A JSON null still has to be consumed with skipValue; left unread, it would make
                // the reader's next nextName call fail, because the next token would not be a
                // name.
                if( reader.peek() == JsonToken.NULL )
                {
                    reader.skipValue();
                }
                else
                {
                    // The nested constructor reads from the shared reader, so it must consume
                    // exactly its own JSON object for the rest of this activity's keys to parse
                    // correctly.
                    mBlert = new FSObject_Blert( reader );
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
            else
            {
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
        super.writeJsonAttributes( writer );

        writer.name( "created_at" ).value( stringFromDate( mCreatedAt ) );
        writer.name( "activity_type" ).value( mActivityType );
        writer.name( "body" ).value( mBody );
        
        // A null nested object produces no key at all rather than a JSON null, so the output
        // simply lacks "blert" or "user".
        if( mBlert != null )
        {
        	writer.name( "blert" );
        	mBlert.writeMessage( writer );
        }        
        
        if( mUser != null )
        {
        	writer.name( "user" );
            mUser.writeMessage( writer );
        }

    } /* end writeJsonAttributes() */


    /*
    Class Constructor(s) / Destructor(s)
    =====================================================================================================================
    */

    public FSObject_Activity()
    {
        super();

        // The default body here is an empty string, not null.
        mCreatedAt      = null;
        mActivityType   = 0;
        mBody           = "";
        mBlert          = null;
        mUser           = null;
    }

    public FSObject_Activity(
                                int id,
                                Date createdAt,
                                int activityType,
                                String body,
                                FSObject_Blert blert,
                                FSObject_User user )
    {
        super();

        // mId is inherited and assigned directly after super() rather than through a parent
        // constructor.
        mId             = id;
        mCreatedAt      = createdAt;
        mActivityType   = activityType;
        mBody           = body;
        mBlert          = blert;
        mUser           = user;
    }

    public FSObject_Activity( FSObject_Activity object )
    {
        super( object );

        // Shallow copy: the date, blert and user objects are shared with the source, so changing
        // them through either instance affects both.
        mCreatedAt      = object.getCreatedAt();
        mActivityType   = object.getActivityType();
        mBody           = object.getBody();
        mBlert          = object.getBlert();
        mUser           = object.getUser();
    }


    /*
    =====================================================================================================================
        GETTER(S)
    =====================================================================================================================
    */

    public Date getCreatedAt()
    {
        return mCreatedAt;
    }

    public int getActivityType()
    {
        return mActivityType;
    }

    public String getBody()
    {
        return mBody;
    }

    public FSObject_Blert getBlert()
    {
        return mBlert;
    }

    public FSObject_User getUser()
    {
        return mUser;
    }

    
    /*
	Parcelable Overrides/Implementations
	=====================================================================================================================
	*/
	
	public FSObject_Activity( Parcel in )
	{
		// readFromParcel reads the parent's data before this class's fields, the same order
		// writeToParcel writes them.
		super();
		
		// Pass the parcel input to helper method handling that.
		readFromParcel( in );
		
	} /* end constructor */
    
	
	@Override
	public int describeContents() 
	{
		return 0;
	}
	

	@Override
	public void writeToParcel( Parcel out, int flags ) 
	{
		// Parent
		super.writeToParcel( out, flags );
		
		// This
		out.writeSerializable( getCreatedAt() );
		// The sequence date, int, string, blert, user must stay identical in readFromParcel,
		// because a Parcel is read back strictly in write order and carries no keys.
		out.writeInt( getActivityType() );
		out.writeString( getBody() );
		// writeParcelable accepts null and readParcelable returns null for it, so missing nested
		// objects round-trip as null.
		out.writeParcelable( getBlert(), flags );
		out.writeParcelable( getUser(), flags );
		
	} /* end writeToParcel() */

	@Override
	public void readFromParcel( Parcel in )
	{
		// Parent
		super.readFromParcel( in );
		
		// This
		mCreatedAt 		= (Date)in.readSerializable();
		mActivityType	= in.readInt();
		mBody			= in.readString();
		// Each nested type's class loader is passed so the Parcel can locate that class's CREATOR.
		mBlert			= in.readParcelable( FSObject_Blert.class.getClassLoader() );
		mUser			= in.readParcelable( FSObject_User.class.getClassLoader() );
		
	} /* end readFromParcel() */	

	
	/*
	Parcelable CREATOR is used to get Parcelable instances of this object.
	=====================================================================================================================
	*/
	
	public static final Parcelable.Creator<FSObject_Activity> CREATOR
		= new Parcelable.Creator<FSObject_Activity>() 
	{
	        @Override
	        public FSObject_Activity createFromParcel( Parcel in ) 
	        {
	            return new FSObject_Activity( in );
	        }

	        @Override
	        public FSObject_Activity[] newArray( int size )
	        {
	            // Supplies a typed array of the given size with every slot null.
	            return new FSObject_Activity[size];
	        }
    };
}
