/*
 * Holds a list of conversation objects parsed from the "result" array of a JSON response,
 * alongside the inherited error and metadata fields, and carries them through Android Parcels.
 * JSON parsing goes through the getJsonAttribute override. writeToParcel writes the base fields
 * before the list, so readFromParcel must read them in that same order.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

public class FSResponse_ConversationArray extends FSResponse implements Parcelable{
 
	protected ArrayList<FSObject_Conversation> mConversations;
	
	/**
	 * Only the base constructor runs here, so mConversations gets a value only if parsing reaches
	 * the "result" branch of getJsonAttribute; otherwise it stays null.
	 */
	public FSResponse_ConversationArray(JsonReader reader) throws IOException{
		super(reader);
	}
	
	@Override
	public boolean getJsonAttribute(JsonReader reader, String name) throws IOException{
		if(!super.getJsonAttribute(reader, name)){
			if(name.equals("result")){
				// A "result" that is not an array is skipped, and
				// mConversations keeps whatever value it already had.
				if(reader.peek() == JsonToken.BEGIN_ARRAY){
					FSObject_Conversation conversation = null;
					
					reader.beginArray();
					// A fresh list is made for each array, so an empty array gives an empty list
					// rather than null, and a later "result" array replaces an earlier one.
					mConversations = new ArrayList<FSObject_Conversation>();
					while(reader.hasNext()){
						// Each constructor call must consume exactly one array element, or hasNext
						// and endArray fall out of step.
						conversation = new FSObject_Conversation(reader);
						mConversations.add(conversation);
					}
					reader.endArray();
				}else{
					reader.skipValue();
				}
			}else{	
				return false;
			}
		}
		return true;
	}

	public FSResponse_ConversationArray() {
		mConversations = new ArrayList<FSObject_Conversation>();
	}
	
	public FSResponse_ConversationArray(FSResponse_Error error, FSResponse_Metadata metadata, ArrayList<FSObject_Conversation> conversations) {
		mError = error;
		mMetadata = metadata;
		mConversations = conversations;
	}
	
	public FSResponse_ConversationArray(FSResponse_ConversationArray object) {
		super(object);
		// The source's list object is shared, not copied, so changes to it show in both responses.
		mConversations = object.getConversations();
	}
	
	public FSResponse_ConversationArray (Parcel in) {
		readFromParcel(in);
	}

	/**
	 * @return the mConversations
	 */
	public ArrayList<FSObject_Conversation> getConversations() {
		return mConversations;
	}

	/*
     * Parcelable implementations
     */
	@Override
	public int describeContents() {
		return 0;
	}
	 
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		// writeArray stores the length and then each element, which is the layout readArrayList
		// expects in readFromParcel.
		out.writeArray(getConversations().toArray());
	}
	 
	@Override
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		
		// The element class loader lets the Parcel rebuild FSObject_Conversation instances.
		mConversations = in.readArrayList(FSObject_Conversation.class.getClassLoader());
	}
	 
	public static final Parcelable.Creator<FSResponse_ConversationArray> CREATOR = new Parcelable.Creator<FSResponse_ConversationArray>() {
		 
        public FSResponse_ConversationArray createFromParcel(Parcel in) {
        	return new FSResponse_ConversationArray(in);
        }
 
        public FSResponse_ConversationArray[] newArray(int size) {
        	return new FSResponse_ConversationArray[size];
        }
	};
}
