/*
 * Models a channel identified by a name and a token, which can be converted to and from JSON and a
 * Parcel. getJsonAttribute handles the name and token keys once the parent FSObject declines a
 * key, and writeJsonAttributes writes the parent's keys followed by both fields. equals compares
 * only name and token, null-safely, so two channels with the same pair are equal whatever their
 * parent data. writeToParcel and readFromParcel write and read the parent's data and then name and
 * token in the same order.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;

/**
 * FSObject_Channel class file
 */

public class FSObject_Channel extends FSObject implements Parcelable
{
    /*
    =====================================================================================================================
        MASTER
    =====================================================================================================================
    */

    // Attributes
    protected String mName;
    protected String mToken;


    /*
    JSON Deserialization Method(s)
    =====================================================================================================================
    */

    public FSObject_Channel()
    {
        // Both fields start null; equals treats two null fields as equal.
        super();

        mName = null;
        mToken = null;
    }

    /**
     * Stores both strings as given; no id is set, so the inherited fields keep whatever the
     * parent's no-argument constructor leaves.
     */
    public FSObject_Channel(String name, String token)
    {
        super();

        mName = name;
        mToken = token;
    }


    public static FSObject_Channel objectFromJsonResponse( JsonReader reader ) throws IOException
    {
        return new FSObject_Channel( reader );
    }

    public FSObject_Channel( JsonReader reader ) throws IOException
    {
        // Delegates to the parent's reader constructor; this class adds reading only through
        // getJsonAttribute.
        super( reader );
    }

    @Override
    public boolean getJsonAttribute( JsonReader reader, String name ) throws IOException
    {
        // Keys the parent consumes never reach the name and token checks.
        if( super.getJsonAttribute( reader, name ) == false )
        {
            if( name.equals( "name" ) == true )
            {
                mName = stringFromReader( reader );
            }
            else if( name.equals( "token" ) == true )
            {
                mToken = stringFromReader( reader );
            }
            else
            {
                // False leaves the key's value unread for the caller to handle.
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

        // A null name or token reaches JsonWriter.value, which writes a JSON null for a null
        // String.
        writer.name( "name" ).value( mName );
        writer.name( "token" ).value( mToken );

    } /* end writeJsonAttributes() */


    /*
    =====================================================================================================================
        CONSTRUCTOR(S)
    =====================================================================================================================
    */


    public FSObject_Channel( FSObject_Channel object )
    {
        super( object );

        mName   		= object.getName();
        mToken  		= object.getToken();
    }

    /**
     * The implicit super() runs, then readFromParcel consumes the parent's data before name and
     * token.
     */
    public FSObject_Channel( Parcel in )
    {
        // Pass the parcel input to helper method handling that.
        readFromParcel( in );
    }


    /*
    =====================================================================================================================
        GETTER(S)
    =====================================================================================================================
    */

    public String 	getName()
    {
    	return mName;
    }
    
    public String 	getToken()
    {
    	return mToken;
    }
    
    
    /*
	Parcelable Overrides/Implementations
	=====================================================================================================================
	*/
	
    @Override
    public int describeContents()
    {
        return 0;
    }
    
    
    @Override
    public boolean equals( Object object )
    {
    	// Expects a non-null FSObject_Channel argument, because the cast and the getName call that
    	// follow rely on it.
    	FSObject_Channel fsObject = (FSObject_Channel)object;
    	
    	// Only name and token are compared, not the inherited id; for example ("news", "t1")
    	// equals ("news", "t1"), while ("news", null) differs from ("news", "t1").
    	return stringsEqual( getName(), fsObject.getName() ) && stringsEqual( getToken(), fsObject.getToken() );
    }
    
    private static boolean stringsEqual( String a, String b )
    {
    	// Null-safe comparison: two nulls are equal, a null and a non-null are not, and otherwise
    	// String.equals decides.
    	return ( a == null ) ? ( b == null ) : a.equals( b );
    }
    
    
    @Override
    public void writeToParcel( Parcel out, int flags )
    {
    	// Parent
    	super.writeToParcel( out, flags );
    	
    	// This
    	out.writeString( getName() );
    	// The order must match readFromParcel: parent data, name, token.
    	out.writeString( getToken() );
	
    } /* end writeToParcel() */
        
    
    @Override
    public void readFromParcel( Parcel in )
    {
    	// Parent
    	super.readFromParcel( in );
    	
    	// This
    	mName	= in.readString();
    	mToken	= in.readString();
    	
    } /* end readFromParcel() */
    
    
	/*
	Parcelable CREATOR is used to get Parcelable instances of this object.
	=====================================================================================================================
	*/

    public static final Parcelable.Creator<FSObject_Channel> CREATOR
            = new Parcelable.Creator<FSObject_Channel>()
    {
        @Override
        public FSObject_Channel createFromParcel(Parcel in)
        {
            // Android calls this through CREATOR to rebuild a channel from a Parcel.
            return new FSObject_Channel( in );
        }

        @Override
        public FSObject_Channel[] newArray(int size)
        {
            // Typed array of the requested size with all slots null.
            return new FSObject_Channel[size];
        }
    };


} /* end class FSObject_Channel */
