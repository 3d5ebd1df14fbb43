/*
 * Hosts one FSLocaleProfile2_3MainFragment for a place given either as a full object or by id or
 * name, and puts a sport emblem in the action bar. The fragment gets its arguments from the intent
 * extras on the first launch. After recreation the fragment manager restores the fragment, which
 * is looked up again by its tag instead of being replaced, and the three identifiers come back
 * from the saved state.
 */
package com.lorveno.common.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.lorveno.common.R;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.fragments.FSLocaleProfile2_3MainFragment;
import com.lorveno.common.objects.FSObject_Waterbody;
import com.lorveno.common.views.FSActionBarEmblem;

public class FSLocaleProfile3_3Activity extends FSBaseHomeFragmentActivity implements FSLocaleProfile2_3MainFragment.FSLocaleProfile2_3MainFragmentDelegate {

	private static final String LOCALE_PARAM = "locale";
	private static final String LOCALE_ID_PARAM = "localeId";
    private static final String LOCALE_NAME_PARAM = "localeName";
	/**
	 * The tag lets the fragment be found again after recreation.
	 */
	private static final String FRAGMENT = "fragmentTag";
	
	protected FSObject_Waterbody mLocale;
	protected int mLocaleId;
    protected String mLocaleName;
	protected FSLocaleProfile2_3MainFragment mCurrentFragment;

	public static Intent createLocaleIntent(Intent i, FSObject_Waterbody locale) {
		i.putExtra(LOCALE_PARAM, (Parcelable)locale); 
		return i;
	}	
	
	public static Intent createLocaleIdIntent(Intent i, int localeId) {
		i.putExtra(LOCALE_ID_PARAM, localeId); 
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_profile_2_1);
		
		if (savedInstanceState != null) {
			mLocale = savedInstanceState.getParcelable(LOCALE_PARAM);			
			mLocaleId = savedInstanceState.getInt(LOCALE_ID_PARAM);
            mLocaleName = savedInstanceState.getString(LOCALE_NAME_PARAM);
            // The fragment manager has already restored the fragment, so only the reference is
            // fetched; adding a new one would stack a duplicate.
            mCurrentFragment = (FSLocaleProfile2_3MainFragment)getSupportFragmentManager().findFragmentByTag(FRAGMENT);
		}else {

			Intent intent = this.getIntent();
			
			if (intent.getExtras() != null) {
				mLocale = intent.getExtras().getParcelable(LOCALE_PARAM);			
				// -1 marks a missing id only when some extras exist; with no extras at all the
				// fields stay null and 0.
				mLocaleId = intent.getExtras().getInt(LOCALE_ID_PARAM, -1);
                mLocaleName = intent.getExtras().getString(LOCALE_NAME_PARAM);
			}
			
			// The fragment receives whichever of the three identifiers are set; a null locale or
			// name is passed through as is.
			Bundle args = FSLocaleProfile2_3MainFragment.createArguments(mLocale, mLocaleId, mLocaleName);
			mCurrentFragment = new FSLocaleProfile2_3MainFragment();
			mCurrentFragment.setArguments(args);			

		    FragmentManager fm = getSupportFragmentManager();  	  
		    
			FragmentTransaction ft = fm.beginTransaction();
			// replace removes any fragment already in the container before adding this one under
			// the tag.
			ft.replace(R.id.user_profile_2_1_frag_container, mCurrentFragment, FRAGMENT);
			ft.commit();
		}
		
		if (getActionBar() != null) {
    		getActionBar().setTitle("");
    		
    		FSActionBarEmblem actionBarEmblem = (FSActionBarEmblem)getLayoutInflater().inflate(R.layout.action_bar_emblem_view, null);
    		
    		// Exactly one emblem is enabled, the hunting one or the fishing one, depending on the
    		// controller's sport.
    		if (FSAuthController.getInstance().isHunting()) {
    			actionBarEmblem.setHsEmblemEnabled(true);
    			actionBarEmblem.setFsEmblemEnabled(false);
    		}else {
    			actionBarEmblem.setHsEmblemEnabled(false);
	    		actionBarEmblem.setFsEmblemEnabled(true);
    		}

    		actionBarEmblem.setBadgeEnabled(false);
    		
    		getActionBar().setDisplayShowCustomEnabled(true);
    		
    		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);	    		
    		
    		getActionBar().setCustomView(actionBarEmblem, layoutParams);
    	}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putParcelable(LOCALE_PARAM, mLocale);
		savedInstanceState.putInt(LOCALE_ID_PARAM, mLocaleId);
		savedInstanceState.putString(LOCALE_NAME_PARAM, mLocaleName);
	}

	//FSLocaleProfile2_3MainFragmentDelegate implementation
	@Override
	public ViewGroup FSLocaleProfile2_3MainFragment_getActivityView() {
		// Lets the fragment reach the container view that holds it.
		return  ((ViewGroup) findViewById(R.id.user_profile_2_1_frag_container));
	}
	
}
