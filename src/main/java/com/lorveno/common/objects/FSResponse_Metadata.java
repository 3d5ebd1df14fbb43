/*
 * Carries response metadata: a status flag, paging counts, several strings and an optional nested
 * message. JSON parsing fills only the status flag, the blerts number, sport, auth token, CRM
 * string and message. The paging counts come from the constructors or from setPagingParameters.
 * The Parcel layout is a fixed sequence of ints, strings and a nested Parcelable, and
 * readFromParcel must mirror it exactly.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;

public class FSResponse_Metadata extends FSObjectClass implements Parcelable{
	protected boolean mStatusFlag;
	
	protected int mTotalPages;
	protected int mTotalItems;
	protected int mPage;
	protected int mResultsPerPage;
	protected int mBlertsLocationPublic;
	
	protected String mSport;
	protected String mAuthToken;
	protected String mCrm;
	protected FSResponse_Message mMessage;

	/**
	 * A JSON null is consumed and leaves every field at its Java default (false, 0, null). Keys
	 * not listed below are skipped.
	 */
	public FSResponse_Metadata(JsonReader reader) throws IOException {		
		if(reader.peek() == JsonToken.NULL){
			reader.skipValue();
		}else{
			reader.beginObject();
			
			while(reader.hasNext()){
				String name = reader.nextName();
				if(name.equals("message")){
					// The nested message is parsed by FSResponse_Message, which itself accepts a
					// JSON null.
					mMessage = new FSResponse_Message(reader);
				}else if(name.equals("blerts_location_public")){
					mBlertsLocationPublic = intFromReader(reader);
				}else if(name.equals("sport")){
					mSport = stringFromReader(reader);
				}else if(name.equals("status")){
					// Both "status" and "is_eligible_for_gold_trial" write mStatusFlag, so when
					// both appear, the key that comes later in the object decides the value.
					mStatusFlag = booleanFromReader(reader);
				}else if(name.equals("is_eligible_for_gold_trial")){
					mStatusFlag = booleanFromReader(reader);
				}else if(name.equals("auth_token")){
					mAuthToken = stringFromReader(reader);
				}else if(name.equals("crm")){
					mCrm = stringFromReader(reader);
				}else{
					reader.skipValue();
				}
			}
			
			reader.endObject();
		}
	}

	public FSResponse_Metadata() {
		mTotalPages = 0;
		mTotalItems = 0;
		mPage = 0;
		mResultsPerPage = 0;
		mBlertsLocationPublic = 0;
		
		mStatusFlag = false;
		
		mSport = null;
		mAuthToken = null;
		mMessage = null;
	}
	
	/**
	 * Paging arguments are stored as given, and the message starts out null.
	 */
	public FSResponse_Metadata(int pages, int items, int page, int resultsPerPage, int userId, boolean subscription, String sport, String authToken){
		mTotalPages = pages;
		mTotalItems = items;
		mPage = page;
		mResultsPerPage = resultsPerPage;
		
		mSport = sport;
		mStatusFlag = subscription;
		
		mAuthToken = authToken;
		mMessage = null;
	}
	
	public FSResponse_Metadata(FSResponse_Metadata object) {
		mTotalPages = object.getTotalPages();
		mTotalItems = object.getTotalItems();
		mPage = object.getPage();
		mResultsPerPage = object.getResultsPerPage();
		
		mSport = object.getSport();
		mStatusFlag = object.getStatusFlag();
		mAuthToken = object.getAuthToken();
		
		mMessage = object.getMessage();
	}
	
	public FSResponse_Metadata (Parcel in) {
		readFromParcel(in);
	}

	public FSResponse_Message getMessage(){
		return mMessage;
	}
	
	public boolean getStatusFlag(){
		return mStatusFlag;
	}

	public int getTotalPages(){
		return mTotalPages;
	}
	
	public int getTotalItems(){
		return mTotalItems;
	}
	
	public int getPage(){
		return mPage;
	}
	
	public int getResultsPerPage(){
		return mResultsPerPage;
	}
	
	public String getSport(){
		return mSport;
	}
	
	public String getAuthToken(){
		return mAuthToken;
	}
	
	public String getCrm(){
		return mCrm;
	}
	
	public int getBlertsLocationPublic(){
		return mBlertsLocationPublic;
	}
	
	/**
	 * The argument order here (page, resultsPerPage, pages, items) differs from the constructor's
	 * order (pages, items, page, resultsPerPage).
	 */
	public void setPagingParameters(int page, int resultsPerPage, int pages, int items){
		mPage = page;
		mResultsPerPage = resultsPerPage;
		mTotalPages = pages;
		mTotalItems = items;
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
		out.writeInt(getTotalPages());
		out.writeInt(getTotalItems());
		out.writeInt(getPage());
		out.writeInt(getResultsPerPage());
		
		// The boolean travels as an int: true writes 1 and false writes 0, and readFromParcel
		// turns any value above 0 back into true.
		out.writeInt(getStatusFlag() == true ? 1 : 0);
		
		out.writeString(getSport());
		out.writeString(getAuthToken());
		out.writeInt(getBlertsLocationPublic());
		// A null message is written as a null marker and read back as null.
		out.writeParcelable(getMessage(), flags);
		
	}
	 
	/**
	 * Reads in exactly the order writeToParcel writes: four paging ints, the status int, sport,
	 * auth token, the blerts int, then the message.
	 */
	public void readFromParcel(Parcel in) {
		mTotalPages = in.readInt();
		mTotalItems = in.readInt();
		mPage = in.readInt();
		mResultsPerPage = in.readInt();		
		
		mStatusFlag = in.readInt() > 0;
		
		mSport = in.readString();
		mAuthToken = in.readString();
		mBlertsLocationPublic = in.readInt();
		mMessage = in.readParcelable(FSResponse_Message.class.getClassLoader());
	}
	 
	public static final Parcelable.Creator<FSResponse_Metadata> CREATOR = new Parcelable.Creator<FSResponse_Metadata>() {
		 
        public FSResponse_Metadata createFromParcel(Parcel in) {
        	return new FSResponse_Metadata(in);
        }
 
        public FSResponse_Metadata[] newArray(int size) {
        	return new FSResponse_Metadata[size];
        }
	};
}
