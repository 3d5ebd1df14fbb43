/*
 * Models a comment read from a JSON object, written back out as JSON, and passed between Android
 * components as a Parcel. The JsonReader constructor hands the reader to the FSObject parent.
 * getJsonAttribute is the per-name hook: it first offers each name to the parent and returns false
 * for any name neither class handles. writeToParcel and readFromParcel must handle the fields in
 * the same order. canAuthedUserDelete checks the comment's user against the shared auth controller
 * instance.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.lorveno.common.controllers.FSAuthController;

import java.io.IOException;
import java.util.Date;

public class FSObject_Comment extends FSObject implements Parcelable {
    protected Date mCreatedAt;
    protected String mBody;
    protected int mCommentableId;
    protected FSObject_User mUser;

    
    //----------
    
    public static FSObject_Comment objectFromJsonResponse(JsonReader reader) throws IOException {
        // Static factory that only wraps the JsonReader constructor, so it consumes the comment
        // object from the reader.
        return new FSObject_Comment(reader);
    }
    
    //----------
    
    public FSObject_Comment(JsonReader reader) throws IOException {
        // Fields this class adds are not given values here, so any of them missing from the JSON
        // stays null or 0.
        super(reader);
    }
    
    public boolean getJsonAttribute(JsonReader reader, String name) throws IOException {
        // Names the parent recognises are taken first, so a subclass branch never sees them.
        if (super.getJsonAttribute(reader, name)) {
            return true;
        } else if (name.equals("body")) {
            mBody = stringFromReader(reader);
        } else if (name.equals("created_at")) {
            // The timestamp arrives as a string and is turned into a Date by the inherited
            // dateFromString.
            mCreatedAt = dateFromString(stringFromReader(reader));
        } else if (name.equals("commentable_id")) {
            mCommentableId = intFromReader(reader);
        } else if (name.equals("body")) {
            mBody = stringFromReader(reader);
        } else if (name.equals("user")) {
            // A JSON null user is consumed and skipped, so mUser stays null. Any other value is
            // parsed as a nested user object, and that object's constructor reads it completely.
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
            } else {
                mUser = new FSObject_User(reader);
            }
        } else {
            // Returning false tells the caller the value was not read, so the caller must skip it
            // to keep the reader in step.
            return false;
        }
        
        return true;
    }
    
    public void writeJsonAttributes(JsonWriter writer) throws IOException {
        super.writeJsonAttributes(writer);
        
        // mCreatedAt can be null, for example on an object built with the no-argument constructor,
        // so stringFromDate receives whatever the field holds.
        writer.name("created_at").value(stringFromDate(mCreatedAt));
        writer.name("body").value(mBody);
        writer.name("commentable_id").value(mCommentableId);
        writer.name("body").value(mBody);
        // A null user leaves the "user" key out entirely rather than writing a JSON null.
        if (mUser != null) {
            writer.name("user");
            mUser.writeMessage(writer);
        }
    }

    //----------

    public FSObject_Comment() {
        mCreatedAt = null;
        mBody = null;
        mCommentableId = 0;
        // The no-argument constructor gives an empty user object rather than null, so getUser on a
        // fresh comment is non-null.
        mUser = new FSObject_User();
    }
    
    public FSObject_Comment(int id,
                            Date createdAt,
                            String body,
                            int commentableId,
                            FSObject_User user) {
        mId = id;
        mCreatedAt = createdAt;
        mBody = body;
        mCommentableId = commentableId;
        mUser = user;
    }

    public FSObject_Comment(FSObject_Comment object) {
        // The copy is shallow: the new comment shares the same FSObject_User instance and Date
        // object as the source.
        super(object);
        
        mId = object.getId();
        mCreatedAt = object.getCreatedAt();
        mBody = object.getBody();
        mCommentableId = object.getCommentableId();
        mUser = object.getUser();
    }

    public FSObject_Comment(Parcel in) {
        readFromParcel(in);
    }
    
    //----------
    
    public boolean canAuthedUserDelete() {
        FSAuthController authController = FSAuthController.getInstance();
        // Deletion needs a signed-in user and a non-null comment author. Either moderator rights
        // or an id match is then enough. For example, signed-in user 7 who is not a moderator gets
        // true on a comment by user 7 and false on one by user 9. A moderator gets true on both.
        return authController.isAuthenticated()
            && getUser() != null
            && (authController.isModerator() || authController.getUserId() == getUser().getId());
    }

    //----------
    
    public Date getCreatedAt() {
        return mCreatedAt;
    }

    public String getBody() {
        return mBody;
    }

    public int getCommentableId() {
        return mCommentableId;
    }

    public FSObject_User getUser() {
        return mUser;
    }
    
    //----------
    
    // Parcelable
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The parent's fields go first. The Date goes as a Serializable and the user as a
        // Parcelable, so readFromParcel must read them back in exactly this order.
        super.writeToParcel(out, flags);
        out.writeSerializable(getCreatedAt());
        out.writeString(getBody());
        out.writeInt(getCommentableId());
        out.writeParcelable(getUser(), flags);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        mCreatedAt = (Date)in.readSerializable();
        mBody = in.readString();
        mCommentableId = in.readInt();
        // The user's class loader lets readParcelable find the FSObject_User class when rebuilding
        // the nested object.
        mUser = in.readParcelable(FSObject_User.class.getClassLoader());
    }

    public static final Parcelable.Creator<FSObject_Comment> CREATOR = new Parcelable.Creator<FSObject_Comment>() {
        public FSObject_Comment createFromParcel(Parcel in) {
            return new FSObject_Comment(in);
        }

        public FSObject_Comment[] newArray(int size) {
            return new FSObject_Comment[size];
        }
    };
}
