/*
 * Hosts the app's main screen, where a bottom tab bar chooses which fragment fills frag_container:
 * the channel feed, the followed feed, the map or a grid of its results, or the profile or
 * settings. setTab is the central switch: it picks or lazily creates the fragment for a tab,
 * records it in mMainActiveFragment, replaces the container and invalidates the menu, so
 * onCreateOptionsMenu rebuilds the action bar for that tab. The map filter and species picker are
 * overlay fragments; hiding one copies its selection into fields that are saved with the instance
 * state and passed to the map fragment. Singleton controllers call back in: an auth broadcast or a
 * new login starts an activity-count fetch whose reply sets the emblem badge, and channel updates
 * re-check the selected channel index.
 */
package com.lorveno.common.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.vending.billing.GoogleBillingApiV3;
import com.lorveno.common.R;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.controllers.FSBlertViewsController;
import com.lorveno.common.controllers.FSChannelController;
import com.lorveno.common.controllers.FSMessageController;
import com.lorveno.common.fragments.FSBlertChannelFragment;
import com.lorveno.common.fragments.FSBlertFeedsFragment;
import com.lorveno.common.fragments.FSBlertMainFragment;
import com.lorveno.common.fragments.FSMainMap2_1Fragment;
import com.lorveno.common.fragments.FSMapFilterViewFragment;
import com.lorveno.common.fragments.FSSettingsListFragment;
import com.lorveno.common.fragments.FSSpecieListFragment;
import com.lorveno.common.fragments.FSUserProfile2_1MainFragment;
import com.lorveno.common.objects.FSObject_Channel;
import com.lorveno.common.objects.FSObject_Specie;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_ActivityArray;
import com.lorveno.common.utilities.FSUrlHandler;
import com.lorveno.common.views.FSActionBarEmblem;
import com.lorveno.common.views.FSTabBarController;
import com.lorveno.common.web.FPSWebAPIIntentService;
import com.lorveno.common.web.FSActivityAPIAccess;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.util.ArrayList;

/**
 * Acts as the delegate for the tab bar, channel controller, web API helper, the filter, species,
 * profile, feed and channel fragments, the action bar drop-down and the emblem, so their callbacks
 * all land on this activity's shared fields.
 */
public class FSMainActivity extends FSBaseFragmentActivity implements FSTabBarController.FSTabBarControllerDelegate, FSChannelController.FSChannelControllerDelegate, FSWebAPIServiceHelper.WebServiceHelperCallback, FSMapFilterViewFragment.FSMapFilterViewFragmentDelegate, FSSpecieListFragment.FSSpecieListFragmentInterface, FSUserProfile2_1MainFragment.FSUserProfile2_1MainFragmentDelegate, FSBlertMainFragment.FSBlertNoresultsFragmentCallback, ActionBar.OnNavigationListener, FSActionBarEmblem.EmblemDelegate, FSBlertChannelFragment.FSBlertChannelFragmentDelegate {
	/**
	 * Serves both as an intent action and as the extra key holding the URL; onStart parses that
	 * extra into a Uri for FSUrlHandler, but only on the first start after a fresh creation.
	 */
	public static final String 		ACTION_URL = "ACTION_URL";
	
	//Tab bar shared values
	private FSTabBarController 		mTabBarController;
	/**
	 * One of the FSTabBarController TAB_ constants, saved under "selectedTab". The tab-bar
	 * callback never stores TAB_POST here, because that tab opens a dialog instead of switching.
	 */
	private int 					mSelectedTab;
	/**
	 * Count taken from the last successful activities fetch and shown on the feed emblem's badge;
	 * pressing the emblem resets it to 0.
	 */
	private int						mTotalNewActivities;
	
	//Broadcast Receivers
	private BroadcastReceiver		mAuthReceiver;

	//Blerts in area map
	private static final String		MAP_BLERTS_FRAGMENT = "mapBlertsFragment";
	/**
	 * setTab and the overlay helpers pass these tags to the fragment manager, and onCreate looks
	 * fragments up by them after recreation, so changing a tag stops that fragment from being
	 * reconnected.
	 */
	private static final String		BLERTS_IN_AREA_FRAGMENT_TAG = "blertsInAreaFragment";
	private static final String 	MAP_FILTER_SELECTION = "mapFilterSelection";
	private static final String 	SPECIE_SELECTION = "specieSelection";
	private static final String 	PROFILE_2_1_SELECTION = "profile2_1Selection";
	private static final String		BLERT_FEED_FRAGMENT_TAG = "feedBlertFragment";
	private static final String		BLERT_CHANNEL_FRAGMENT_TAG = "popularChannelFragment";
	private static final String		SETTINGS_FRAGMENT_TAG = "settingsFragment";
	/**
	 * Non-null exactly while the filter overlay is added; back handling, the filter button and the
	 * tab callback treat it as the "overlay shown" flag.
	 */
	private FSMapFilterViewFragment mMapFilterSelection;
	/**
	 * Non-null while the species picker occupies the container; it also switches the map tab's
	 * action bar to a title plus a Done item.
	 */
	private FSSpecieListFragment 	mSpecieListFragment;
	private FSUserProfile2_1MainFragment mProfile2_1Fragment;
	/**
	 * Re-fetched from the menu each time the map tab's menu is built; setGridMap toggles its icon
	 * and visibility.
	 */
	private MenuItem 				mActionBarGridMap;
	/**
	 * Created once and shared by the feed and profile tabs, which differ only in delegate and
	 * badge settings.
	 */
	private FSActionBarEmblem		mActionBarEmblem;
	
	/**
	 * Cached tab fragments, reused across tab switches so a tab keeps its state; onLowMemory drops
	 * the ones not on screen and setTab rebuilds them on demand.
	 */
	private FSMainMap2_1Fragment 	mMain2_1MapFragment;
	private FSBlertMainFragment		mBlertsFromMapWithFilterFragment;
	private FSBlertMainFragment		mBlertFeedFragment;
	private FSBlertChannelFragment		mBlertChannelFragment;
	private FSSettingsListFragment		mSettingsFragment;
	
	/**
	 * True shows the map fragment on the map tab; false shows a grid built from the map fragment's
	 * current blerts.
	 */
	private boolean					mIsMapGlobeSelected;
	/**
	 * Filter choices kept outside the overlays so they survive closing them and recreation; the
	 * hide helpers copy them in and showMapFilterSelection seeds a new overlay from them.
	 */
	private int 					mMapFilterLocationSelection;
	private int 					mMapFilterDateSelection;
	private ArrayList<FSObject_Specie> mMapFilterSpeciesSelection;
						
	private TextView				mTxtNoFollowers;
	/**
	 * When authenticated, true makes the profile tab show settings instead of the profile; the
	 * back button and an auth loss set it false again.
	 */
	private boolean 				mSettingsIsShowingSettings;
	/**
	 * Index into FSChannelController's channel list, or -1 when no channel is selected; the
	 * drop-down positions use the same indexes.
	 */
	private int						mSelectedChannel;
	/**
	 * True only for a fresh creation, so the URL in the launch intent is processed once by the
	 * first onStart and not again after recreation.
	 */
	private boolean					mFirstLoad;
	
	/**
	 * The fragment currently in frag_container; other code compares the cached fragment fields to
	 * it by identity to decide what is on screen.
	 */
	private Fragment				mMainActiveFragment;
	/**
	 * Last auth state this activity acted on; onStart compares it with the live state to detect a
	 * login that happened while away.
	 */
	private boolean					mWasAuthenticated;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Stays hidden until the feed fragment reports no results through
		// FSBlertMainFragment_noResults; every setTab hides it again.
		mTxtNoFollowers = (TextView) findViewById(R.id.activity_main_no_followers);
		mTxtNoFollowers.setVisibility(View.INVISIBLE);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		// Inflated without a parent and then added to tab_container by hand.
		mTabBarController = (FSTabBarController) inflater.inflate(R.layout.tab_bar_controller, null);
		RelativeLayout tabContainer = (RelativeLayout) findViewById(R.id.tab_container);
		tabContainer.addView(mTabBarController);
		mTabBarController.setDelegate(this);
		// At this point mSelectedTab still holds its Java default; the restored or initial tab
		// reaches the tab bar later through setTab or the setTab call in onStart.
		mTabBarController.setTab(mSelectedTab);
		FSChannelController.getInstance().setDelegate(this);
		
		// After recreation the fragment manager restores the fragments itself, so this branch only
		// reads back the scalar state and reconnects the fields to those fragments.
		if (savedInstanceState != null) {
			mSelectedTab = savedInstanceState.getInt("selectedTab");
			mTotalNewActivities = savedInstanceState.getInt("totalNewActivities");
			mSelectedChannel = savedInstanceState.getInt("selectedChannel");
			mMapFilterLocationSelection = savedInstanceState.getInt("mapFilterLocationSelection");
			mMapFilterDateSelection = savedInstanceState.getInt("mapFilterDateSelection");
			mMapFilterSpeciesSelection = savedInstanceState.getParcelableArrayList("mapFilterSpeciesSelection");
			mSettingsIsShowingSettings = savedInstanceState.getBoolean("profileIsShowingSettings");
			mIsMapGlobeSelected = savedInstanceState.getBoolean("isMapGlobeSelected");
			mWasAuthenticated = savedInstanceState.getBoolean("wasAuthenticated");
			// A saved true is kept only if the user is still logged in. For example, after a
			// logout while the activity was gone it becomes false, so a later login is seen as new
			// in onStart.
			if (mWasAuthenticated) {
				mWasAuthenticated = FSAuthController.getInstance().isAuthenticated();
			}
			
			// Each lookup yields null when no fragment with that tag exists, so only fragments
			// that were actually added come back.
			mBlertChannelFragment = (FSBlertChannelFragment) getSupportFragmentManager().findFragmentByTag(BLERT_CHANNEL_FRAGMENT_TAG);
			mBlertFeedFragment = (FSBlertMainFragment) getSupportFragmentManager().findFragmentByTag(BLERT_FEED_FRAGMENT_TAG);
			mSettingsFragment = (FSSettingsListFragment) getSupportFragmentManager().findFragmentByTag(SETTINGS_FRAGMENT_TAG);
			mMain2_1MapFragment = (FSMainMap2_1Fragment) getSupportFragmentManager().findFragmentByTag(BLERTS_IN_AREA_FRAGMENT_TAG);
			mMapFilterSelection = (FSMapFilterViewFragment) getSupportFragmentManager().findFragmentByTag(MAP_FILTER_SELECTION);
			mSpecieListFragment = (FSSpecieListFragment) getSupportFragmentManager().findFragmentByTag(SPECIE_SELECTION);
			mProfile2_1Fragment = (FSUserProfile2_1MainFragment) getSupportFragmentManager().findFragmentByTag(PROFILE_2_1_SELECTION);
			mBlertsFromMapWithFilterFragment = (FSBlertMainFragment) getSupportFragmentManager().findFragmentByTag(MAP_BLERTS_FRAGMENT);
			
			// The first non-null fragment in this order becomes the active one; the channel and
			// feed fragments get this new activity instance set again as their delegate.
			if (mBlertChannelFragment != null)
			{
				mMainActiveFragment = mBlertChannelFragment;
				mBlertChannelFragment.setChannelDelegate(this);
			}
			else if (mBlertFeedFragment != null)
			{
				mMainActiveFragment = mBlertFeedFragment;
				mBlertFeedFragment.setBlerDelegate(this);
			}
			else if (mSettingsFragment != null)
			{
				mMainActiveFragment = mSettingsFragment;
			}
			else if (mMain2_1MapFragment != null)
			{
				mMainActiveFragment = mMain2_1MapFragment;
			}
			else if (mProfile2_1Fragment != null)
			{
				mMainActiveFragment = mProfile2_1Fragment;
			}
			else if (mBlertsFromMapWithFilterFragment != null)
			{
				mMainActiveFragment = mBlertsFromMapWithFilterFragment;
			}
			// Stops onStart from processing the launch URL again after recreation.
			mFirstLoad = false;
		}
		else
		{
			// Fresh start: featured tab, no channel chosen yet, map in globe mode and a snapshot
			// of the current login.
			mSelectedTab = FSTabBarController.TAB_FEATURED;
			mTotalNewActivities = 0;
			mBlertFeedFragment = null;
			mSettingsFragment = null;
			mMain2_1MapFragment = null;
			mSelectedChannel = -1;
			mSettingsIsShowingSettings = false;
			mIsMapGlobeSelected = true;
			mWasAuthenticated = FSAuthController.getInstance().isAuthenticated();
			
			// The featured branch of setTab does not read the map filter fields, so assigning them
			// after this call is fine.
			setTab(mSelectedTab);
			
			mMapFilterLocationSelection = FSMapFilterViewFragment.WATERBODY_LOCATION_SELECTION;
			mMapFilterDateSelection = FSMapFilterViewFragment.DATE_ALL_SELECTION;
			mFirstLoad = true;
		}
		
		// The billing service is bound here and unbound in onDestroy, each time only when the
		// billing singleton exists.
		if (GoogleBillingApiV3.getInstance() != null) {
			GoogleBillingApiV3.getInstance().bindService();
		}
		
		// Authenticated means fetch the new-activity count; otherwise prompt for login, leave
		// settings mode and clear mWasAuthenticated so that onStart treats the next login as new.
		mAuthReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (FSAuthController.getInstance().isAuthenticated()) {
					updateActivities();
				} else {
					FSAuthController.getInstance().promptIfNotAuthenticated(getActivity());
					
					mSettingsIsShowingSettings = false;
					mWasAuthenticated = false;
				}
			}
		};
		FSAuthController.getInstance().addListener(mAuthReceiver);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if (GoogleBillingApiV3.getInstance() != null) {
			GoogleBillingApiV3.getInstance().unbindService();
		}
		
		// Viewed blerts recorded by FSBlertViewsController are flushed when this activity is
		// destroyed.
		FSBlertViewsController.getInstance().flushViewedBlerts();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		FSAuthController.getInstance().promptIfNotAuthenticated(this);
		
		//If we weren't authenticated before and we are now,
		//It's time to set the tab to the channels
		if (!mWasAuthenticated && FSAuthController.getInstance().isAuthenticated())
		{
			// On a new login, the user starts on the channel tab at the channel named "Popular";
			// if no such name exists, mSelectedChannel stays unchanged. evaluateCurrentChannel
			// then checks the index against the list.
			mWasAuthenticated = true;
			mSelectedTab = FSTabBarController.TAB_FEATURED;
			//Get the index of popular channel so
			//we can have the user start there.
			ArrayList<FSObject_Channel> channels = FSChannelController.getInstance().getChannels();
			for (int i = 0; channels != null && i < channels.size(); i++)
			{
				FSObject_Channel channel = channels.get(i);
				if (channel.getName().equals("Popular"))
				{
					mSelectedChannel = i;
					evaluateCurrentChannel();
					break;
				}
			}
			// Fetches the activity count for the newly logged-in user.
			updateActivities();
			
			//Flush profile fragment, here for re-login
			mProfile2_1Fragment = null;
		}
		
		// Brings the tab bar in line with mSelectedTab, which also covers state restored in
		// onCreate.
		mTabBarController.setTab(mSelectedTab);
		
		FSAuthController.getInstance().addListener(mAuthReceiver);
		// Set again on every start because onStop clears it; channel updates then arrive through
		// FSChannelController_channelsUpdated.
		FSChannelController.getInstance().setDelegate(this);
		
		// With the channel tab on screen but no channels loaded, a fetch is started; its result
		// comes back through FSChannelController_channelsUpdated, which fixes the selection and
		// rebuilds the drop-down.
		if (mMainActiveFragment == mBlertChannelFragment && (FSChannelController.getInstance().getChannels() == null || FSChannelController.getInstance().getChannels().size() == 0)) {
			FSChannelController.getInstance().fetchChannels();
		}
		
		// The settings fragment stands in for the profile when the user is logged out; after a
		// login, outside settings mode, setTab swaps the profile in.
		if (FSAuthController.getInstance().isAuthenticated() == true
			&& mMainActiveFragment == mSettingsFragment
			&& mSettingsIsShowingSettings == false)
		{
			setTab(mSelectedTab);
		}
		
		FSMessageController.getInstance().startupMessages(this);
		
		// Calling equals on the constant keeps a null intent action from throwing.
		if (mFirstLoad && ACTION_URL.equals(getIntent().getAction())) {
			Bundle extras = getIntent().getExtras();
			if( extras != null ) {
				String url = extras.getString(ACTION_URL);
				if( url != null ) {
					Uri uri = Uri.parse(url);
					FSUrlHandler.processUrl(uri, this);
				}
			}
		}
		mFirstLoad = false;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Undoes the listener and delegate set in onStart, so the controllers do not call back
		// into a stopped activity.
		FSAuthController.getInstance().removeListener(mAuthReceiver);
		FSChannelController.getInstance().setDelegate(null);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// Keys must match the ones read in onCreate; the species list may be null, which onCreate
		// reads back as null.
		savedInstanceState.putBoolean("profileIsShowingSettings", mSettingsIsShowingSettings);
		savedInstanceState.putInt("selectedTab", mSelectedTab);
		savedInstanceState.putInt("totalNewActivities", mTotalNewActivities);
		savedInstanceState.putInt("selectedChannel", mSelectedChannel);
		savedInstanceState.putInt("mapFilterLocationSelection", mMapFilterLocationSelection);
		savedInstanceState.putInt("mapFilterDateSelection", mMapFilterDateSelection);
		savedInstanceState.putParcelableArrayList("mapFilterSpeciesSelection", mMapFilterSpeciesSelection);
		savedInstanceState.putBoolean("isMapGlobeSelected", mIsMapGlobeSelected);
		savedInstanceState.putBoolean("wasAuthenticated", mWasAuthenticated);
	}
	
	public void onLowMemory() {
		super.onLowMemory();
		
		// Drops references to every cached fragment that is not on screen so they can be
		// collected; setTab builds new ones when their tab is chosen again.
		if (mMainActiveFragment != mBlertChannelFragment) {
			mBlertChannelFragment = null;
		}
		if (mMainActiveFragment != mBlertFeedFragment) {
			mBlertFeedFragment = null;
		}
		if (mMainActiveFragment != mMain2_1MapFragment) {
			mMain2_1MapFragment = null;
		}
		if (mMainActiveFragment != mSettingsFragment) {
			mSettingsFragment = null;
		}
		if (mMainActiveFragment != mProfile2_1Fragment) {
			mProfile2_1Fragment = null;
		}
		if (mMainActiveFragment != mBlertsFromMapWithFilterFragment) {
			mBlertsFromMapWithFilterFragment = null;
		}
	}
	
	/**
	 * Asks for user activities since the stored last fetch date and keeps the returned request id,
	 * so dataReceived only accepts the reply to this request.
	 */
	private void updateActivities() {
		//Fetch the new activities since the last fetch
		activitiesFetchId = FSWebAPIServiceHelper.getInstance().getUserActivities(this, FSAuthController.getInstance().getUserId(), FSActivityAPIAccess.getLastFetchDate(this), 1, 30, false, false);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// With no action bar or themed context, only what the superclass added to the menu is
		// shown.
		ActionBar actionBar = this.getActionBar();
		if (actionBar == null)
		{
			return true;
		}
		
		Context ctx = actionBar.getThemedContext();
		if (ctx == null)
		{
			return true;
		}
		
		// Resets the title, custom view and navigation mode on each rebuild so nothing from the
		// previous tab carries over; each branch below then adds its own.
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setCustomView(null);
	
		// Channel tab: with channels loaded, a drop-down lists their names in controller order, so
		// an item position equals the channel index used by onNavigationItemSelected.
		if(mSelectedTab == FSTabBarController.TAB_FEATURED)
		{
			//Channel view
			ArrayList<FSObject_Channel> channels = FSChannelController.getInstance().getChannels();
			if (channels == null || channels.size() == 0)
			{
				actionBar.setDisplayShowTitleEnabled(true);
				actionBar.setTitle(getResources().getString(R.string.app_name));
			}
			else
			{
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
				
				ArrayList<String> itemList = new ArrayList<String>();
				for (FSObject_Channel channel : channels)
				{
					itemList.add(channel.getName());
				}
				ArrayAdapter<String> aAdpt = new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, android.R.id.text1, itemList);
				aAdpt.setDropDownViewResource(R.layout.channel_drop_down_item);
				
				actionBar.setListNavigationCallbacks(aAdpt, this);
				// Restores the drop-down selection only for a valid index; for example, -1 or 5
				// with 3 channels leaves the list's default selection.
				if (mSelectedChannel >= 0 && mSelectedChannel < itemList.size())
				{
					actionBar.setSelectedNavigationItem(mSelectedChannel);
				}
			}
		}
		else if (mSelectedTab == FSTabBarController.TAB_FEED)
		{
			//Emblem header for feed tab
			if (mActionBarEmblem == null)
			{
				mActionBarEmblem = (FSActionBarEmblem) getLayoutInflater().inflate(R.layout.action_bar_emblem_view, null);
			}
			if (mActionBarEmblem != null)
			{
				mActionBarEmblem.setEmblemDelegate(this);
				
				if (FSAuthController.getInstance().isHunting() == true)
				{
					mActionBarEmblem.setHsEmblemEnabled(true);
					mActionBarEmblem.setFsEmblemEnabled(false);
				}
				else
				{
					mActionBarEmblem.setHsEmblemEnabled(false);
					mActionBarEmblem.setFsEmblemEnabled(true);
				}
				
				mActionBarEmblem.setBadgeEnabled(true);
			}
			actionBar.setDisplayShowCustomEnabled(true);
			ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.MATCH_PARENT);
			actionBar.setCustomView(mActionBarEmblem, layoutParams);
			
			refreshBadge();
		}
		else if(mSelectedTab == FSTabBarController.TAB_MAP)
		{
			//Map view
			if (mSpecieListFragment != null)
			{
				actionBar.setDisplayShowTitleEnabled(true);
				actionBar.setTitle(getResources().getString(R.string.select_specie));
				getMenuInflater().inflate(R.menu.action_bar_menu_done, menu);
			}
			else
			{
				getMenuInflater().inflate(R.menu.action_bar_grid_map, menu);
				mActionBarGridMap = menu.findItem(R.id.ab_menu_grid_map);
				setGridMap();
				
				ImageButton filterBtn = new ImageButton(this);
				filterBtn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
				filterBtn.setImageResource(R.drawable.button_filter);
				filterBtn.setBackgroundColor(0);
				// The filter button toggles the overlay: closing applies its values to the map and
				// refreshes it, and opening shows it with the saved choices.
				filterBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mMapFilterSelection != null)
						{
						    hideMapFilterSelection();
						    if (mMain2_1MapFragment != null)
						    {
						    	mMain2_1MapFragment.refreshPressed();
						    	invalidateOptionsMenu();
						    }
						}
						else
						{
							showMapFilterSelection();
						}
					}
				});
				
				actionBar.setDisplayShowCustomEnabled(true);
				actionBar.setCustomView(filterBtn);
			}
		}
		else if (mSelectedTab == FSTabBarController.TAB_PROFILE)
		{
			//Emblem header for profile tab
			if (mActionBarEmblem == null)
			{
				mActionBarEmblem = (FSActionBarEmblem) getLayoutInflater().inflate(R.layout.action_bar_emblem_view, null);
			}
			if (mActionBarEmblem != null)
			{
				mActionBarEmblem.setEmblemDelegate(null);
				
				if (FSAuthController.getInstance().isHunting() == true)
				{
					mActionBarEmblem.setHsEmblemEnabled(true);
					mActionBarEmblem.setFsEmblemEnabled(false);
				}
				else
				{
					mActionBarEmblem.setHsEmblemEnabled(false);
					mActionBarEmblem.setFsEmblemEnabled(true);
				}
				
				mActionBarEmblem.setBadgeEnabled(false);
			}
			actionBar.setDisplayShowCustomEnabled(true);
			ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.MATCH_PARENT);
			actionBar.setCustomView(mActionBarEmblem, layoutParams);
			
			// The settings item shows only for a logged-in user viewing the profile; otherwise the
			// logout item is offered.
			if (mSettingsIsShowingSettings == false && FSAuthController.getInstance().isAuthenticated())
			{
				getMenuInflater().inflate(R.menu.action_bar_menu_settings, menu);
			}
			else
			{
				getMenuInflater().inflate(R.menu.action_bar_menu_logout, menu);
			}
		}
		else
		{
			// Any other tab value returns false, so no menu is shown.
			return false;
		}
		return true;
	}
	
	/**
	 * The icon names the view a press would switch to. On the globe with blerts it shows the grid
	 * icon; on the grid it shows the map icon; on the globe without blerts, or on any other
	 * fragment, the item is hidden.
	 */
	public void setGridMap() {
		if (mActionBarGridMap != null) {
			if (mMainActiveFragment == mMain2_1MapFragment || mMainActiveFragment == mBlertsFromMapWithFilterFragment) {
				if (mIsMapGlobeSelected == true && mMain2_1MapFragment.willReturnBlerts() == true) {
					mActionBarGridMap.setIcon(getResources().getDrawable(R.drawable.ic_action_view_as_grid));
					mActionBarGridMap.setVisible(true);
				} else if (mIsMapGlobeSelected == false) {
					mActionBarGridMap.setIcon(getResources().getDrawable(R.drawable.ic_action_map));
					mActionBarGridMap.setVisible(true);
				} else {
					mActionBarGridMap.setVisible(false);
				}
			} else {
				mActionBarGridMap.setVisible(false);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Settings mode is entered by setting the flag first and then rebuilding the profile tab,
		// which now picks the settings fragment.
		if (id == R.id.ab_menu_settings) {
			mSettingsIsShowingSettings = true;
			setTab(mSelectedTab);
		} else if (id == R.id.ab_menu_logout) {
			FSAuthController.getInstance().logout();
		} else if (id == R.id.ab_menu_grid_map) {
			// Flips only under the same conditions in which setGridMap shows the item, so a globe
			// with no blerts stays unchanged; setTab then swaps the map and the grid.
			if( mIsMapGlobeSelected == true && mMain2_1MapFragment.willReturnBlerts() == true ) {
				mIsMapGlobeSelected = !mIsMapGlobeSelected;
				setTab(mSelectedTab);
			} else if( mIsMapGlobeSelected == false ) {
				mIsMapGlobeSelected = !mIsMapGlobeSelected;
				setTab(mSelectedTab);
			}
			setGridMap();
	    } else if (id == R.id.ab_menu_done) {
	        onBackPressed();
	    } else {
	    	return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Selects the fragment for a tab, updates mMainActiveFragment and commits it to frag_container
	 * under its tag; the order matters because the tag passed to replace is what onCreate uses to
	 * find it again.
	 */
	public void setTab(int tab)
	{
		String trackPageName = null;
		mTxtNoFollowers.setVisibility(View.INVISIBLE);
		mTabBarController.setTab(tab);
		// Leaving the map tab closes both overlays, and their hide helpers save the current filter
		// choices into fields first.
		if (tab != FSTabBarController.TAB_MAP)
		{
			//Maps tab no longer being shown, get the filter view values
			hideMapFilterSelection();
			hideSpecieSelection();
		}
		
		if (tab == FSTabBarController.TAB_FEATURED)
		{
			// The channel fragment gets the selected channel's token as its "channel" argument
			// only when it is created; later changes reach it through setChannel in
			// onNavigationItemSelected.
			if (mBlertChannelFragment == null) {
				mBlertChannelFragment = new FSBlertChannelFragment();
				if (getSelectedChannel() != null) {
					Bundle args = new Bundle();
					args.putString("channel", getSelectedChannel().getToken());
					mBlertChannelFragment.setArguments(args);
				}
				mBlertChannelFragment.setChannelDelegate(this);
			}
			mMainActiveFragment = mBlertChannelFragment;
			trackPageName = BLERT_CHANNEL_FRAGMENT_TAG;
			evaluateCurrentChannel();
		}
		else if (tab == FSTabBarController.TAB_FEED)
		{
			// The feed fragment receives the current user only at creation; onStart drops nothing
			// here, so the cached feed keeps the user it was built with.
			if (mBlertFeedFragment == null) {
				Bundle args = new Bundle();
				args.putParcelable("user", FSAuthController.getInstance().getUser());
				mBlertFeedFragment = new FSBlertFeedsFragment();
				mBlertFeedFragment.setArguments(args);
				mBlertFeedFragment.setBlerDelegate(this);
			}
			mMainActiveFragment = mBlertFeedFragment;
			trackPageName = BLERT_FEED_FRAGMENT_TAG;
			refreshBadge();
		}
		else if (tab == FSTabBarController.TAB_MAP)
		{
			// With no map fragment, the globe is forced, because the grid branch takes its blerts
			// from the map fragment.
			if (mMain2_1MapFragment == null)
			{
				mIsMapGlobeSelected = true;
			}
			if (mIsMapGlobeSelected)
			{
				if (mMain2_1MapFragment == null)
				{
					mMain2_1MapFragment = new FSMainMap2_1Fragment();
				}
				mMainActiveFragment = mMain2_1MapFragment;
				trackPageName = BLERTS_IN_AREA_FRAGMENT_TAG;
			}
			else
			{
				if (mBlertsFromMapWithFilterFragment == null) {
					mBlertsFromMapWithFilterFragment = new FSBlertMainFragment();
				}
				// The grid gets fresh arguments on each switch, holding the blerts the map
				// fragment has at that moment.
				Bundle args = new Bundle();
				args.putParcelableArrayList("blerts", mMain2_1MapFragment.getBlerts());
				mBlertsFromMapWithFilterFragment.setArguments(args);
				mBlertsFromMapWithFilterFragment.setGridView(true);
				mMainActiveFragment = mBlertsFromMapWithFilterFragment;
				trackPageName = MAP_BLERTS_FRAGMENT;
			}
		}
		else if (tab == FSTabBarController.TAB_PROFILE)
		{
			//Profile view, or settings when not authenticated
			if (FSAuthController.getInstance().isAuthenticated() == true && mSettingsIsShowingSettings == false)
			{
				if (mProfile2_1Fragment == null) {
					mProfile2_1Fragment = new FSUserProfile2_1MainFragment();
				}
				Bundle args = FSUserProfile2_1MainFragment.createArguments(FSAuthController.getInstance().getUser(), -1, null);
				mProfile2_1Fragment.setArguments(args);
				mMainActiveFragment = mProfile2_1Fragment;
				trackPageName = PROFILE_2_1_SELECTION;
			}
			else
			{
				// Covers both settings mode and the logged-out case.
				if (mSettingsFragment == null)
				{
					mSettingsFragment = new FSSettingsListFragment();
				}
				mMainActiveFragment = mSettingsFragment;
				trackPageName = SETTINGS_FRAGMENT_TAG;
			}
		}
		
		FragmentManager fm = getSupportFragmentManager();
	   	FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.frag_container, mMainActiveFragment, trackPageName);
		ft.commit();
		
		// Recorded after the commit; invalidateOptionsMenu then rebuilds the action bar for the
		// new tab.
		mSelectedTab = tab;
		invalidateOptionsMenu();
	}
	
	private void showMapFilterSelection() {
		// Opens only when not already shown, and seeds the new overlay from the saved fields. The
		// species label is "all" for null or empty, the name for one species, and "multiple"
		// otherwise; for example, two species give "multiple".
		if (mMapFilterSelection == null) {
			mMapFilterSelection = new FSMapFilterViewFragment();
			mMapFilterSelection.setLocationSelection(mMapFilterLocationSelection);
			mMapFilterSelection.setDateSelection(mMapFilterDateSelection);
			if( mMapFilterSpeciesSelection == null || mMapFilterSpeciesSelection.size() == 0 ) {
				mMapFilterSelection.setSelectedSpecie("all");
			} else if( mMapFilterSpeciesSelection.size() == 1 ) {
				mMapFilterSelection.setSelectedSpecie(mMapFilterSpeciesSelection.get(0).getName());
			} else {
				mMapFilterSelection.setSelectedSpecie("multiple");
			}
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			// Uses add rather than replace so the map stays underneath the overlay.
			ft.add(R.id.frag_container, mMapFilterSelection, MAP_FILTER_SELECTION);
			ft.setCustomAnimations(R.anim.anim_enter_top, R.anim.anim_none);
			ft.commit();
		}
	}
	
	private void hideMapFilterSelection() {
		if (mMapFilterSelection != null) {
			// Location and date are read from the overlay before it is removed; species come from
			// the species picker instead. All three go to the map fragment when it exists.
			mMapFilterLocationSelection = mMapFilterSelection.getLocationSelection();
			mMapFilterDateSelection = mMapFilterSelection.getDateSelection();
			if( mMain2_1MapFragment != null ) {
				mMain2_1MapFragment.setFilterParams(mMapFilterLocationSelection, mMapFilterDateSelection, mMapFilterSpeciesSelection);
			}
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(mMapFilterSelection);
			ft.commit();
			
			// If the grid was showing, the tab switches back to the globe and is rebuilt.
			if (mIsMapGlobeSelected == false) {
				mIsMapGlobeSelected = true;
				setTab(mSelectedTab);
			}
			
			// Cleared last, because a null field is the signal that the overlay is closed.
			mMapFilterSelection = null;
		}
	}
	
	private void showSpecieSelection() {
		// Replaces the container with a multi-select species list that starts from the saved
		// species; the menu rebuild switches the map tab to the picker's title and Done item.
		if (mSpecieListFragment == null) {
			mSpecieListFragment = new FSSpecieListFragment();
			
			Bundle args = new Bundle();
			args.putParcelableArrayList("selected_species", mMapFilterSpeciesSelection);
			args.putBoolean("should_allow_multi_select", true);
			args.putBoolean("should_show_silver", true);
			mSpecieListFragment.setArguments(args);
			
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.frag_container, mSpecieListFragment, SPECIE_SELECTION);
			ft.setCustomAnimations(R.anim.anim_enter_top, R.anim.anim_none);
			ft.commit();
			invalidateOptionsMenu();
		}
	}
	
	private void hideSpecieSelection() {
		if (mSpecieListFragment != null) {
			// The selection is read before removal. Because the picker replaced the map, staying
			// on the map tab calls setTab to put the map or grid back.
			mMapFilterSpeciesSelection = mSpecieListFragment.getSelectedSpecies();
			
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(mSpecieListFragment);
			ft.commit();
			
			if( mSelectedTab == FSTabBarController.TAB_MAP ) {
				setTab(mSelectedTab);
			}
			
			mSpecieListFragment = null;
		}
	}
	
	private FSObject_Channel getSelectedChannel()
	{
		ArrayList<FSObject_Channel> channels = FSChannelController.getInstance().getChannels();
		// Returns null when there are no channels, no selection or an index past the list end.
		if (channels == null || channels.size() == 0 || mSelectedChannel < 0 || mSelectedChannel >= channels.size())
		{
			return null;
		}
		return channels.get(mSelectedChannel);
	}
	
	private void evaluateCurrentChannel()
	{
		ArrayList<FSObject_Channel> channels = FSChannelController.getInstance().getChannels();
		// Resets to the first channel when no channel is selected or the index no longer fits; for
		// example, index 5 with 3 channels gives a null from getSelectedChannel, contains fails,
		// and the index becomes 0. With no channels it becomes -1.
		if (channels != null && channels.size() > 0)
		{
			if (mSelectedChannel < 0 || channels.contains(getSelectedChannel()) == false)
			{
				mSelectedChannel = 0;
			}
		}
		else
		{
			mSelectedChannel = -1;
		}
		invalidateOptionsMenu();
	}
	
	/**
	 * Sets mSelectedChannel to the index of the channel whose token matches; with no match the
	 * index is unchanged. The menu rebuild then moves the drop-down to it.
	 */
	private void changeToChannelToken(String channelToken)
	{
		ArrayList<FSObject_Channel> channels = FSChannelController.getInstance().getChannels();
		if (channels == null || channels.size() == 0)
		{
			return;
		}
		for (int i = 0; i< channels.size(); i++)
		{
			FSObject_Channel channel = channels.get(i);
			if (channelToken.equals(channel.getToken()))
			{
				mSelectedChannel = i;
				break;
			}
		}
		invalidateOptionsMenu();
	}
	
	public void refreshBadge()
	{
		// The text is always set, even to "0", but the badge is shown only for a nonzero count.
		if (mActionBarEmblem != null)
		{
			//TODO: Show notifications and messages if more than one or both?
			mActionBarEmblem.setBadgeText(String.valueOf(mTotalNewActivities));
			
			if (mTotalNewActivities == 0)
			{
				mActionBarEmblem.setBadgeEnabled(false);
			}
			else
			{
				mActionBarEmblem.setBadgeEnabled(true);
			}
		}
	}
	
	public void onBackPressed()
	{
	    // Back closes layers in order: the filter overlay, then the species picker (which reopens
	    // the filter overlay with the new species label), then settings mode back to the profile;
	    // only otherwise does the activity finish.
	    if (mMapFilterSelection != null) {
                hideMapFilterSelection();
        } else if (mSpecieListFragment != null) {
        	hideSpecieSelection();
    		showMapFilterSelection();
	    } else if (mSettingsFragment == mMainActiveFragment && mSettingsIsShowingSettings == true) {
	   		mSettingsIsShowingSettings = false;
	   		setTab(mSelectedTab);
	    } else {
	        finish();
	    }
	}
	
	//Tab Bar Delegate Override
	@Override
	public void FSTabBarController_userSelectedTab(
			FSTabBarController caller, int tab) {
		
		// Tapping the map tab while the filter is open applies the filter and refreshes the map;
		// the tab itself is usually already selected, so no switch follows.
		if (mMapFilterSelection != null && tab == FSTabBarController.TAB_MAP) {
            hideMapFilterSelection();
            if (mMain2_1MapFragment != null) {
            	mMain2_1MapFragment.refreshPressed();
            }
		}
		// The feed and post tabs require a login; a logged-out tap only prompts and keeps the
		// current tab.
		if (FSAuthController.getInstance().isAuthenticated() == false && (tab == FSTabBarController.TAB_FEED || tab == FSTabBarController.TAB_POST))
		{
			FSAuthController.getInstance().promptIfNotAuthenticated(this);
		}
		else if (tab == FSTabBarController.TAB_POST)
		{
			// Posting opens a chooser instead of a tab: item 0 starts the create screen with
			// "catch", item 1 with "non catch", and "Cancel" does nothing.
			CharSequence[] items = {"Photo", "Text / Question", "Cancel"};
			
			new AlertDialog.Builder(this)
			.setTitle("Post Blert")
			.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	if (which == 0)
			    	{
					    //Camera Access
			    		Intent i = FSBlertCreateEdit2_3Activity.createArgumentsCreate(new Intent(getActivity(), FSBlertCreateEdit2_3Activity.class), "catch");
						startActivity(i);
						
						overridePendingTransition(R.anim.anim_enter_below, R.anim.anim_none);
			    	}
			    	else if (which == 1)
			    	{
			    		Intent i = FSBlertCreateEdit2_3Activity.createArgumentsCreate(new Intent(getActivity(), FSBlertCreateEdit2_3Activity.class), "non catch");
						startActivity(i);
						
						overridePendingTransition(R.anim.anim_enter_below, R.anim.anim_none);
			    	}
			    }
			}).show();
		}
		else if( tab != mSelectedTab )
		{
			// Switches only when the tab differs, so tapping the current tab does not rebuild its
			// fragment.
			mSelectedTab = tab;
			caller.setTab(tab);
			setTab(mSelectedTab);
		}
	}
	
	//WebServiceHelperCallbacks Delegate Override
	
	private String activitiesFetchId = null;
	@Override
	public void dataReceived(String id, int resultCode, int responseType,
			FSResponse response) {
		
		// Only a successful reply to the stored request is accepted. It sets the badge count,
		// advances the last fetch date so the next fetch covers only newer items, and clears the
		// id so later replies with that id are ignored.
		if (resultCode == FPSWebAPIIntentService.HTTP_SUCCESS && id.equals(activitiesFetchId)) {
			FSResponse_ActivityArray activityArray = (FSResponse_ActivityArray) response;
			mTotalNewActivities = activityArray.getNewActivities();
			refreshBadge();
			FSActivityAPIAccess.setLastFetchDate(this);
			activitiesFetchId = null;
		}
		
	}
	
	//Channel Controller Override
	
	@Override
	public void FSChannelController_channelsUpdated(
			ArrayList<FSObject_Channel> channels) {
		// A new channel list can invalidate the stored index, so it is checked again and the
		// drop-down is rebuilt.
		evaluateCurrentChannel();
	}
	
	@Override
	public void FSMapFilterViewFragment_userSelectedSpecie() {
		// The filter is closed first so its values are saved; the species picker then replaces the
		// container.
		hideMapFilterSelection();
		showSpecieSelection();
	}

	@Override
	public void FSMapFilterViewFragment_userSelectedCloseFilter() {
		// Applies the filter values to the map and asks it to refresh.
		hideMapFilterSelection();
		if (mMain2_1MapFragment != null) {
			mMain2_1MapFragment.refreshPressed();
		}
	}
	
	/**
	 * Left empty: the picked species are read from the picker when hideSpecieSelection runs.
	 */
	@Override
	public void FSSpecieListFragment_userDidSelectSpecie(FSObject_Specie specie) {
		
	}

	//Profile2_1Fragment Delegate Implementations
	@Override
	public ViewGroup FSUserProfile2_1MainFragment_getActivityView()
	{
		// Gives the profile fragment a container in this activity's layout.
		return (ViewGroup) findViewById(R.id.user_profile_tab_container);
	}

	@Override
	public void FSBlertMainFragment_noResults(FSBlertMainFragment caller) {
		// Only the feed fragment's empty result shows the no-followers text; other callers are
		// ignored.
		if (caller == mBlertFeedFragment) {
			mTxtNoFollowers.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Positions index the same controller list the drop-down was built from in
		// onCreateOptionsMenu.
		ArrayList<FSObject_Channel> channels = FSChannelController.getInstance().getChannels();
		FSObject_Channel channel = channels.get(itemPosition);
		
		// The "home_region" channel needs a login; a logged-out user only gets the prompt and
		// mSelectedChannel stays unchanged.
		if (FSAuthController.getInstance().isAuthenticated() == false && channel.getToken().equals("home_region"))
		{
			FSAuthController.getInstance().promptIfNotAuthenticated(this);
		}
		else if (channel.getToken().equals("near_me"))
		{
			// The "near_me" channel is chosen only on a device that lists a GPS provider; without
			// one, a dialog explains this and the selection is not stored.
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			boolean deviceHasGPS = lm.getAllProviders().contains(LocationManager.GPS_PROVIDER);
			
			if (deviceHasGPS == false)
			{
				new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.location_services))
				.setMessage(getResources().getString(R.string.device_does_not_have_gps))
				.setPositiveButton(getResources().getString(R.string.dismiss), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).show();
			}
			else
			{
				mSelectedChannel = itemPosition;
				
				if (mBlertChannelFragment == mMainActiveFragment) {
					mBlertChannelFragment.setChannel(getSelectedChannel().getToken());
				}
			}
		}
		else
		{
			mSelectedChannel = itemPosition;
		
			// The new token is pushed straight to the channel fragment only when it is on screen;
			// otherwise setTab passes it as an argument when it creates the fragment.
			if (mBlertChannelFragment == mMainActiveFragment) {
				mBlertChannelFragment.setChannel(getSelectedChannel().getToken());
			}
		}
		return false;
	}

	@Override
	public void FSBaseActionBar_userDidPressEmblem(FSActionBarEmblem caller) {
		//Reset the badge, we're going to view activity/pm
		mTotalNewActivities = 0;
		refreshBadge();
		
		Intent i = new Intent(this, FSActivityAndPrivateMessageActivity.class);
		this.startActivity(i);
		overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
	}
	
	@Override
	public void FSBlertChannelFragmentDelegate_didSetChannel(String channel) {
		changeToChannelToken(channel);
	}

}
