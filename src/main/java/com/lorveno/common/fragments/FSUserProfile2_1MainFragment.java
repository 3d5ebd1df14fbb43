/*
 * Shows a user's profile as one list: a header made of a top panel and a tab strip, then the rows
 * of the chosen tab. The bio tab shows a bio view and a three-per-row grid of highlight blerts,
 * the stats tab one stats view, and the blerts tab a grid of the user's blerts. onStart either
 * fetches the user by id or name or rebuilds the header from the user it already has.
 * dataReceived, parseResponse and fetchPageOfItems route web replies by the fetch id each request
 * returned. The blerts and bio tabs share the inherited paging counters, so setSelectedTab saves
 * them per tab before switching, and while the list is scrolled past its first row the tab strip
 * moves into a view the host activity supplies.
 */
package com.lorveno.common.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.lorveno.common.R;
import com.lorveno.common.activities.FSActivityAndPrivateMessageActivity;
import com.lorveno.common.activities.FSAuthEditAccountActivity;
import com.lorveno.common.activities.FSBlertDetailActivity;
import com.lorveno.common.activities.FSBlertGenericActivity;
import com.lorveno.common.activities.FSPrivateMessageActivity;
import com.lorveno.common.activities.FSUserGenericActivity;
import com.lorveno.common.activities.FSUserProfile2_1Activity;
import com.lorveno.common.activities.FSUserProfile2_1EditHiglightReelActivity;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.objects.FSObject_SportDetails;
import com.lorveno.common.objects.FSObject_Stat;
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_BlertArray;
import com.lorveno.common.objects.FSResponse_Error;
import com.lorveno.common.objects.FSResponse_SportDetails;
import com.lorveno.common.objects.FSResponse_StatArray;
import com.lorveno.common.objects.FSResponse_User;
import com.lorveno.common.views.FSUserProfile2_1BioView;
import com.lorveno.common.views.FSUserProfile2_1BlertRowGrid;
import com.lorveno.common.views.FSUserProfile2_1StatsView;
import com.lorveno.common.views.FSUserProfile2_1TabView;
import com.lorveno.common.views.FSUserProfile2_1TopView;
import com.lorveno.common.web.FSObjectManager;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Implements the tab, stats, top-view, bio-view and blert-cell callbacks itself, so every view
 * built here reports presses straight back to this fragment. It is also the web callback for user,
 * stats, details and page fetches, while follow and mute replies go to two separate listeners.
 */
public class FSUserProfile2_1MainFragment extends FSPagingListFragment
		implements
		FSWebAPIServiceHelper.WebServiceHelperCallback,
		FSUserProfile2_1TabView.FSUserProfileTab2_1Delegate,
		FSUserProfile2_1StatsView.FSUserProfile2_1StatsViewDelegate,
		FSUserProfile2_1TopView.FSUserProfile2_1TopViewDelegate,
		FSBlertMainInterfaces.BlertMainFragmentCallback,
		FSUserProfile2_1BioView.FSUserProfile2_1BioViewDelegate {

	/**
	 * Implemented by the host activity. The returned ViewGroup receives the tab strip at index 0
	 * while the list is scrolled past its first row, and takes it back when the list returns to
	 * the top.
	 */
	public interface FSUserProfile2_1MainFragmentDelegate {
		ViewGroup FSUserProfile2_1MainFragment_getActivityView();
	}

	// @brief Protected constants
	// @{
	protected static final int mPageSize = 12;
	// @}

	// @brief private vars
	// @{
	private FSObject_User mUser = null;
	/**
	 * Counters shown on the top view. They stay null until the details fetch succeeds, and
	 * fetchPageOfItems asks for them again while they are null.
	 */
	private FSObject_SportDetails mUserSportDetails = null;
	/**
	 * Used by fetchUser when positive; otherwise the lookup goes by mUserName. -1 means no id was
	 * given.
	 */
	private int mUserId = -1;
	private String mUserName = null;
	/**
	 * Null or empty means the stats tab fetches the stats when it is shown.
	 */
	private ArrayList<FSObject_Stat> mStats = null;
	/**
	 * Holds one of the tab view's tab constants. It is -1 only until onCreate picks the bio tab or
	 * a saved value is restored.
	 */
	private int mSelectedTab = -1;
	/**
	 * Blerts-tab items in page order: parseResponse appends each page and clearItems empties the
	 * list. Null until onCreate or restoration creates it.
	 */
	private ArrayList<FSObject_Blert> mBlerts = null;
	/**
	 * Highlight-reel items for the bio tab, filled and cleared the same way as mBlerts, but
	 * fetched only for gold users.
	 */
	private ArrayList<FSObject_Blert> mHighlightBlerts = null;
	// @}

	// @brief prtoected
	// @{
	protected boolean mHasUserFollowed = false;
	// @}

	// @brief web fetch IDs
	// @{
	private String mUserFetchId = null;
	/**
	 * Each fetch id is non-null while its request is pending. The fetch methods send no second
	 * request while it is set, and dataReceived or parseResponse compare against it to route a
	 * reply before clearing it. onStop nulls them all, so later replies match none of them.
	 */
	private String mUserStatsFetchId = null;
	private String mUserDetailsFetchId = null;
	private String mBlertsFetchId = null;
	private String mHighlightBlertsFetchId = null;
	// @}

	// @brief views
	FSUserProfile2_1TopView mTopView = null;
	/**
	 * Built by initializeFromUser or setSelectedTab and dropped in onStop, so callbacks that reach
	 * them check for null first.
	 */
	FSUserProfile2_1TabView mTabView = null;
	FSUserProfile2_1StatsView mStatsView = null;
	FSUserProfile2_1BioView mBioView = null;

	/**
	 * Vertical container holding the top view and, while the list is at its top, the tab view.
	 * Every adapter returns it as row 0.
	 */
	LinearLayout mHeaderView = null;

	// @brief paging vars
	protected int mBlertsPageNumber;
	/**
	 * Per-tab copies of the inherited paging counters; -1 total pages is what a tab holds before
	 * its first page.
	 */
	protected int mBlertsTotalPages;

	protected int mHighlightBlertsPageNumber;
	protected int mHighlightBlertsTotalPages;

	/**
	 * First visible list position. It is taken in onSaveInstanceState and reset to 0 on a tab
	 * press, then used to restore the scroll and to place the tab strip.
	 */
	protected int mLastIndex;

	/**
	 * Casts the host activity to FSUserProfile2_1MainFragmentDelegate, so a host that doesn't
	 * implement it makes this throw ClassCastException.
	 */
	@Override
	public void onAttach (Activity activity)
	{
		super.onAttach (activity);
		mOtherDelegate = (FSUserProfile2_1MainFragmentDelegate) getActivity ();

	}

	/**
	 * Builds the bundle that onCreate reads, so the keys must match there. A user, a positive id
	 * or a non-null name is enough for onStart to show or fetch a profile.
	 */
	public static Bundle createArguments (FSObject_User user,
			int userId ,
			String UserName ){

		Bundle args = new Bundle ();

		args.putParcelable (
            	"user" ,
            	user );

        args.putInt (
            	"userId" ,
            	userId );

        args.putString (
            	"userName" ,
            	UserName );


        return args;
	}

	/**
	 * Reads the arguments only on a fresh start. When state was saved, these fields are left alone
	 * here and onViewStateRestored fills them instead. A fresh profile starts on the bio tab with
	 * both blert lists empty and -1 total pages.
	 */
	public void onCreate (
            	Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        if (savedInstanceState == null) {
            	if (mUser == null) {
                	// get the intent args
                	Bundle args = getArguments ();
                	mUser = args.getParcelable ("user");
                	mUserId = args.getInt ("userId");
                	mUserName = args.getString ("userName");

                	// set initial vars
                	mSelectedTab = FSUserProfile2_1TabView.BIO_TAB;
                	mBlerts = new ArrayList<FSObject_Blert> ();
                	mBlertsPageNumber = 0;
                	mBlertsTotalPages = -1;

                	mHighlightBlerts = new ArrayList<FSObject_Blert> ();
                	mHighlightBlertsPageNumber = 0;
                	mHighlightBlertsTotalPages = -1;

                	mHasUserFollowed = false;
            	}
        	}

        // Lets the mute and unmute items appear; onCreateOptionsMenu still leaves them out on
        // one's own profile.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated (android.view.View view ,
            android.os.Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // No dividers and a transparent selector and background, so header and grid rows sit flush
        // with no press highlight.
        ListView lv = getListView();
        lv.setDividerHeight(0);
        lv.setSelector(R.color.transparent);
        view.setBackgroundResource(R.color.transparent);
	}

	/**
	 * Runs after onViewStateRestored, so the fields checked here already hold any saved values. It
	 * refreshes both blert lists through the object manager first. It then either starts a user
	 * fetch or rebuilds the views from the known user; with no user, no positive id and no name,
	 * neither branch runs.
	 */
	@Override
	public void onStart ()
	{
		super.onStart ();

		// update the objects
		if (mBlerts != null) {
			mBlerts = FSObjectManager.getInstance ().updateBlertsAll (mBlerts);
		}

		// update the highlight reel
		if (mHighlightBlerts != null) {
			mHighlightBlerts = FSObjectManager.getInstance ()
					.updateBlertsAllHighlightReel (mHighlightBlerts);
		}

		if (mUser == null && (mUserId > 0 || mUserName != null)) {
			// get the user
			fetchUser ();
		} else if (mUser != null) {
			// one's own profile shows the account as last saved, e.g. after editing it
			if (FSAuthController.getInstance ().isMe (mUser.getId ())) {
				mUser = FSAuthController.getInstance ().getUser ();
			}

			// initialize data
			initializeFromUser ();
		}
	}

	/**
	 * Undoes what onStart set up: it drops the web listeners and the pending fetch ids, puts the
	 * tab strip back into the header if it was pinned to the activity view, and then drops the
	 * view references so onStart builds new ones.
	 */
	@Override
	public void onStop ()
	{
		super.onStop ();

		// remove the callbacks
		FSWebAPIServiceHelper.getInstance ().removeListener (this);
		FSWebAPIServiceHelper.getInstance ().removeListener (mMuteListener);
		FSWebAPIServiceHelper.getInstance ().removeListener (mFollowListener);

		// set IDs to null
		mUserFetchId = null;
		mUserStatsFetchId = null;
		mUserDetailsFetchId = null;
		mBlertsFetchId = null;
		mHighlightBlertsFetchId = null;

		// check if the tab view needs to be re-homed
		ViewGroup parentView = mOtherDelegate
				.FSUserProfile2_1MainFragment_getActivityView ();

		// re-home the tab view if needed
		if (mTabView != null && mHeaderView != null
				&& mTabView.getParent () == parentView) {

			// Without this the tab strip would stay inside the activity's view after this fragment
			// drops its references.
			parentView.removeView (mTabView);

			mHeaderView.addView (mTabView);
		}

		// destroy views
		mTopView = null;
		mTabView = null;
		mStatsView = null;
		mBioView = null;
		mHeaderView = null;
	}

	/**
	 * Reads back every value onSaveInstanceState stored. userId defaults to -1, so a missing entry
	 * still counts as no id, while the other ints default to 0.
	 */
	@Override
	public void onViewStateRestored (Bundle savedInstanceState)
	{
		super.onViewStateRestored (savedInstanceState);

		if (savedInstanceState != null) {
			mUser = savedInstanceState.getParcelable ("user");
			mUserId = savedInstanceState.getInt ("userId" , -1);
			mUserName = savedInstanceState.getString ("userName");
			mUserSportDetails = savedInstanceState
					.getParcelable ("userSportDetails");
			mStats = savedInstanceState.getParcelableArrayList ("stats");
			mSelectedTab = savedInstanceState.getInt ("selectedTab");
			mBlerts = savedInstanceState.getParcelableArrayList ("blerts");
			mBlertsPageNumber = savedInstanceState.getInt ("blertsPageNumber");
			mBlertsTotalPages = savedInstanceState.getInt ("blertsTotalPages");
			mHighlightBlerts = savedInstanceState
					.getParcelableArrayList ("highlightBlerts");
			mHighlightBlertsPageNumber = savedInstanceState
					.getInt ("highlightBlertsPageNumber");

			mHighlightBlertsTotalPages = savedInstanceState
					.getInt ("highlightBlertsTotalPages");

			mHasUserFollowed = savedInstanceState
					.getBoolean ("hasUserFollowed");

			mLastIndex = savedInstanceState.getInt ("lastIndex");

			mIsUserMuted = savedInstanceState.getBoolean ("isUserMuted");
		}
	}

	@Override
	public void onSaveInstanceState (Bundle savedInstanceState)
	{
		super.onSaveInstanceState (savedInstanceState);

		// Captured so that setSelectedTab can call setSelection with the same position when the
		// tab is rebuilt.
		mLastIndex = getListView ().getFirstVisiblePosition ();

		savedInstanceState.putParcelable ("user" , mUser);
		savedInstanceState.putInt ("userId" , mUserId);
		savedInstanceState.putString ("userName" , mUserName);
		savedInstanceState.putParcelable ("userSportDetails" ,
				mUserSportDetails);
		savedInstanceState.putParcelableArrayList ("stats" , mStats);
		savedInstanceState.putInt ("selectedTab" , mSelectedTab);
		savedInstanceState.putParcelableArrayList ("blerts" , mBlerts);
		savedInstanceState.putInt ("blertsPageNumber" , mBlertsPageNumber);
		savedInstanceState.putInt ("blertsTotalPages" , mBlertsTotalPages);
		savedInstanceState.putParcelableArrayList ("highlightBlerts" ,
				mHighlightBlerts);
		savedInstanceState.putInt ("highlightBlertsPageNumber" ,
				mHighlightBlertsPageNumber);
		savedInstanceState.putInt ("highlightBlertsTotalPages" ,
				mHighlightBlertsTotalPages);

		savedInstanceState.putBoolean ("hasUserFollowed" , mHasUserFollowed);

		savedInstanceState.putInt ("lastIndex" , mLastIndex);

		savedInstanceState.putBoolean ("isUserMuted" , mIsUserMuted);
	}

	/* Creates the menu items */
    public void onCreateOptionsMenu (Menu menu ,
       		MenuInflater inflater) {
        	// Only another user's profile gets the menu. mIsUserMuted picks which one of the
        	// unmute and mute items is visible, and the mute listener calls invalidateOptionsMenu
        	// to swap them after each change.
        	super.onCreateOptionsMenu (menu , inflater);

        		// check if ME
        		if (mUser != null && !mUser.isMe ()) {

            	// inflate the options menu
            	inflater.inflate (R.menu.user_profile, menu);

            	MenuItem item = menu.findItem (R.id.action_unmute_user);
			if (item != null) {
				item.setVisible (mIsUserMuted);
			}

				item = menu.findItem (R.id.action_mute_user);
				if (item != null) {
					item.setVisible (!mIsUserMuted);
				}
			}

	}

	/* Handles item selections */
    public boolean onOptionsItemSelected (MenuItem item) {
        	// Handle item selection
        	boolean isHandled = false;

        	// Both items call the same toggle, because setMutedStatus always sends the opposite of
        	// mIsUserMuted. Any other item goes to the superclass.
        	int itemId = item.getItemId ();
        	if (itemId == R.id.action_mute_user) {
            	// toggle muted state
            	setMutedStatus ();

            	isHandled = true;
        	} else if (itemId == R.id.action_unmute_user) {
            	// toggle muted state
            	setMutedStatus ();

            	isHandled = true;
        	} else {
            	isHandled = super.onOptionsItemSelected (item);
        	}

        	return isHandled;
    }

    /**
     * Builds the header from a fresh top view and tab view, hooks the scroll listener that moves
     * the tab strip, and then shows mSelectedTab. Follow and mute states are requested only when
     * someone is signed in and the profile is not theirs.
     */
    private void initializeFromUser ()
	{
		if (mUser != null) {

			setLoading (false);

			// fetch the followed status
			if (FSAuthController.getInstance ().isAuthenticated ()
					&& !mUser.isMe ()) {
				// fetch the followed status
				fetchFollowedStatus ();

				// fetch the muted status
				fetchMutedStatus ();
			}

			// Converts dp to pixels with rounding. At density 2.0, 160 * 2.0 + 0.5 = 320.5, which
			// the cast turns into 320 px for the top view; the tab strip's 35 dp becomes 70 px the
			// same way.
			int minTopHeight = (int) (160 * getActivity ().getResources ()
					.getDisplayMetrics ().density + 0.5f);

			int minTabHeight = (int) (35 * getActivity ().getResources ()
					.getDisplayMetrics ().density + 0.5f);

			// setup the top view
			mTopView = (FSUserProfile2_1TopView) getActivity ()
					.getLayoutInflater ().inflate (
							R.layout.user_profile_top_2_1, null);

			if (mTopView != null) {
				// The details may still be null here; the details reply later fills the counters
				// through setUserCounters.
				mTopView.setUser (mUser , mUserSportDetails);
				mTopView.setFollowing (mHasUserFollowed);
				mTopView.setDelegate (this);

				mTopView.setLayoutParams (new LinearLayout.LayoutParams (
						ViewGroup.LayoutParams.MATCH_PARENT , minTopHeight));
			}

			// create the tab view
			mTabView = (FSUserProfile2_1TabView) getActivity ()
					.getLayoutInflater ()
					.inflate (R.layout.user_profile_tab_2_1, null);

			if (mTabView != null) {
				mTabView.setDelegate (this);

				mTabView.setLayoutParams (new LinearLayout.LayoutParams (
						ViewGroup.LayoutParams.MATCH_PARENT , minTabHeight));
			}

			// load the header view
			mHeaderView = new LinearLayout (getActivity ());
			mHeaderView.setOrientation (LinearLayout.VERTICAL);

			// Added in this order so the top view sits above the tab strip; setupTabView later
			// re-adds the strip at the end, which is again below the top view.
			mHeaderView.addView (mTopView);
			mHeaderView.addView (mTabView);

			// setup the scroll listener so the tab view can be rehomed to the
			// top
			getListView ()
					.setOnScrollListener (
							new AbsListView.OnScrollListener () {
								@Override
								public void onScrollStateChanged (
										AbsListView view ,
										int scrollState )
								{
									// DO NOTHING HERE
								}

								// Runs on every scroll step, so the tab strip changes parent as
								// soon as the header row leaves first place or returns to it.
								@Override
								public void onScroll (AbsListView view ,
										int firstVisibleItem ,
										int visibleItemCount ,
										int totalItemCount )
								{
									// check the first visible item
									setupTabView (firstVisibleItem);
								}
							});

			// set the selected tab with the current selection
			setSelectedTab (mSelectedTab);

			// refresh the menu
			getActivity ().invalidateOptionsMenu ();
		}
	}

	/**
	 * At position 0 the tab strip belongs in the header. At 1 or more it goes to index 0 of the
	 * activity view, so it stays visible over the list. The parent checks make repeated calls with
	 * the same position do nothing.
	 */
	private void setupTabView (int firstVisibleItem)
	{
		if (mOtherDelegate != null && mHeaderView != null && mTabView != null) {
			ViewGroup parentView = mOtherDelegate
					.FSUserProfile2_1MainFragment_getActivityView ();

			// check if at the top of the activity
			if (firstVisibleItem == 0
					&& mTabView.getParent () == parentView) {

				parentView.removeView (mTabView);

				mHeaderView.addView (mTabView);
			}
			// check if the user has scrolled enough to force the tab to display
			// over the header view
			else if (firstVisibleItem >= 1
					&& mTabView.getParent () == mHeaderView) {
				// rehome to the activity view
				mHeaderView.removeView (mTabView);

				parentView.addView (mTabView , 0);
			}

		}
	}

	/**
	 * Expects mUser, mTabView and mHeaderView to be set. The blerts and bio tabs share the
	 * inherited mPageNumber and mTotalPages, so the tab being left saves its values first and the
	 * new tab's copies are put back. The stats tab keeps no paging of its own.
	 */
	private void setSelectedTab (int selectedTab)
	{
		// cancel loading
		setLoading (false);

		// check if the blerts tab is visible
		if (mSelectedTab == FSUserProfile2_1TabView.BLERTS_TAB) {
			// store the tab offset
			mBlertsPageNumber = mPageNumber;
			mBlertsTotalPages = mTotalPages;
		} else if (mSelectedTab == FSUserProfile2_1TabView.BIO_TAB) {
			// store the tab offset
			mHighlightBlertsPageNumber = mPageNumber;
			mHighlightBlertsTotalPages = mTotalPages;
		}

		// store the selected tab
		mSelectedTab = selectedTab;

		mTabView.setTab (mSelectedTab);

		// detach the stats and bio views from the header view
		mHeaderView.removeView (mStatsView);
		mHeaderView.removeView (mBioView);

		// load the appropriate data from each tab
		if (mSelectedTab == FSUserProfile2_1TabView.BIO_TAB) {
			// restore the paging counters
			mPageNumber = mHighlightBlertsPageNumber;
			// Highlight pages are requested only for gold users; for others the grid stays empty
			// and loading is cancelled.
			mTotalPages = mHighlightBlertsTotalPages;

			// check if the data has been fetch yet
			if (!hasFetchedItems () && mUser.isGold ()) {
				// restart pagination
				resetItems ();
			} else {
				// cancel loading if in progress
				setLoading (false);
			}

			// setup the user profile
			if (mBioView == null) {
				// setup the user profile header
				mBioView = (FSUserProfile2_1BioView) getActivity ()
						.getLayoutInflater ().inflate (
								R.layout.user_profile_bio_2_1, null);
			}

			if (mBioView != null) {
				mBioView.setUser (mUser);
				mBioView.setDelegate (this);
			}

			// check if me
			if (FSAuthController.getInstance ().isMe (mUser.getId ())) {
				// show the highlight reel button
				mBioView.setHiglightReelButtonVisible (true);

				mBioView.setAddToHiglightReelVisible (!hasFetchedItems ()
						&& mBlerts.size () == 0);
			} else {
				mBioView.setAddToHiglightReelVisible (false);
				mBioView.setHiglightReelButtonVisible (false);
			}

			// set the list adapter
			mHighlightBlertListAdapter = new HighlightBlertsListAdapter ();
			// Rows are the header, the bio view, then the highlight grid rows, as laid out by
			// HighlightBlertsListAdapter.
			mHighlightBlertListAdapter.setHeaderView (mHeaderView);
			mHighlightBlertListAdapter.setBioView (mBioView);

			// check if the list view is ready
			if (getListView () != null) {
				// set the list adapter
				setListAdapter (mHighlightBlertListAdapter);

				// restore scroll position
				getListView ().setSelection (mLastIndex);
			}

			// check if the tab view needs to be rehomed
			setupTabView (mLastIndex);
		} else if (mSelectedTab == FSUserProfile2_1TabView.STATS_TAB) {
			// initialize the stats data
			if (mStatsView == null) {
				// Inflated once and reused across tab switches until onStop drops it.
				mStatsView = (FSUserProfile2_1StatsView) getActivity ()
						.getLayoutInflater ().inflate (
								R.layout.user_profile_stat_2_1, null);
			}

			if (mStatsView != null) {
				// set the delegate
				mStatsView.setDelegate (this);

				// mStats may still be null here; the stats reply in dataReceived hands them to
				// this view once fetched.
				mStatsView.setStats (mStats , getActivity ());
			}

			// check if the stats have not already been pulled
			if (mStats == null || mStats.size () == 0) {
				// fetchUserStats sets the loading flag, and the stats reply in dataReceived clears
				// it.
				fetchUserStats ();
			}

			// set the list adapter
			StatsListAdapter statsListAdapter = new StatsListAdapter ();
			statsListAdapter.setHeaderView (mHeaderView);
			statsListAdapter.setStatsView (mStatsView);

			setListAdapter (statsListAdapter);

			if (getListView () != null) {
				getListView ().setSelection (mLastIndex);
			}

			// check if the tab view needs to be rehomed
			setupTabView (mLastIndex);
		} else if (mSelectedTab == FSUserProfile2_1TabView.BLERTS_TAB) {
			// refresh the paging counters
			mPageNumber = mBlertsPageNumber;
			// mSelectedTab already names this tab before resetItems runs, and fetchPageOfItems and
			// clearItems read it to choose their query and list.
			mTotalPages = mBlertsTotalPages;

			// check if blerts have been fetched yet
			if (!hasFetchedItems ()) {
				// restart pagination
				resetItems ();
			}

			// set the list adapter
			mBlertListAdapter = new BlertsListAdapter ();
			mBlertListAdapter.setHeaderView (mHeaderView);

			setListAdapter (mBlertListAdapter);

			if (getListView () != null) {
				// restore scroll position
				getListView ().setSelection (mLastIndex);
			}

			// check if the tab view needs to be rehomed
			setupTabView (mLastIndex);
		}
	}

	/**
	 * Prefers the numeric id: with mUserId 42 it calls getUser, while 0 or -1 looks the user up by
	 * mUserName. A pending mUserFetchId blocks a second request.
	 */
	private void fetchUser ()
	{
		if (mUserFetchId == null) {
			if (mUserId > 0) {
				mUserFetchId = FSWebAPIServiceHelper.getInstance ().getUser (
						this , mUserId , false , false);
			} else {
				mUserFetchId = FSWebAPIServiceHelper.getInstance ()
						.getUserLookup (this , mUserName , false , false);

			}
			setLoading (true);
		}
	}

	private void fetchUserStats ()
	{
		if (mUserStatsFetchId == null) {
			// fetch user stats
			mUserStatsFetchId = FSWebAPIServiceHelper.getInstance ()
					.getUserStats (this , mUser.getId () , false , false);

			// set the loading flag
			setLoading (true);
		}
	}

	/**
	 * Sets no loading flag; the reply only fills mUserSportDetails and the top view's counters.
	 */
	private void fetchUserDetails ()
	{
		if (mUserDetailsFetchId == null) {
			mUserDetailsFetchId = FSWebAPIServiceHelper.getInstance ()
					.getUserDetails (this , mUser.getId () , false , false);
		}
	}

	/**
	 * Asks whether the signed-in user follows this profile. The answer arrives in mFollowListener,
	 * not in dataReceived, and a signed-in user is needed, which initializeFromUser checks first.
	 */
	private void fetchFollowedStatus ()
	{
		// fetch user follow
		FSWebAPIServiceHelper.getInstance ().getUserFollow (mFollowListener ,
				mUser.getId () ,
				FSAuthController.getInstance ().getUser ().getId () , false);
	}

	/**
	 * Sends the opposite of mHasUserFollowed; the new state is taken from the reply's status flag
	 * in mFollowListener, not assumed here.
	 */
	private void setFollowedStatus ()
	{
		// set the followed status
		FSWebAPIServiceHelper.getInstance ().setUserFollow (mFollowListener ,
				mUser.getId () , !mHasUserFollowed , false);

		// set the loading flag
		setLoading (true);
	}

	/**
	 * Same toggle pattern as setFollowedStatus, with the reply handled by mMuteListener.
	 */
	private void setMutedStatus ()
	{
		// toggle muted state
		FSWebAPIServiceHelper.getInstance ().setUserMuted (mMuteListener ,
				mUser.getId () ,
				!mIsUserMuted , false);

		// set loading
		setLoading (true);
	}

	private void fetchMutedStatus ()
	{
		// fetch user muted
		FSWebAPIServiceHelper.getInstance ().getUserMuted (mMuteListener ,
				mUser.getId () ,
				FSAuthController.getInstance ().getUser ().getId () , false);

	}

	/**
	 * Both list openers pass the shown user to FSUserGenericActivity and slide the new screen in
	 * from the right.
	 */
	private void openFollowers ()
	{
		// open up the activity
		Intent i = FSUserGenericActivity.createFollowersListIntent (new Intent (
				getActivity () ,
				FSUserGenericActivity.class) ,
				mUser);
		getActivity ().startActivity (i);

		getActivity ().overridePendingTransition (R.anim.anim_enter_from_right ,
				R.anim.anim_leave_to_left);
	}

	private void openFollowing ()
	{
		// open up the activity
		Intent i = FSUserGenericActivity.createFollowingListIntent (new Intent (
				getActivity () ,
				FSUserGenericActivity.class) ,
				mUser);
		getActivity ().startActivity (i);

		getActivity ().overridePendingTransition (R.anim.anim_enter_from_right ,
				R.anim.anim_leave_to_left);
	}

	/**
	 * promptIfNotGoldMember's result decides whether anything opens. On one's own profile the
	 * combined activity and message screen opens; on another user's profile a message screen for
	 * that user opens.
	 */
	private void openMessages ()
	{
		// Checks if the user is logged in and is a gold member
		boolean canSendPrivateMessages = FSAuthController.getInstance ()
				.promptIfNotGoldMember (getActivity ());

		if (canSendPrivateMessages) {

			Intent intent;
			if (mUser.getId () == FSAuthController.getInstance ().getUserId ()) {
				// open up the activity
				intent = FSActivityAndPrivateMessageActivity.createIntent (
						new Intent (
								getActivity () ,
								FSActivityAndPrivateMessageActivity.class) ,
						true);
				startActivity (intent);
			} else {
				// open up the activity
				intent = FSPrivateMessageActivity.createUserIntent (new Intent (
						getActivity () ,
						FSPrivateMessageActivity.class) ,
						mUser);
				startActivity (intent);
			}
			getActivity ().overridePendingTransition (
					R.anim.anim_enter_from_right ,
					R.anim.anim_leave_to_left);
		}
	}

	private void openResume ()
	{
		// Only one's own profile without gold is stopped with the gold prompt. Any other profile,
		// gold or not, tries to open the resume URL.
		if (!mUser.isGold ()
				&& mUser.getId () == FSAuthController.getInstance ().getUserId ()) {

			FSAuthController.getInstance ().promptIfNotGoldMember (getActivity ());

		} else {
			// Any exception from parsing the URL or starting the activity ends in a short toast.
			try {
				// Intent to open the resume in a web browser
				Intent browserIntent = new Intent (Intent.ACTION_VIEW ,
						Uri.parse (mUser.getResumeUrl ()));
				startActivity (browserIntent);
			} catch (Exception e) {
				Toast.makeText (getActivity () ,
						"An error occurred while trying to view the resume" ,
						Toast.LENGTH_SHORT).show ();
			}
		}
	}

	private void openBlert (FSObject_Blert blert)
	{
		Intent intent = new Intent (getActivity () , FSBlertDetailActivity.class);

		intent = FSBlertDetailActivity.createBlertIntent (intent , blert);

		startActivity (intent);

		getActivity ().overridePendingTransition (R.anim.anim_enter_from_right ,
				R.anim.anim_leave_to_left);
	}

	private void openUser (FSObject_User user)
	{
		Intent intent = new Intent (getActivity () ,
				FSUserProfile2_1Activity.class);

		intent = FSUserProfile2_1Activity.createUserIntent (intent , user);

		startActivity (intent);

		getActivity ().overridePendingTransition (R.anim.anim_enter_from_right ,
				R.anim.anim_leave_to_left);
	}

	private void openBlerts (ArrayList<FSObject_Blert> blerts , int blertNum)
	{
		Intent intent = new Intent (getActivity () , FSBlertDetailActivity.class);

		intent = FSBlertDetailActivity.createBlertsIntent (intent ,
				blerts ,
				blertNum);

		startActivity (intent);

		getActivity ().overridePendingTransition (R.anim.anim_enter_from_right ,
				R.anim.anim_leave_to_left);
	}

	/**
	 * Routes a reply by comparing id with each pending fetch id; ids that match none, page fetches
	 * included, go to the superclass. Each branch clears its own id whatever the result code, so a
	 * failed request can be sent again.
	 */
	@Override
	public void dataReceived (String id ,
			int resultCode ,
			int responseType ,
			FSResponse response)
	{
		// handle request based on the ID
		if (id.equals (mUserFetchId)) {

			// check if successful response
			if (resultCode == HttpURLConnection.HTTP_OK) {

				FSResponse_User userResponse = (FSResponse_User) response;
				FSObject_User user = userResponse.getUser ();

				// A null user in an HTTP 200 reply leaves mUser unset, and no views are built.
				if (user != null) {
					// set user
					mUser = user;

					// the counters need the details, which no page fetch asks for before the user
					// is known
					fetchUserDetails ();

					// initialize data
					FSUserProfile2_1MainFragment.this.initializeFromUser ();
				}
			}

			// reset ID
			mUserFetchId = null;

		} else if (id.equals (mUserStatsFetchId)) {
			// check if successful response
			if (resultCode == HttpURLConnection.HTTP_OK) {
				// create user response
				FSResponse_StatArray statResponse = (FSResponse_StatArray) response;

				// get the stats
				ArrayList<FSObject_Stat> stats = statResponse.getStats ();

				if (stats != null) {
					// store the stats
					mStats = stats;

					// check if the stats view is active
					if (mStatsView != null && getActivity () != null) {
						// getActivity() is null once the fragment is detached, and mStatsView is
						// null after onStop, so a late reply only stores the stats.
						mStatsView.setStats (mStats , getActivity ());
					}
				}
			}

			// reset the ID
			mUserStatsFetchId = null;

			// clear the loading flag
			setLoading (false);
		}
		else if (id.equals (mUserDetailsFetchId))
		{
			// check if successful response
			if (resultCode == HttpURLConnection.HTTP_OK) {

				FSResponse_SportDetails detailsResponse=(FSResponse_SportDetails)response;
				mUserSportDetails=detailsResponse.getSportDetails();

				// set the stats on the top view
				if (mTopView != null) {
					// After onStop mTopView is null, and the details are only kept for the next
					// top view, which receives them in initializeFromUser.
					mTopView.setUserCounters(mUserSportDetails);
				}
			}

			// reset the ID
			mUserDetailsFetchId=null;
		}
		else
						// call superclass
						super.dataReceived (id ,
										resultCode ,
										responseType ,
										response);
	}

	/**
	 * A press on the already selected tab is ignored; a real change starts the new tab scrolled to
	 * the top.
	 */
	@Override
	public void FSUserProfileTab2_1Delegate_userDidPressTab (
			FSUserProfile2_1TabView caller ,
			int tab)
	{
		// make sure the tab is actually changing
		if (tab != mSelectedTab) {
			// reset the list position
			mLastIndex = 0;

			// check that the new tab is loaded
			setSelectedTab (tab);
		}
	}

	@Override
	public void FSUserProfile2_1StatsView_userDidPressFollowers (
			FSUserProfile2_1StatsView caller)
	{
		// open followers
		openFollowers ();
	}

	@Override
	public void FSUserProfile2_1StatsView_userDidPressFollowing (
			FSUserProfile2_1StatsView caller)
	{
		// open following
		openFollowing ();
	}

	@Override
	public void FSUserProfile2_1StatsView_userDidSelectBlert (
			FSUserProfile2_1StatsView caller ,
			FSObject_Blert blert)
	{
		// open up blert
		openBlert (blert);
	}

	@Override
	public void FSUserProfile2_1StatsView_userDidSelectUser (
			FSUserProfile2_1StatsView caller ,
			FSObject_User user)
	{
		// open up user
		openUser (user);
	}

	@Override
	public void FSUserProfile2_1TopView_UserDidPressFollowButton (
			FSUserProfile2_1TopView caller)
	{
		// set the new follow status
		setFollowedStatus ();
	}

	@Override
	public void FSUserProfile2_1TopView_UserDidPressResumeButton (
			FSUserProfile2_1TopView caller)
	{
		openResume ();
	}

	@Override
	public void FSUserProfile2_1TopView_UserDidPressSendPmButton (
			FSUserProfile2_1TopView caller)
	{
		openMessages ();
	}

	/**
	 * Skips the same-tab check and the mLastIndex reset, so it rebuilds even when the blerts tab
	 * is already shown and keeps the last scroll position.
	 */
	@Override
	public void FSUserProfile2_1TopView_UserDidPressBlertButton (
					FSUserProfile2_1TopView caller)
	{
		setSelectedTab (FSUserProfile2_1TabView.BLERTS_TAB);
	}

	@Override
	public void FSUserProfile2_1TopView_UserDidPressSharedBlertButton (
					FSUserProfile2_1TopView caller)
	{
		// check if the user has any blerts with locations advertised
		if (mUserSportDetails.getBlertsWithSharedLocationCount () > 0) {
			// open up shared locations
			Intent i = FSBlertGenericActivity.createSharedIntent (new Intent (
					getActivity () ,
					FSBlertGenericActivity.class) ,
					mUser);

			startActivity (i);


			getActivity ().overridePendingTransition (
					R.anim.anim_enter_from_right ,
					R.anim.anim_leave_to_left);
		}
	}

	/**
	 * Like the other counter buttons, this opens its list only when the matching count in
	 * mUserSportDetails is above zero.
	 */
	@Override
	public void FSUserProfile2_1TopView_UserDidPressBlertsWithIntelButton (
					FSUserProfile2_1TopView caller)
	{
		if (mUserSportDetails.getBlertsWithIntelCount () > 0) {

			// open up blerts with intel
			Intent i = FSBlertGenericActivity.createWithIntelIntent (new Intent (
					getActivity () ,
					FSBlertGenericActivity.class) ,
					mUser);

			startActivity (i);

			getActivity ().overridePendingTransition (
					R.anim.anim_enter_from_right ,
					R.anim.anim_leave_to_left);

		}
	}

	@Override
	public void FSUserProfile2_1TopView_UserDidPressFollowersButton (
					FSUserProfile2_1TopView caller)
	{
		if (mUserSportDetails.getFollowersCount () > 0) {
			openFollowers ();
		}
	}

	@Override
	public void FSUserProfile2_1TopView_UserDidPressLocationTipsButton (
					FSUserProfile2_1TopView caller)
	{
		if (mUserSportDetails.getLocationTipsCount () > 0) {
			// open up blerts with tips
			Intent i = FSBlertGenericActivity.createWithLocationTipsIntent (new Intent (
					getActivity () ,
					FSBlertGenericActivity.class) ,
					mUser);

			startActivity (i);

			getActivity ().overridePendingTransition (
					R.anim.anim_enter_from_right ,
					R.anim.anim_leave_to_left);

		}
	}

	/**
	 * Picks the list by which fetch id is still pending, checking the blerts id first, then
	 * appends the page's items in order and clears that id. After a highlight page on one's own
	 * profile, the add-to-highlight-reel control shows only while the reel is still empty.
	 */
	@Override
	protected void parseResponse (FSResponse response)
	{
		// check which dataset is being parsed
		if (mBlertsFetchId != null) {
			// parse the links
			FSResponse_BlertArray responseArray = (FSResponse_BlertArray) response;
			ArrayList<FSObject_Blert> blerts = responseArray.getBlerts ();

			// parse the blerts from the response
	        for (int i = 0 ; i < blerts.size () ; i++) {

	        	mBlerts.add (blerts.get (i));
	        }

	        mBlertsFetchId = null;

	        // notify the data set changed
	        if (mBlertListAdapter != null) {
	        	mBlertListAdapter.notifyDataSetChanged ();
	        }
		} else if (mHighlightBlertsFetchId != null)

		{

			// parse the links
			FSResponse_BlertArray responseArray = (FSResponse_BlertArray) response;
			ArrayList<FSObject_Blert> blerts = responseArray.getBlerts ();

			// parse the blerts from the response
	            for (int i = 0 ; i < blerts.size () ; i++) {

	            	mHighlightBlerts.add (blerts.get (i));

	            }

			mHighlightBlertsFetchId = null;

			// notify the data set changed
			if (mHighlightBlertListAdapter != null) {
				mHighlightBlertListAdapter.notifyDataSetChanged ();
			}

			if (mBioView != null) {
				if (FSAuthController.getInstance ().isMe (mUser.getId ())) {
					// show the highlight reel button
					mBioView.setHiglightReelButtonVisible (true);

					mBioView.setAddToHiglightReelVisible (mHighlightBlerts
							.size () == 0);
				} else {
					mBioView.setAddToHiglightReelVisible (false);
					mBioView.setHiglightReelButtonVisible (false);
				}
			}
		}
	}

	/**
	 * Returns the id of the page request it sent, or null when none was sent: no user yet, the
	 * stats tab, or the bio tab for a non-gold user. Missing counters are requested here as a side
	 * request.
	 */
	@Override
	protected String fetchPageOfItems ()
	{
		// check that the user exists
		String fetchId = null;
		if (mUser != null) {
			if (mUserSportDetails==null) {
				fetchUserDetails();
			}

			// check which tab is being displayed
			if (mSelectedTab == FSUserProfile2_1TabView.BLERTS_TAB) {
				// dispatch search blerts with filter options
				mBlertsFetchId =
						FSWebAPIServiceHelper.getInstance ().getBlertsSearch (this ,
								new String[] {String.valueOf (mUser.getId ())} ,
								null ,
								null ,
								null ,
								null ,
								0 ,
								0 ,
								-1 ,
								-1 ,
								-1 ,
								mPageNumber ,
								mPageSize ,
								mShouldUseCache ,
								true);

				fetchId = mBlertsFetchId;
			} else if (mSelectedTab == FSUserProfile2_1TabView.BIO_TAB) {
				// check if GOLD
				if (mUser.isGold ()) {
					// Same search as the blerts tab except for the tenth argument, 1 instead of
					// -1. Both request mPageSize (12) items at mPageNumber.
					mHighlightBlertsFetchId = FSWebAPIServiceHelper
							.getInstance ().getBlertsSearch (this ,
									new String[] {String.valueOf (mUser
											.getId ())} ,
									null ,
									null ,
									null ,
									null ,
									0 ,
									0 ,
									-1 ,
									1 ,
									-1 ,
									mPageNumber ,
									mPageSize ,
									mShouldUseCache ,
									true);

					fetchId = mHighlightBlertsFetchId;
				}
			}
		}

		return fetchId;
	}

	/**
	 * Empties only the shown tab's list; on the stats tab nothing changes.
	 */
	@Override
	protected void clearItems ()
	{
		// check which tab is being display
		if (mSelectedTab == FSUserProfile2_1TabView.BLERTS_TAB) {
			// clear current blerts
			mBlerts.clear ();

			if (mBlertListAdapter != null) {
				mBlertListAdapter.notifyDataSetChanged ();
			}
		} else if (mSelectedTab == FSUserProfile2_1TabView.BIO_TAB) {
			// clear current blerts
			mHighlightBlerts.clear ();

			// notify the data set changed
	        if (mHighlightBlertListAdapter != null) {
	        	mHighlightBlertListAdapter.notifyDataSetChanged ();
	        }
		}
	}


	/**
	 * Handed to each grid cell, so taps on a cell arrive in
	 * BlertMainFragmentCallback_blertSelected.
	 */
	FSBlertMainInterfaces.BlertMainFragmentCallback getBlertDelegate(){
		return this;
	}

	@Override
	public void BlertMainFragmentCallback_fragmentNeeedsMoreData (Object caller)
	{
		// nothing to do here
	}

	/**
	 * The stats tab has no grid, so every tab other than blerts uses the highlight list. The
	 * position comes from indexOf, so a blert missing from that list yields -1, which is passed on
	 * as is.
	 */
	@Override
	public void BlertMainFragmentCallback_blertSelected (Object caller , FSObject_Blert blert)
	{
		// check which dataset to pass to
		ArrayList<FSObject_Blert> blerts = mSelectedTab == FSUserProfile2_1TabView.BLERTS_TAB ? mBlerts
				: mHighlightBlerts;

		// open up blert detail
		openBlerts (blerts , blerts.indexOf (blert));
	}

	/**
	 * One header row followed by rows of three blerts; drawing the last grid row asks for the next
	 * page.
	 */
	private class BlertsListAdapter extends HeaderViewAdapter {
		@Override
		public int getCount () {
			// Rounds the row count up: 7 blerts give (7 + 3 - 1) / 3 = 3 rows, plus the header
			// makes 4. With 0 blerts only the header row remains.
			return super.getCount () + (mBlerts.size () + 3 - 1) / 3;
		}

		@Override
		public View getView (int position , View convertView , ViewGroup parent) {
			View view = null;

			if (position == 0) {
				view = super.getView (position , convertView , parent);
			} else {
				int row = position - 1;

				// Row position 2 is grid row 1, covering blerts 3 to 5, which land in cells 3 % 3
				// = 0, 1 and 2.
				int startBlert = row * 3;

				// getItemViewType gives the header its own type, so a recycled view passed here is
				// a grid row or null.
				if (convertView == null) {
					convertView = getActivity ().getLayoutInflater ().inflate (
							R.layout.user_profile_blert_row_2_1,
							null);
				}

				FSUserProfile2_1BlertRowGrid gridRow = (FSUserProfile2_1BlertRowGrid) convertView;

				if (gridRow != null) {
					for (int i = startBlert ; i < startBlert + 3 ; i++) {
						int cell = i % 3;

						if (i < mBlerts.size ()) {
							gridRow.getGridViewCell (cell).setVisibility (View.VISIBLE);
							gridRow.getGridViewCell (cell).setBlert (mBlerts.get (i) , getBlertDelegate () ,getActivity ());
						} else {
							// Cells past the end of the list stay in the layout but hidden, which
							// keeps the shown cells in their columns.
							gridRow.getGridViewCell (cell).setVisibility (View.INVISIBLE);
						}
					}

				}

				// check the position against the data set
				if (position > getCount () - 2) {
					// Only the final row qualifies: with 4 rows, position 3 > 4 - 2 asks for the
					// next page, while position 2 does not.
					getNextPageOfItems ();
				}

				view = convertView;
			}

			return view;
		}

		@Override
		public int getItemViewType (int position) {
			// Type 0 for the header and 1 for grid rows, matching getViewTypeCount's 2.
			return position == 0 ? 0 : 1;
		}

		@Override
		public int getViewTypeCount () {
			return 2;
		}
	}

	/**
	 * Base of every adapter here: a single row that is always the shared header view, ignoring
	 * convertView. Items are null and ids equal positions.
	 */
	private class HeaderViewAdapter extends BaseAdapter {
		private View mHeaderView = null;

		public void setHeaderView (View headderView) {
			mHeaderView = headderView;
		}

		@Override
		public int getCount () {
			return 1;
		}

		@Override
		public Object getItem (int position) {
			return null;
		}

		@Override
		public long getItemId (int position) {
			return position;
		}

		@Override
		public View getView (int position , View convertView , ViewGroup parent) {
			return mHeaderView;
		}

	}

	private class StatsListAdapter extends HeaderViewAdapter {

		private View mStatsView = null;

		public void setStatsView (View statsView) {
			mStatsView = statsView;
		}

		@Override
		public int getCount () {
			// Header plus the stats view when one was set, otherwise the header alone.
			return mStatsView != null ? 2 : 1;
		}

		@Override
		public View getView (int position ,
				View convertView ,
				ViewGroup parent) {
			return position == 0 ? super.getView (position ,
					convertView ,
					parent) : mStatsView;
		}
	}

	/**
	 * Always two rows, header then bio view, whichever bio view was set.
	 */
	private class BioListAdapter extends HeaderViewAdapter {

		private View mBioView = null;

		public void setBioView (View bioView) {
			mBioView = bioView;
		}

		@Override
		public int getCount () {
			return 2;
		}

		@Override
		public View getView (int position ,
				View convertView ,
				ViewGroup parent) {
			return position == 0 ? super.getView (position ,
					convertView ,
					parent) : mBioView;
		}
	}

	/**
	 * Grid rows start after BioListAdapter's two rows. With 4 highlight blerts, (4 + 2) / 3 = 2
	 * grid rows give a count of 4, and position 2 maps to grid index 0, covering blerts 0 to 2.
	 */
	private class HighlightBlertsListAdapter extends BioListAdapter {
		@Override
		public int getCount () {
			return super.getCount () + (
					mHighlightBlerts.size () + 3 - 1) / 3;
		}

		@Override
		public View getView (int position ,
				View convertView ,
				ViewGroup parent) {
			View view = null;

			// super.getCount() here is BioListAdapter's fixed 2, not this adapter's own count, so
			// positions 0 and 1 are the header and the bio view.
			if (position < super.getCount ()) {
				view = super.getView (position , convertView , parent);
			} else {
				int index = position - super.getCount ();

				int startBlert = index * 3;

				if (convertView == null) {
					convertView = getActivity ().getLayoutInflater ().inflate (
							R.layout.user_profile_blert_row_2_1,
							null);
				}

				FSUserProfile2_1BlertRowGrid gridRow = (FSUserProfile2_1BlertRowGrid) convertView;

				if (gridRow != null) {
					for (int i = startBlert ; i < startBlert + 3 ; i++) {
						int cell = i % 3;

						gridRow.getGridViewCell (cell).setEnableFeatured (true);

						if (i < mHighlightBlerts.size ()) {
							gridRow.getGridViewCell (cell).setVisibility (View.VISIBLE);
							gridRow.getGridViewCell (cell).setBlert (mHighlightBlerts.get (i) , getBlertDelegate (),getActivity ());
						} else {
							gridRow.getGridViewCell (cell).setVisibility (View.INVISIBLE);
						}
					}
				}

				// check the position against the data set
				if (position > getCount () - 2) {
					// Same last-row rule as the blerts grid, counted on this adapter's total.
					getNextPageOfItems ();
				}

				view = convertView;
			}

			return view;
		}

		@Override
		public int getItemViewType (int position) {
			return position < super.getCount () ? 0 : 1;
		}

		@Override
		public int getViewTypeCount () {
			return 2;
		}
	}

	/**
	 * Kept so parseResponse and clearItems can notify the adapter currently shown; each tab switch
	 * replaces it with a new instance.
	 */
	BlertsListAdapter mBlertListAdapter;
	HighlightBlertsListAdapter mHighlightBlertListAdapter;

	// @brief delegates
	FSUserProfile2_1MainFragmentDelegate mOtherDelegate = null;

	/**
	 * Restored from saved state and set from each mute reply; it picks which of the mute and
	 * unmute menu items is visible.
	 */
	protected boolean mIsUserMuted;

	// @brief listeners
	FSWebAPIServiceHelper.WebServiceHelperCallback mMuteListener = new FSWebAPIServiceHelper.WebServiceHelperCallback () {
		// Clears the loading flag first for any result. On HTTP 200 the status flag becomes the
		// muted state, with a long toast only on the change from unmuted to muted. On failure the
		// error's title and description are shown when both exist, otherwise a plain message.
		public void dataReceived (String id ,
				int resultCode ,
				int responseType ,
				FSResponse response) {

			// cancel loading
			setLoading (false);

			if (resultCode == HttpURLConnection.HTTP_OK) {
				// check the new muted state
				boolean isMute = response.getMetadata ().getStatusFlag ();

				// check if the new state is been muted
				if (isMute && !mIsUserMuted) {
					Toast toast = Toast.makeText (getActivity () ,
							"You have muted this user from commenting and messaging you." ,
							Toast.LENGTH_LONG);

					toast.show ();
				}

				// update the after state
				mIsUserMuted = isMute;

				// update the menu
				getActivity ().invalidateOptionsMenu ();
			} else {

				// mute error
				String errorText = "Mute Error!";

				FSResponse_Error error = response.getError ();
				if (error != null && error.getTitle () != null
						&& error.getDescription () != null) {
					errorText = error.getTitle () + ": "
							+ error.getDescription ();
				}

				Toast toast = Toast.makeText (getActivity () ,
						errorText ,
						Toast.LENGTH_LONG);

				toast.show ();
			}
		}
	};

	/**
	 * Handles both the follow query and the follow toggle. On HTTP 200 the reply's status flag
	 * becomes mHasUserFollowed and is set on the top view's follow state when that view still
	 * exists; errors are shown as in the mute listener.
	 */
	FSWebAPIServiceHelper.WebServiceHelperCallback mFollowListener = new FSWebAPIServiceHelper.WebServiceHelperCallback () {
		public void dataReceived (String id ,
				int resultCode ,
				int responseType ,
				FSResponse response) {

			// clear loading status
			setLoading (false);

			// check if successful
			if (resultCode == HttpURLConnection.HTTP_OK) {

				// capture the new follow status
				mHasUserFollowed = response.getMetadata ().getStatusFlag ();

				// set the user status
				if (mTopView != null) {

					mTopView.setFollowing (mHasUserFollowed);

				}
			} else {

				// follow error
				String errorText = "Follow Error!";

				FSResponse_Error error = response.getError ();
				if (error != null && error.getTitle () != null
						&& error.getDescription () != null) {

					errorText = error.getTitle () + ": "
							+ error.getDescription ();
				}

				Toast toast = Toast
						.makeText (getActivity () , errorText , Toast.LENGTH_LONG);

				toast.show ();
			}
		}
	};

	/**
	 * Opens the highlight reel editor only on one's own profile, and only after
	 * promptIfNotGoldMember allows it. The && order means other users' profiles never trigger the
	 * prompt.
	 */
	@Override
	public void FSUserProfile2_1BioView_userDidClickHighlightReel ()
	{
		// check if the logged in user's view
		if (FSAuthController.getInstance ().isMe (mUser.getId ())
				&& FSAuthController.getInstance ()
				.promptIfNotGoldMember (getActivity ())) {

			// open up the activity
			Intent i = FSUserProfile2_1EditHiglightReelActivity.createUserIntent (new Intent (
					getActivity () ,
					FSUserProfile2_1EditHiglightReelActivity.class) ,
					mUser);

			startActivity (i);

			getActivity ().overridePendingTransition (R.anim.anim_enter_from_right ,
					R.anim.anim_leave_to_left);
		}

	}

	/**
	 * Opens the account editor; the edited values come back through the refresh of one's own user
	 * in onStart.
	 */
	@Override
	public void FSUserProfile2_1BioView_userDidClickEditBio ()
	{
		// open up the user edit view
		Intent intent = new Intent (getActivity () , FSAuthEditAccountActivity.class);

		startActivity (intent);

		getActivity ().overridePendingTransition (R.anim.anim_enter_from_right ,
				R.anim.anim_leave_to_left);

	}
}
