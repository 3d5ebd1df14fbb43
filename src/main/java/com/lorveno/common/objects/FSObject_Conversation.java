/*
 * Models a conversation: its last private message, when that message was sent, a key, a message
 * count and the participating users. It is read from JSON through the FSObject parent's per-name
 * getJsonAttribute hook, written back as JSON, and carried as a Parcel. getNonAuthedUser compares
 * the user list with the shared auth controller to find the other participant. The nested message
 * and users are written and read in the same order by both Parcel methods.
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

public class FSObject_Conversation extends FSObject {
    protected FSObject_PrivateMessage mLastMessage;
    protected Date mLastMessageAt;
    protected String mKey;
    protected int mMessageCount;
    protected ArrayList<FSObject_User> mUsers;
    
    
    //----------
    
    public FSObject_Conversation() {
        mLastMessage = null;
        mLastMessageAt = null;
        mKey = null;
        mMessageCount = 0;
        // The no-argument constructor leaves mUsers null, not empty, so callers of getUsers must
        // handle null.
        mUsers = null;
    }

    public FSObject_Conversation(int id,
                                 FSObject_PrivateMessage lastMessage,
                                 Date lastMessageAt,
                                 String key,
                                 int messageCount,
                                 ArrayList<FSObject_User> users) {
        mId = id;
        mLastMessage = lastMessage;
        mLastMessageAt = lastMessageAt;
        mKey = key;
        mMessageCount = messageCount;
        mUsers = users;
    }

    public FSObject_Conversation(JsonReader reader) throws IOException {
        // Parsing runs through the parent. The fields stay unset until getJsonAttribute fills them
        // from matching names.
        super(reader);
    }
    
    //----------
    
    public boolean getJsonAttribute(JsonReader reader, String name) throws IOException {
        if (super.getJsonAttribute(reader, name)) {
            return true;
        } else if (name.equals("last_message")) {
            // A JSON null for last_message is skipped and leaves mLastMessage null. An object is
            // parsed whole by the FSObject_PrivateMessage constructor.
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
            } else {
                mLastMessage = new FSObject_PrivateMessage(reader);
            }
        } else if (name.equals("last_message_at")) {
            mLastMessageAt = dateFromString(stringFromReader(reader));
        } else if (name.equals("key")) {
            mKey = stringFromReader(reader);
        } else if (name.equals("message_count")) {
            mMessageCount = intFromReader(reader);
        } else if (name.equals("users")) {
            // Each "users" key starts a new list, so an empty array gives an empty list rather
            // than null. Null entries are skipped, so [u1, null, u2] produces two users.
            reader.beginArray();
            mUsers = new ArrayList<FSObject_User>();
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                } else {
                    FSObject_User user = new FSObject_User(reader);
                    mUsers.add(user);
                }
            }
            reader.endArray();
        } else {
            return false;
        }
        
        return true;
    }

    public void writeJsonAttributes(JsonWriter writer) throws IOException {
        super.writeJsonAttributes(writer);
        
        // The nested message is written only when present, so a null leaves the key out instead of
        // emitting a JSON null.
        if (mLastMessage != null) {
            writer.name("last_message");
            mLastMessage.writeMessage(writer);
        }
        writer.name("last_message_at").value(stringFromDate(mLastMessageAt));
        writer.name("key").value(mKey);
        writer.name("message_count").value(mMessageCount);
        // A null user list omits the key. An empty list writes an empty array.
        if (mUsers != null) {
            writer.name("users");
            writer.beginArray();
            for (FSObject_User user : mUsers) {
                user.writeMessage(writer);
            }
            writer.endArray();
        }
    }
    
    //----------
    
    public FSObject_Conversation(FSObject_Conversation object) {
        // This is a shallow copy: the list, message and Date objects are shared with the source,
        // so changing the list through one object changes it for both.
        super(object);
        
        mLastMessage = object.getLastMessage();
        mLastMessageAt = object.getLastMessageAt();
        mKey = object.getKey();
        mMessageCount = object.getMessageCount();
        mUsers = object.getUsers();
    }

    public FSObject_Conversation(Parcel in) {
        readFromParcel(in);
    }
    
    //----------
    
    public FSObject_PrivateMessage getLastMessage() {
        return mLastMessage;
    }

    public Date getLastMessageAt() {
        return mLastMessageAt;
    }

    public String getKey() {
        return mKey;
    }

    public int getMessageCount() {
        return mMessageCount;
    }

    public ArrayList<FSObject_User> getUsers() {
        return mUsers;
    }
    
    /**
     * Returns the first user whose id differs from the signed-in user's id, or null if every user
     * matches. For example, users with ids 4 and 9 and signed-in id 4 give the user with id 9.
     */
    public FSObject_User getNonAuthedUser() {
        for (int i = 0; i < getUsers().size(); i++) {
            FSObject_User user = getUsers().get(i);
            if (user.getId() != FSAuthController.getInstance().getUserId()) {
                return user;
            }
        }
        
        return null;
    }
    
    //----------
    
    // Parcelable
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match readFromParcel. The parent's fields come first, then the
        // message, date, key, count and users.
        super.writeToParcel(out, flags);
        out.writeParcelable(getLastMessage(), flags);
        out.writeSerializable(getLastMessageAt());
        out.writeString(getKey());
        out.writeInt(getMessageCount());
        // Writing a null array still takes its slot in the Parcel, and readArrayList then returns
        // null, so a null list stays null after a round trip.
        if (getUsers() != null) {
            out.writeArray(getUsers().toArray());
        } else {
            out.writeArray(null);
        }
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        mLastMessage = in.readParcelable(FSObject_PrivateMessage.class.getClassLoader());
        mLastMessageAt = (Date) in.readSerializable();
        mKey = in.readString();
        mMessageCount = in.readInt();
        // readArrayList returns an untyped list. The FSObject_User class loader lets it rebuild
        // each user element.
        mUsers = in.readArrayList(FSObject_User.class.getClassLoader());
    }

    public static final Parcelable.Creator<FSObject_Conversation> CREATOR = new Parcelable.Creator<FSObject_Conversation>() {
        public FSObject_Conversation createFromParcel(Parcel in) {
            return new FSObject_Conversation(in);
        }

        public FSObject_Conversation[] newArray(int size) {
            return new FSObject_Conversation[size];
        }
    };
}
