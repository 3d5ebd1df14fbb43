/*
 * Holds a list of Play Store product objects parsed from the "result" array of a JSON response,
 * beside the inherited error and metadata fields, and carries the list through Android Parcels.
 * Parsing happens in getJsonAttribute, which builds one FSObject_PlayStoreProduct per array
 * element. In the Parcel, the base fields come first and the list follows as a generic array.
 */
package com.lorveno.common.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

public class FSResponse_PlayStoreProductArray extends FSResponse implements Parcelable{
 
	protected ArrayList<FSObject_PlayStoreProduct> mPlayStoreProducts;
	
	/**
	 * Only the base constructor runs here; the product list is set only if parsing reaches the
	 * "result" branch below.
	 */
	public FSResponse_PlayStoreProductArray(JsonReader reader) throws IOException{
		super(reader);
	}
	
	@Override
	public boolean getJsonAttribute(JsonReader reader, String name) throws IOException{
		if(!super.getJsonAttribute(reader, name)){
			if(name.equals("result")){
				// A "result" that is not an array is skipped and mPlayStoreProducts keeps its
				// previous value, which is null when parsed from JSON.
				if(reader.peek() == JsonToken.BEGIN_ARRAY){
					FSObject_PlayStoreProduct comment = null;
					
					reader.beginArray();
					// The list is created only once the array opens, so [] yields an empty list,
					// and each new "result" array replaces the previous list.
					mPlayStoreProducts = new ArrayList<FSObject_PlayStoreProduct>();
					while(reader.hasNext()){
						// Each constructor call must consume exactly one array element, or hasNext
						// and endArray fall out of step.
						comment = new FSObject_PlayStoreProduct(reader);
						mPlayStoreProducts.add(comment);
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

	public FSResponse_PlayStoreProductArray() {
		mPlayStoreProducts = new ArrayList<FSObject_PlayStoreProduct>();
	}
	
	/**
	 * The list is stored as passed, so later changes made by the caller show through.
	 */
	public FSResponse_PlayStoreProductArray(FSResponse_Error error, FSResponse_Metadata metadata, ArrayList<FSObject_PlayStoreProduct> comments) {
		mError = error;
		mMetadata = metadata;
		mPlayStoreProducts = comments;
	}
	
	public FSResponse_PlayStoreProductArray(FSResponse_PlayStoreProductArray object) {
		super(object);
		mPlayStoreProducts = object.getPlayStoreProducts();
	}
	
	public FSResponse_PlayStoreProductArray (Parcel in) {
		readFromParcel(in);
	}

	/**
	 * @return the mPlayStoreProducts
	 */
	public ArrayList<FSObject_PlayStoreProduct> getPlayStoreProducts() {
		return mPlayStoreProducts;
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
		out.writeArray(getPlayStoreProducts().toArray());
	}
	 
	@Override
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		
		// readArrayList needs the element class loader to rebuild the products written by
		// writeArray.
		mPlayStoreProducts = in.readArrayList(FSObject_PlayStoreProduct.class.getClassLoader());
	}
	 
	public static final Parcelable.Creator<FSResponse_PlayStoreProductArray> CREATOR = new Parcelable.Creator<FSResponse_PlayStoreProductArray>() {
		 
        public FSResponse_PlayStoreProductArray createFromParcel(Parcel in) {
        	return new FSResponse_PlayStoreProductArray(in);
        }
 
        public FSResponse_PlayStoreProductArray[] newArray(int size) {
        	return new FSResponse_PlayStoreProductArray[size];
        }
	};
}
