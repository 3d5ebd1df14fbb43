/*
 * Lists blerts found inside a map bounding box, filtered by blert type, date range, species and
 * waterbody. createArguments packs the filter into a Bundle. onCreate reads it back from saved
 * state when there is some and from the arguments otherwise. onSaveInstanceState writes the same
 * keys, and each page fetch sends the whole filter to the bounding-box web request.
 */
package com.lorveno.common.fragments;

import android.os.Bundle;

import com.lorveno.common.objects.FSObject_Specie;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.util.ArrayList;
import java.util.Date;

public class FSBlertFromMapWithFilterFragment extends FSBlertMainFragment
{
	private double mNeLatitude;
	private double mNeLongitude;
	private double mSwLatitude;
	private double mSwLongitude;
	private boolean mReturnBlerts;
	private String mBlertFilterType;
	private Date mStartDate;
	private Date mEndDate;
	private ArrayList<FSObject_Specie> mSpecies;
	private int mWaterbodyId;
	
	public static Bundle createArguments(double neLatitude, double neLongitude, double swLatitude, double swLongitude,
			boolean returnBlerts, String blertFilterType, Date startDate, Date endDate, 
			ArrayList<FSObject_Specie> species, int waterbodyId)
	{
		Bundle bundle = new Bundle();
		bundle.putDouble("neLatitude",neLatitude);
		bundle.putDouble("neLongitude",neLongitude);
		bundle.putDouble("swLatitude",swLatitude);
		bundle.putDouble("swLongitude",swLongitude);
		bundle.putBoolean("returnBlerts",returnBlerts);
		bundle.putString("blertFilterType", blertFilterType);
		bundle.putSerializable("startDate", startDate);
		bundle.putSerializable("endDate", endDate);
		bundle.putParcelableArrayList("species", species);
		bundle.putInt("waterbodyId", waterbodyId);		
		return bundle;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Saved state comes first, so a recreated fragment uses its last saved filter and not its
        // first arguments.
        if(savedInstanceState != null)
        {
    	    mNeLatitude = savedInstanceState.getDouble("neLatitude");
    	    mNeLongitude = savedInstanceState.getDouble("neLongitude");
    	    mSwLatitude = savedInstanceState.getDouble("swLatitude");
    	    mSwLongitude = savedInstanceState.getDouble("swLongitude");
    	    mReturnBlerts = savedInstanceState.getBoolean("returnBlerts");
    	    mBlertFilterType = savedInstanceState.getString("blertFilterType");
    	    mStartDate = (Date) savedInstanceState.getSerializable("startDate");
    	    mEndDate = (Date) savedInstanceState.getSerializable("endDate");
    	    mSpecies = savedInstanceState.getParcelableArrayList("species");
    	    mWaterbodyId = savedInstanceState.getInt("waterbodyId");
        }
        else
        {
		    // Assumes the fragment was created with arguments from createArguments; without them
		    // bundle is null.
		    Bundle bundle = getArguments();
		    mNeLatitude = bundle.getDouble("neLatitude");
    	    mNeLongitude = bundle.getDouble("neLongitude");
    	    mSwLatitude = bundle.getDouble("swLatitude");
    	    mSwLongitude = bundle.getDouble("swLongitude");
    	    mReturnBlerts = bundle.getBoolean("returnBlerts");
    	    mBlertFilterType = bundle.getString("blertFilterType");
    	    mStartDate = (Date) bundle.getSerializable("startDate");
    	    mEndDate = (Date) bundle.getSerializable("endDate");
    	    mSpecies = bundle.getParcelableArrayList("species");
    	    mWaterbodyId = bundle.getInt("waterbodyId");
        }
        // Set in both cases, after the base class onCreate has run.
        mIsGridVisible = true;
    }
    
	@Override
    protected String fetchPageOfItems()
    {
		// mSpecies must be non-null; an empty list sends an empty array. For example, species with
		// ids 3 and 7 give {"3", "7"}.
		String [] species = new String[mSpecies.size()];
		
		int i = 0;
		for(FSObject_Specie specie : mSpecies)
		{
			species[i++] = String.valueOf(specie.getId());
		}
		// Only a positive id is sent as a filter. For example, 42 gives {"42"}, while 0 sends
		// null.
		String [] waterbodyId = mWaterbodyId > 0 ? new String[]{String.valueOf(mWaterbodyId)} : null;
		
	    return FSWebAPIServiceHelper.getInstance().getMapsBlertsAndLocalesForBoundingBox(
	    		this, mNeLatitude, mNeLongitude, 
	    		mSwLatitude, mSwLongitude, mReturnBlerts,
	    		mBlertFilterType, mStartDate, mEndDate,species, waterbodyId, null, 
	    		mPageNumber, mPageSize, mShouldUseCache,true);
    }
	 
	 @Override
	 public void onSaveInstanceState(Bundle outState)
	 {
		 super.onSaveInstanceState(outState);
		 
		 // Uses the same keys as createArguments so onCreate can read either bundle the same way.
		 outState.putDouble("neLatitude",mNeLatitude);
		 outState.putDouble("neLongitude",mNeLongitude);
		 outState.putDouble("swLatitude",mSwLatitude);
		 outState.putDouble("swLongitude",mSwLongitude);
		 outState.putBoolean("returnBlerts", mReturnBlerts);
		 outState.putString("blertFilterType", mBlertFilterType);
		 outState.putSerializable("startDate", mStartDate);
		 outState.putSerializable("endDate", mEndDate);
		 outState.putParcelableArrayList("species", mSpecies);
		 outState.putInt("waterbodyId", mWaterbodyId); 
	 }
}
