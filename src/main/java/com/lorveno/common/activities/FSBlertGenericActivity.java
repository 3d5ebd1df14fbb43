/*
 * Hosts one list of blerts, picked by an integer type code, in a single fragment container.
 * Callers fill an Intent through one of the static create...Intent helpers, which store the type
 * and a user, waterbody or specie parcelable under shared keys. On a fresh start, onCreate reads
 * those extras, builds the matching FSBlertMainFragment subclass with the object as its argument,
 * and commits it under a fixed tag. After recreation, the type, specie, waterbody and grid flag
 * come back from the Bundle written by onSaveInstanceState, and the fragment is looked up by its
 * tag instead of being rebuilt. The action bar title is chosen from the same type code in both
 * paths.
 */
package com.lorveno.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.lorveno.common.R;
import com.lorveno.common.fragments.FSBlertCreddedByUserFragment;
import com.lorveno.common.fragments.FSBlertLocaleLocationTipsFragment;
import com.lorveno.common.fragments.FSBlertMainFragment;
import com.lorveno.common.fragments.FSBlertNearMeFragment;
import com.lorveno.common.fragments.FSBlertRecentAtLocaleFragment;
import com.lorveno.common.fragments.FSBlertSharedAtLocaleFragment;
import com.lorveno.common.fragments.FSBlertSharedByUserFragment;
import com.lorveno.common.fragments.FSBlertSpecieFragment;
import com.lorveno.common.fragments.FSBlertUserLocationTipsFragment;
import com.lorveno.common.fragments.FSBlertUserSearchFragment;
import com.lorveno.common.fragments.FSBlertWaterbodyFragment;
import com.lorveno.common.fragments.FSBlertWithIntelAtLocale;
import com.lorveno.common.fragments.FSBlertWithIntelByUserFragment;
import com.lorveno.common.objects.FSObject_Specie;
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.objects.FSObject_Waterbody;

public class FSBlertGenericActivity extends FSBaseHomeFragmentActivity {
	
	/**
	 * Type codes stored under BLERT_TYPE_PARAM and compared in onCreate. The values skip 4, and
	 * BLERT_TYPE_RECENT matches no branch there, so that code produces no fragment and an empty
	 * title.
	 */
	public final static int BLERT_TYPE_USER = 1;
	public final static int BLERT_TYPE_WATERBODY = 2;
	public final static int BLERT_TYPE_RECENT = 3;
	public final static int BLERT_TYPE_SPECIE = 5;
	public final static int BLERT_TYPE_USER_CREDDED = 6;
	public final static int BLERT_TYPE_NEAR_ME = 7;
	public final static int BLERT_SHARED_BY_USER = 8;
	public final static int BLERT_WITH_INTEL_BY_USER = 9;
	public final static int BLERT_SHARED_AT_LOCALE = 10;
	public final static int BLERT_WITH_INTEL_AT_LOCALE = 11;
	public final static int BLERT_TYPE_RECENT_AT_LOCALE = 12;
	public final static int BLERT_TYPE_USER_LOCATION_TIPS = 13;
	public final static int BLERT_TYPE_LOCALE_LOCATION_TIPS = 14;
	
	/**
	 * The same key names are used for intent extras, fragment arguments and saved state, so each
	 * object travels under one name end to end.
	 */
	private static final String BLERT_USER_PARAM = "user";
	private static final String BLERT_SPECIE_PARAM = "specie";
	private static final String BLERT_WATERBODY_PARAM = "waterbody";
	private static final String BLERT_TYPE_PARAM = "type";
	
	/**
	 * The tag is written when the fragment is committed and read when it is found again after
	 * recreation, so both uses must agree or the restored activity loses its fragment reference.
	 */
	private static final String BLERT_FRAGMENT = "fragmentTag";
	
	/**
	 * These are kept as fields, unlike the user, because the titles for BLERT_TYPE_SPECIE and
	 * BLERT_TYPE_WATERBODY come from their names. They are also saved so the title can be rebuilt
	 * after recreation.
	 */
	protected FSObject_Specie mSpecie = null;
	protected FSObject_Waterbody mWaterbody = null;
	
	/**
	 * Stays null when the intent has no extras or the type code matches no branch, and also after
	 * recreation if no fragment carries the tag.
	 */
	protected FSBlertMainFragment mCurrentFragment;
	/**
	 * True on a fresh start; after recreation it is taken from the saved Bundle.
	 */
	protected boolean mIsShowingGridView;
	/**
	 * Holds 0 when the intent has no type key, because Bundle.getInt defaults to 0, and 0 matches
	 * no type constant.
	 */
	protected int mBlertViewType;
	
	/**
	 * Writes the type and object into the given intent and returns that same intent so the call
	 * can be chained. Every helper below follows this pattern with its own type code.
	 */
	public static Intent createWaterbodyIntent(Intent i, FSObject_Waterbody waterbody) {
		i.putExtra(BLERT_TYPE_PARAM, FSBlertGenericActivity.BLERT_TYPE_WATERBODY);
		i.putExtra(BLERT_WATERBODY_PARAM, waterbody);
		return i;
	}
	
	public static Intent createSpecieIntent(Intent i, FSObject_Specie specie) {
		i.putExtra(BLERT_TYPE_PARAM, FSBlertGenericActivity.BLERT_TYPE_SPECIE);
		i.putExtra(BLERT_SPECIE_PARAM, specie);
		return i;
	}
	
	/**
	 * Overloads are chosen by argument type: a user selects BLERT_SHARED_BY_USER, while the
	 * waterbody overload selects BLERT_SHARED_AT_LOCALE.
	 */
	public static Intent createSharedIntent(Intent i, FSObject_User user) {
		i.putExtra(BLERT_TYPE_PARAM, FSBlertGenericActivity.BLERT_SHARED_BY_USER);
		i.putExtra(BLERT_USER_PARAM, user);
		return i;
	}
	
	/**
	 * The user overload selects BLERT_WITH_INTEL_BY_USER; the waterbody overload selects
	 * BLERT_WITH_INTEL_AT_LOCALE.
	 */
	public static Intent createWithIntelIntent(Intent i, FSObject_User user) {
		i.putExtra(BLERT_TYPE_PARAM, FSBlertGenericActivity.BLERT_WITH_INTEL_BY_USER);
		i.putExtra(BLERT_USER_PARAM, user);
		return i;
	}
	
	/**
	 * The locale is stored under the waterbody key, which is the key onCreate reads for every
	 * locale-based type.
	 */
	public static Intent createRecentIntent(Intent i, FSObject_Waterbody locale) {
		i.putExtra(BLERT_TYPE_PARAM, FSBlertGenericActivity.BLERT_TYPE_RECENT_AT_LOCALE);
		i.putExtra(BLERT_WATERBODY_PARAM, locale);
		return i;
	}
	
	public static Intent createSharedIntent(Intent i, FSObject_Waterbody locale) {
		i.putExtra(BLERT_TYPE_PARAM, FSBlertGenericActivity.BLERT_SHARED_AT_LOCALE);
		i.putExtra(BLERT_WATERBODY_PARAM, locale);
		return i;
	}
	
	public static Intent createWithIntelIntent(Intent i, FSObject_Waterbody locale) {
		i.putExtra(BLERT_TYPE_PARAM, FSBlertGenericActivity.BLERT_WITH_INTEL_AT_LOCALE);
		i.putExtra(BLERT_WATERBODY_PARAM, locale);
		return i;
	}
	
	/**
	 * The user overload selects BLERT_TYPE_USER_LOCATION_TIPS; the waterbody overload selects
	 * BLERT_TYPE_LOCALE_LOCATION_TIPS.
	 */
	public static Intent createWithLocationTipsIntent(Intent i, FSObject_User user) {
		i.putExtra(BLERT_TYPE_PARAM, FSBlertGenericActivity.BLERT_TYPE_USER_LOCATION_TIPS);
		i.putExtra(BLERT_USER_PARAM, user);
		return i;
	}
	
	public static Intent createWithLocationTipsIntent(Intent i, FSObject_Waterbody locale) {
		i.putExtra(BLERT_TYPE_PARAM, FSBlertGenericActivity.BLERT_TYPE_LOCALE_LOCATION_TIPS);
		i.putExtra(BLERT_WATERBODY_PARAM, locale);
		return i;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The layout must be set before any fragment transaction, because replace targets a
        // container inside it.
        setContentView(R.layout.activity_generic_blert_main);
    	
        // A non-null Bundle means the activity is being recreated. The FragmentManager restores
        // the committed fragment on its own, so it is only fetched by tag here rather than created
        // and replaced again.
        if(savedInstanceState != null)
        {
        	this.mIsShowingGridView = savedInstanceState.getBoolean("isShowingGridView");
        	mBlertViewType = savedInstanceState.getInt("blertViewType");
        	mSpecie = (FSObject_Specie) savedInstanceState.getParcelable(BLERT_SPECIE_PARAM);
        	mWaterbody = (FSObject_Waterbody) savedInstanceState.getParcelable(BLERT_WATERBODY_PARAM);
        	
        	mCurrentFragment = (FSBlertMainFragment) getSupportFragmentManager().findFragmentByTag(BLERT_FRAGMENT);
		}
		else
        {
        	// On a fresh start, grid view is the default that gets passed to the new fragment.
        	mIsShowingGridView = true;
        	Intent intent = getIntent();
        	// Without extras, the type stays at its default of 0 and no branch below matches.
        	if(intent.getExtras() != null)
				mBlertViewType = intent.getExtras().getInt(BLERT_TYPE_PARAM);
        	
        	// Each branch copies the parcelable from the extras into a new arguments Bundle under
        	// the same key and creates the fragment for that type. For example, type 10
        	// (BLERT_SHARED_AT_LOCALE) reads the waterbody key and builds
        	// FSBlertSharedAtLocaleFragment.
        	if(intent.getExtras() == null)
        		mCurrentFragment = null;
        	else if(mBlertViewType == FSBlertGenericActivity.BLERT_TYPE_USER)
        	{
				// The user is only handed to the fragment and not kept in a field, so it is not
				// part of the activity's saved state.
				FSObject_User user = (FSObject_User) intent.getExtras().getParcelable(BLERT_USER_PARAM);
				
				Bundle arguments = new Bundle();
				arguments.putParcelable(BLERT_USER_PARAM, user);
				
				FSBlertUserSearchFragment bf = new FSBlertUserSearchFragment();
				bf.setArguments(arguments);
				
				mCurrentFragment = bf;
			}
			else if(mBlertViewType == FSBlertGenericActivity.BLERT_TYPE_SPECIE)
			{
				// The specie is also stored in mSpecie, because the title below reads its name.
				mSpecie = (FSObject_Specie) intent.getExtras().getParcelable(BLERT_SPECIE_PARAM);
				
				Bundle arguments = new Bundle();
				arguments.putParcelable(BLERT_SPECIE_PARAM, mSpecie);
				
				FSBlertSpecieFragment bf = new FSBlertSpecieFragment();
				bf.setArguments(arguments);
				
				mCurrentFragment = bf;
			}
			else if(mBlertViewType == FSBlertGenericActivity.BLERT_TYPE_WATERBODY)
			{
				mWaterbody = (FSObject_Waterbody) intent.getExtras().getParcelable(BLERT_WATERBODY_PARAM);
				
				Bundle arguments = new Bundle();
				arguments.putParcelable(BLERT_WATERBODY_PARAM, mWaterbody);
				
				FSBlertWaterbodyFragment bf = new FSBlertWaterbodyFragment();
				bf.setArguments(arguments);
				
				mCurrentFragment = bf;
			}
        	else if(mBlertViewType == FSBlertGenericActivity.BLERT_TYPE_NEAR_ME)
			{
				// The near-me list needs no object, so this fragment gets no arguments.
				FSBlertNearMeFragment bf = new FSBlertNearMeFragment();
				mCurrentFragment = bf;
			}
			else if(mBlertViewType == FSBlertGenericActivity.BLERT_TYPE_USER_CREDDED)
			{
				FSObject_User user = (FSObject_User) intent.getExtras().getParcelable(BLERT_USER_PARAM);
				
				Bundle arguments = new Bundle();
				arguments.putParcelable(BLERT_USER_PARAM, user);
				
				FSBlertCreddedByUserFragment bf = new FSBlertCreddedByUserFragment();
				bf.setArguments(arguments);
				
				mCurrentFragment = bf;
			}
			else if(mBlertViewType == FSBlertGenericActivity.BLERT_SHARED_BY_USER)
			{
				FSObject_User user = (FSObject_User) intent.getExtras().getParcelable(BLERT_USER_PARAM);
				
				Bundle arguments = new Bundle();
				arguments.putParcelable(BLERT_USER_PARAM, user);
				
				FSBlertSharedByUserFragment bf = new FSBlertSharedByUserFragment();
				bf.setArguments(arguments);
				
				mCurrentFragment = bf;
			}
			else if(mBlertViewType == FSBlertGenericActivity.BLERT_WITH_INTEL_BY_USER)
			{
				FSObject_User user = (FSObject_User) intent.getExtras().getParcelable(BLERT_USER_PARAM);
				
				Bundle arguments = new Bundle();
				arguments.putParcelable(BLERT_USER_PARAM, user);
				
				FSBlertWithIntelByUserFragment bf = new FSBlertWithIntelByUserFragment();
				bf.setArguments(arguments);
				
				mCurrentFragment = bf;
			}
			else if(mBlertViewType == FSBlertGenericActivity.BLERT_SHARED_AT_LOCALE)
			{
				// The waterbody-based branches also set mWaterbody, though only
				// BLERT_TYPE_WATERBODY takes its title from the waterbody name.
				mWaterbody = (FSObject_Waterbody) intent.getExtras().getParcelable(BLERT_WATERBODY_PARAM);
				
				Bundle arguments = new Bundle();
				arguments.putParcelable(BLERT_WATERBODY_PARAM, mWaterbody);
				
				FSBlertSharedAtLocaleFragment bf = new FSBlertSharedAtLocaleFragment();
				bf.setArguments(arguments);
				
				mCurrentFragment = bf;
			}
			else if(mBlertViewType == FSBlertGenericActivity.BLERT_WITH_INTEL_AT_LOCALE)
			{
				mWaterbody = (FSObject_Waterbody) intent.getExtras().getParcelable(BLERT_WATERBODY_PARAM);
				
				Bundle arguments = new Bundle();
				arguments.putParcelable(BLERT_WATERBODY_PARAM, mWaterbody);
				
				FSBlertWithIntelAtLocale bf = new FSBlertWithIntelAtLocale();
				bf.setArguments(arguments);
				
				mCurrentFragment = bf;
			}
			else if(mBlertViewType == FSBlertGenericActivity.BLERT_TYPE_RECENT_AT_LOCALE)
			{
				mWaterbody = (FSObject_Waterbody) intent.getExtras().getParcelable(BLERT_WATERBODY_PARAM);
				
				Bundle arguments = new Bundle();
				arguments.putParcelable(BLERT_WATERBODY_PARAM, mWaterbody);
				
				FSBlertRecentAtLocaleFragment bf = new FSBlertRecentAtLocaleFragment();
				bf.setArguments(arguments);
				
				mCurrentFragment = bf;
			}
			else if(mBlertViewType == FSBlertGenericActivity.BLERT_TYPE_USER_LOCATION_TIPS)
			{
				FSObject_User user = (FSObject_User) intent.getExtras().getParcelable(BLERT_USER_PARAM);
				
				Bundle arguments = new Bundle();
				arguments.putParcelable(BLERT_USER_PARAM, user);
				
				FSBlertUserLocationTipsFragment bf = new FSBlertUserLocationTipsFragment();
				bf.setArguments(arguments);
				
				mCurrentFragment = bf;
			}
			else if(mBlertViewType == FSBlertGenericActivity.BLERT_TYPE_LOCALE_LOCATION_TIPS)
			{
				mWaterbody = (FSObject_Waterbody) intent.getExtras().getParcelable(BLERT_WATERBODY_PARAM);
				
				Bundle arguments = new Bundle();
				arguments.putParcelable(BLERT_WATERBODY_PARAM, mWaterbody);
				
				FSBlertLocaleLocationTipsFragment bf = new FSBlertLocaleLocationTipsFragment();
				bf.setArguments(arguments);
				
				mCurrentFragment = bf;
			}
									
			// replace clears the container and registers the fragment under BLERT_FRAGMENT so the
			// recreation path can find it. The commit is queued and does not run at once.
			if(mCurrentFragment != null)
			{
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.generic_activity_frag_container, mCurrentFragment, BLERT_FRAGMENT);
				ft.commit();
			}
			
			// This is called on the instance right after the commit is queued, so it happens
			// before the transaction attaches the fragment.
			if(mCurrentFragment != null)
				mCurrentFragment.setGridView(mIsShowingGridView);
        }
        
        // The title is picked from the type code on both paths. Specie and waterbody types use the
        // object's name, string resources cover the other listed types, and BLERT_TYPE_USER or an
        // unmatched code keeps the empty string.
        String title = "";
        if(mBlertViewType == FSBlertGenericActivity.BLERT_TYPE_USER)
			title = "";
		else if(mBlertViewType == FSBlertGenericActivity.BLERT_TYPE_SPECIE)
			title = mSpecie.getName();
		else if(mBlertViewType == FSBlertGenericActivity.BLERT_TYPE_WATERBODY)
			title = mWaterbody.getName();
        else if(mBlertViewType == FSBlertGenericActivity.BLERT_TYPE_NEAR_ME)
			title = getResources().getString(R.string.blerts_near_me);
		else if(mBlertViewType == FSBlertGenericActivity.BLERT_TYPE_USER_CREDDED)
			title = getResources().getString(R.string.cred_given);
        else if(mBlertViewType == FSBlertGenericActivity.BLERT_SHARED_BY_USER)
			title = getResources().getString(R.string.shared_blerts);
        else if(mBlertViewType == FSBlertGenericActivity.BLERT_WITH_INTEL_BY_USER)
			title = getResources().getString(R.string.blerts_with_intel);
        else if(mBlertViewType == FSBlertGenericActivity.BLERT_SHARED_AT_LOCALE)
			title = getResources().getString(R.string.shared_blerts);
        else if(mBlertViewType == FSBlertGenericActivity.BLERT_WITH_INTEL_AT_LOCALE)
			title = getResources().getString(R.string.blerts_with_intel);
        else if(mBlertViewType == FSBlertGenericActivity.BLERT_TYPE_RECENT_AT_LOCALE)
			title = getResources().getString(R.string.recent_blerts);
        else if(mBlertViewType == FSBlertGenericActivity.BLERT_TYPE_USER_LOCATION_TIPS)
			title = getResources().getString(R.string.tips);
        else if(mBlertViewType == FSBlertGenericActivity.BLERT_TYPE_LOCALE_LOCATION_TIPS)
			title = getResources().getString(R.string.tips);
        
        // getActionBar can return null, for example under a theme without an action bar; in that
        // case no title is set.
        if(getActionBar() != null)
        	getActionBar().setTitle(title);
        
    }
	 
	@Override
    public void onStart()
    {
    	super.onStart();
    }
    
    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
    	
    	// These keys must match the reads at the top of onCreate. The fragment itself is not
    	// stored here, because the FragmentManager saves it and onCreate finds it again by tag.
    	savedInstanceState.putBoolean("isShowingGridView", mIsShowingGridView);
    	savedInstanceState.putInt("blertViewType", mBlertViewType);
    	savedInstanceState.putParcelable(BLERT_SPECIE_PARAM, mSpecie);
    	savedInstanceState.putParcelable(BLERT_WATERBODY_PARAM, mWaterbody);
	}

}
