/*
 * Shows a profile screen for one waterbody ("locale") as a paging list. Row 0 of the list is a
 * header that stacks a top view and a tab bar, and the rows after it depend on the selected tab: a
 * three-wide grid of recent blerts, a single stats view, or one location tip per row. Web requests
 * are started through FSWebAPIServiceHelper, and each returns an id that is kept in a field while
 * it is pending; dataReceived matches replies against those ids, and any id it does not claim goes
 * to the base paging class. The two blert lists each keep their own page number and total, which
 * setSelectedTab swaps in and out of the base class's mPageNumber and mTotalPages. While the
 * header is scrolled off screen, the tab bar is moved out of it into the activity's view so that
 * it stays at the top.
 */
package com.lorveno.common.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lorveno.common.R;
import com.lorveno.common.activities.FSBlertCreateEdit2_3Activity;
import com.lorveno.common.activities.FSBlertDetailActivity;
import com.lorveno.common.activities.FSBlertGenericActivity;
import com.lorveno.common.activities.FSMapActivity;
import com.lorveno.common.activities.FSUserGenericActivity;
import com.lorveno.common.activities.FSUserProfile2_1Activity;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.objects.FSObject_SportDetails;
import com.lorveno.common.objects.FSObject_Stat;
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.objects.FSObject_Waterbody;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_BlertArray;
import com.lorveno.common.objects.FSResponse_Error;
import com.lorveno.common.objects.FSResponse_SportDetails;
import com.lorveno.common.objects.FSResponse_StatArray;
import com.lorveno.common.objects.FSResponse_Waterbody;
import com.lorveno.common.views.FSLocaleProfile2_3TabView;
import com.lorveno.common.views.FSLocaleProfile2_3TopView;
import com.lorveno.common.views.FSLocationTipViewCell;
import com.lorveno.common.views.FSUserProfile2_1BlertRowGrid;
import com.lorveno.common.views.FSUserProfile2_1StatsView;
import com.lorveno.common.web.FPSWebAPIIntentService;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.util.ArrayList;

/**
 * Acts as the delegate for its own top view, tab bar and stats view, so button presses in those
 * views come back here as method calls. It also acts as the blert-cell callback that the list
 * cells receive through getBlertDelegate.
 */
public class FSLocaleProfile2_3MainFragment extends FSPagingListFragment implements FSWebAPIServiceHelper.WebServiceHelperCallback, FSLocaleProfile2_3TabView.FSLocaleProfileTab2_3Delegate, FSUserProfile2_1StatsView.FSUserProfile2_1StatsViewDelegate, FSLocaleProfile2_3TopView.FSLocaleProfile2_3TopViewDelegate, FSBlertMainInterfaces.BlertMainFragmentCallback {
	/**
	 * The hosting activity must implement this, because onAttach casts the activity to it without
	 * a check. It supplies the ViewGroup that the tab bar is pinned into while the header is
	 * scrolled away.
	 */
	public interface FSLocaleProfile2_3MainFragmentDelegate {
		public ViewGroup FSLocaleProfile2_3MainFragment_getActivityView();
	}
	
	/**
	 * Once this is set, initializeFromLocale can build the views; until then onStart tries to
	 * fetch it by id.
	 */
	private FSObject_Waterbody mLocale = null;
	/**
	 * Counters such as followers, tips and blerts with intel. It is filled by fetchLocaleDetails,
	 * and the follow handler adjusts its follower count locally.
	 */
	private FSObject_SportDetails mLocaleSportDetails = null;
	/**
	 * -1 means no id was given; onStart only fetches when the id is above zero or a name is
	 * present.
	 */
	private int mLocaleId = -1;
	private String mLocaleName = null;
	private ArrayList<FSObject_Stat> mStats = null;
	/**
	 * Holds one of the FSLocaleProfile2_3TabView tab constants and decides which list, adapter and
	 * fetch every paging method works on.
	 */
	private int mSelectedTab = -1;
	/**
	 * Items shown on the tips tab, appended page by page in parseResponse.
	 */
	private ArrayList<FSObject_Blert> mBlerts = null;
	/**
	 * Items shown on the blerts tab as a grid; stats-tab blert selections also resolve against
	 * this list.
	 */
	private ArrayList<FSObject_Blert> mHighlightBlerts = null;
	
	/**
	 * Number of items asked for per page request on both blert tabs.
	 */
	protected static final int mPageSize = 12;

	/**
	 * Paging state of the tips tab, kept here while another tab owns the base class's mPageNumber
	 * and mTotalPages.
	 */
	protected int mBlertsPageNumber;
	protected int mBlertsTotalPages;
	
	/**
	 * Paging state of the blerts tab, swapped the same way as the tips fields.
	 */
	protected int mHighlightBlertsPageNumber;
	protected int mHighlightBlertsTotalPages;
	
	/**
	 * First visible list position. It is saved with the instance state and restored onto the list
	 * after a tab is set up, and a tab press resets it to 0.
	 */
	protected int mLastIndex;
	
	/**
	 * Follow state that the server reported in the last follow reply; setFollowedStatus sends its
	 * opposite.
	 */
	protected boolean mHasUserFollowed = false;

	/**
	 * Each id below is non-null only while its request is pending. The fetch methods use them to
	 * avoid duplicate requests, and dataReceived and parseResponse use them to route replies.
	 */
	private String mLocaleFetchId = null;
	private String mLocaleStatsFetchId = null;
	private String mLocaleDetailsFetchId = null;
	private String mBlertsFetchId = null;
	private String mHighlightBlertsFetchId = null;
	private String mSetFollowedId = null;
	private String mGetFollowedStatusId = null;
	FSLocaleProfile2_3TopView mTopView = null;
	FSLocaleProfile2_3TabView mTabView = null;
	FSUserProfile2_1StatsView mStatsView = null;
	LinearLayout mHeaderView = null;
	/**
	 * Set in onAttach from the hosting activity and used to reach the view the tab bar is pinned
	 * to.
	 */
	FSLocaleProfile2_3MainFragmentDelegate mOtherDelegate = null;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the activity does not implement the delegate interface.
		mOtherDelegate = (FSLocaleProfile2_3MainFragmentDelegate)getActivity();
	}
	
	/**
	 * Builds the argument bundle that onCreate reads back; the keys must match those in onCreate.
	 */
	public static Bundle createArguments(FSObject_Waterbody locale, int localeId, String localeName) {
		Bundle args = new Bundle();
		args.putParcelable("locale", locale);
		args.putInt("localeId", localeId);
		args.putString("localeName", localeName);
		return args;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialize non-view members if there is no saved instance state
		if (savedInstanceState == null && mLocale == null) {
			Bundle args = getArguments();
			mLocale = args.getParcelable("locale");
			mLocaleId = args.getInt("localeId");
			mLocaleName = args.getString("localeName");
			
			// Initialize fields to their default values
			mSelectedTab = FSLocaleProfile2_3TabView.BLERTS_TAB;
			
			// Fresh empty lists; the adapters wrap these same instances, so pages appended later
			// show up without a new adapter.
			mBlerts = new ArrayList<FSObject_Blert>();
			mBlertsPageNumber = 0;
			// A total of -1 marks the page count as unknown until the first page reply.
			mBlertsTotalPages = -1;
			
			mHighlightBlerts = new ArrayList<FSObject_Blert>();
			mHighlightBlertsPageNumber = 0;
			mHighlightBlertsTotalPages = -1;

			mHasUserFollowed = false;

		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// A transparent background lets whatever is behind the fragment show through.
		view.setBackgroundResource(R.color.transparent);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Without a locale object but with an id or name, the locale is fetched and the views are
		// built when the reply arrives; with a locale, they are built right away. This runs on
		// every start because onStop drops all view references.
		if (mLocale == null && (mLocaleId > 0 || mLocaleName != null)) {
			fetchLocale();
		} else if (mLocale != null) {
			initializeFromLocale();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Stop listening for any pending web service requests
		FSWebAPIServiceHelper.getInstance().removeListener(this, mLocaleFetchId);
		// Without this, replies arriving after stop would call back into a fragment whose views
		// were released.
		FSWebAPIServiceHelper.getInstance().removeListener(this, mLocaleStatsFetchId);
		FSWebAPIServiceHelper.getInstance().removeListener(this, mLocaleDetailsFetchId);
		FSWebAPIServiceHelper.getInstance().removeListener(this, mBlertsFetchId);
		FSWebAPIServiceHelper.getInstance().removeListener(this, mHighlightBlertsFetchId);
		// Clearing the ids lets the guarded fetch methods start new requests on the next start.
		mLocaleFetchId = null;
		mLocaleStatsFetchId = null;
		mLocaleDetailsFetchId = null;
		mBlertsFetchId = null;
		mHighlightBlertsFetchId = null;
		mSetFollowedId = null;
		mGetFollowedStatusId = null;
		
		ViewGroup parentView = mOtherDelegate.FSLocaleProfile2_3MainFragment_getActivityView();
		// If the tab bar is currently pinned in the activity view, it is moved back into the
		// header before the references are dropped, so it does not stay behind in the activity's
		// layout.
		if (mTabView != null && mHeaderView != null && mTabView.getParent() == parentView) {
			parentView.removeView(mTabView);
			mHeaderView.addView(mTabView);
		}
		
		// Get rid of any view references
		mTopView = null;
		mTabView = null;
		mStatsView = null;
		mHeaderView = null;
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null) {
			mLocale = savedInstanceState.getParcelable("locale");
			mLocaleId = savedInstanceState.getInt("localeId", -1);
			mLocaleName = savedInstanceState.getString("localeName");
			mLocaleSportDetails = savedInstanceState.getParcelable("localeSportDetails");
			mStats = savedInstanceState.getParcelableArrayList("stats");
			mSelectedTab = savedInstanceState.getInt("selectedTab");
			
			mBlerts = savedInstanceState.getParcelableArrayList("blerts");
			mBlertsPageNumber = savedInstanceState.getInt("blertsPageNumber");
			mBlertsTotalPages = savedInstanceState.getInt("blertsTotalPages");
			
			mHighlightBlerts = savedInstanceState.getParcelableArrayList("highlightBlerts");
			mHighlightBlertsPageNumber = savedInstanceState.getInt("highlightBlertsPageNumber");
			mHighlightBlertsTotalPages = savedInstanceState.getInt("highlightBlertsTotalPages");
			
			mHasUserFollowed = savedInstanceState.getBoolean("hasUserFollowed");
			
			mLastIndex = savedInstanceState.getInt("lastIndex");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// Captures the scroll position first so it is saved together with the rest and reapplied
		// by setSelectedTab.
		mLastIndex = getListView().getFirstVisiblePosition();
		
		savedInstanceState.putParcelable("locale", mLocale);
		savedInstanceState.putInt("localeId", mLocaleId);
		savedInstanceState.putString("localeName", mLocaleName);
		savedInstanceState.putParcelable("localeSportDetails", mLocaleSportDetails);
		savedInstanceState.putParcelableArrayList("stats", mStats);
		savedInstanceState.putInt("selectedTab", mSelectedTab);
		
		savedInstanceState.putParcelableArrayList("blerts", mBlerts);
		savedInstanceState.putInt("blertsPageNumber", mBlertsPageNumber);
		savedInstanceState.putInt("blertsTotalPages", mBlertsTotalPages);
		
		savedInstanceState.putParcelableArrayList("highlightBlerts", mHighlightBlerts);
		savedInstanceState.putInt("highlightBlertsPageNumber", mHighlightBlertsPageNumber);
		savedInstanceState.putInt("highlightBlertsTotalPages", mHighlightBlertsTotalPages);

		savedInstanceState.putBoolean("hasUserFollowed", mHasUserFollowed);
		
		savedInstanceState.putInt("lastIndex", mLastIndex);
	}
	
	private void initializeFromLocale() {
		if (mLocale != null) {
			// Setup the view
			setLoading(false);
			
			// Get the followed status
			if (FSAuthController.getInstance().isAuthenticated()) {
				fetchFollowedStatus();
			}
			
			// Converts dp to pixels rounded to the nearest whole number: at density 2.0, 160
			// becomes 320.5, which truncates to 320, and 35 becomes 70.5, which truncates to 70.
			final float scale = getActivity().getResources().getDisplayMetrics().density;
			final int px160 = (int) (160 * scale + 0.5f);
			final int px35 = (int) (35 * scale + 0.5f);
			
			// Setup the top view, it becomes part of the list header
			mTopView = (FSLocaleProfile2_3TopView)getActivity().getLayoutInflater().inflate(R.layout.locale_profile_top_2_3, null);
			if (mTopView != null) {
				mTopView.setLocale(mLocale, mLocaleSportDetails);
				mTopView.setFollowing(mHasUserFollowed);
				mTopView.setDelegate(this);
				mTopView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, px160));
			}

			// Setup the tab bar view
			mTabView = (FSLocaleProfile2_3TabView)getActivity().getLayoutInflater().inflate(R.layout.locale_profile_tab_2_3, null);
			if (mTabView != null) {
				mTabView.setDelegate(this);
				mTabView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, px35));
			}

			// A vertical container holding the top view and the tab bar; HeaderViewAdapter returns
			// it as list row 0 in every tab.
			mHeaderView = new LinearLayout(getActivity());
			mHeaderView.setOrientation(LinearLayout.VERTICAL);
			mHeaderView.addView(mTopView);
			mHeaderView.addView(mTabView);
			
			// Every scroll callback rechecks where the tab bar belongs, so it sticks to the top
			// once the header leaves view.
			getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}
	
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					setupTabView(firstVisibleItem);
				}
			});
			
			// Applies the stored tab, which builds its adapter, restores the scroll position and
			// places the tab bar.
			setSelectedTab(mSelectedTab);
		}
	}
	
	/**
	 * Moves the tab bar between header and activity view. When row 0 (the header) is first visible
	 * it sits in the header; from row 1 on, it is inserted at index 0 of the activity view. The
	 * getParent checks make repeated calls with the same position do nothing.
	 */
	private void setupTabView(int firstVisibleItem) {
		if (mOtherDelegate != null && mHeaderView != null && mTabView != null) {
			ViewGroup parentView = mOtherDelegate.FSLocaleProfile2_3MainFragment_getActivityView();
			if (firstVisibleItem == 0 && mTabView.getParent() == parentView) {
				parentView.removeView(mTabView);
				mHeaderView.addView(mTabView);				
			} else if (firstVisibleItem >= 1 && mTabView.getParent() == mHeaderView) {
				mHeaderView.removeView(mTabView);
				parentView.addView(mTabView, 0);
			}
		}
	}
	
	/**
	 * Swaps paging state between tabs. The old tab's values are saved before mSelectedTab changes,
	 * because the save step reads the old value. mTabView and mHeaderView must already exist, so
	 * it is only called after initializeFromLocale.
	 */
	private void setSelectedTab(int selectedTab) {
		// Stop loading animation that should be started in each tab that does an async fetch
		setLoading(false);
		
		// Save data from previous tab (if applicable)
		if (mSelectedTab == FSLocaleProfile2_3TabView.TIPS_TAB) {
			// The tips tab shows mBlerts, so its paging goes to the mBlerts fields; the blerts tab
			// shows mHighlightBlerts, so its paging goes to the highlight fields.
			mBlertsPageNumber = mPageNumber;
			mBlertsTotalPages = mTotalPages;
		} else if (mSelectedTab == FSLocaleProfile2_3TabView.BLERTS_TAB) {
			mHighlightBlertsPageNumber = mPageNumber;
			mHighlightBlertsTotalPages = mTotalPages;
		}

		// Update selected tab
		mSelectedTab = selectedTab;
		mTabView.setTab(mSelectedTab);
		
		// Always remove the stat view, if we need it, it will get added when initializing the tab
		mHeaderView.removeView(mStatsView);
		
		// Handle asynch fetch and list adapters for each tab
		if (mSelectedTab == FSLocaleProfile2_3TabView.BLERTS_TAB) {
			// Setup the pagination data and initialize the list with that data
			mPageNumber = mHighlightBlertsPageNumber;
			mTotalPages = mHighlightBlertsTotalPages;
			// hasFetchedItems and resetItems belong to the base paging class; the reset happens
			// only when the base class reports that nothing has been fetched yet.
			if (!hasFetchedItems()) {
				resetItems();
			}
			// A new adapter over the shared list each time the tab is selected; parseResponse
			// notifies it when pages arrive.
			mHighlightBlertListAdapter = new BlertsListAdapter(mHighlightBlerts);
			mHighlightBlertListAdapter.setHeaderView(mHeaderView);
			setListAdapter(mHighlightBlertListAdapter);
			
			if (getListView() != null) {
				// Restores the saved scroll position, then places the tab bar to match that
				// position.
				getListView().setSelection(mLastIndex);
			}
			setupTabView(mLastIndex);
		} else if (mSelectedTab == FSLocaleProfile2_3TabView.STATS_TAB) {
			// Create the stats view if needed
			if (mStatsView == null) {
				mStatsView = (FSUserProfile2_1StatsView) getActivity().getLayoutInflater().inflate(R.layout.user_profile_stat_2_1, null);
			}
			if (mStatsView != null) {
				mStatsView.setDelegate(this);
				mStatsView.setStats(mStats, getActivity());
			}
			
			// Stats are requested only when none are held; when they arrive, dataReceived pushes
			// them into the stats view.
			if (mStats == null || mStats.size() == 0)
				fetchLocaleStats();
			
			// Two rows: the header and the stats view. There is no paging on this tab.
			StatsListAdapter statsListAdapter = new StatsListAdapter();
			statsListAdapter.setHeaderView(mHeaderView);
			statsListAdapter.setStatsView(mStatsView);
			setListAdapter(statsListAdapter);
			if (getListView() != null) {
				getListView().setSelection(mLastIndex);
			}
			setupTabView(mLastIndex);
		} else if (mSelectedTab == FSLocaleProfile2_3TabView.TIPS_TAB) {
			// Setup the pagination data and initialize the list with that data
			mPageNumber = mBlertsPageNumber;
			mTotalPages = mBlertsTotalPages;
			if (!hasFetchedItems()) {
				resetItems();
			}
			mBlertListAdapter = new BlertsListAdapter(mBlerts);
			mBlertListAdapter.setHeaderView(mHeaderView);
			setListAdapter(mBlertListAdapter);
			
			if (getListView() != null) {
				getListView().setSelection(mLastIndex);
			}
			setupTabView(mLastIndex);
		}
	}

	
	private void fetchLocale() {
		// The waterbody is fetched by its id; dataReceived takes the reply and initialises from it.
		if (mLocaleFetchId == null) {
			mLocaleFetchId = FSWebAPIServiceHelper.getInstance().getLocale(this, mLocaleId, false, false);
			setLoading(true);
		}
	}
	
	/**
	 * There is no pending-id guard here, unlike the other fetches; the loading state it sets is
	 * cleared when the reply comes in dataReceived.
	 */
	private void fetchLocaleStats() {
		mLocaleStatsFetchId = FSWebAPIServiceHelper.getInstance().getLocaleStats(this, mLocale.getId(), false, false);
		setLoading(true);
	}
		
	/**
	 * Runs from fetchPageOfItems while no details are held, and shows no loading state.
	 */
	private void fetchLocaleDetails() {
		if (mLocaleDetailsFetchId == null) {
			mLocaleDetailsFetchId = FSWebAPIServiceHelper.getInstance().getLocaleDetails(this, mLocale.getId(), false, false);
		}
	}
	
	private void fetchFollowedStatus() {
		if (mGetFollowedStatusId == null) {
			// Needs a signed-in user, because it reads the user's id; initializeFromLocale only
			// calls it after isAuthenticated.
			mGetFollowedStatusId = FSWebAPIServiceHelper.getInstance().getLocaleFollow(this, mLocale.getId(), FSAuthController.getInstance().getUser().getId(), true);
		}
	}

	private void setFollowedStatus() {
		// Prompts the user to sign in when they are not signed in and only continues when
		// authenticated.
		if (FSAuthController.getInstance().promptIfNotAuthenticated(getActivity())) {
			if (mSetFollowedId == null) {
				// Asks for the opposite of the current state; the reply's status flag, not this
				// request, decides mHasUserFollowed.
				mSetFollowedId = FSWebAPIServiceHelper.getInstance().setLocaleFollow(this, mLocale.getId(), !mHasUserFollowed, false);
				setLoading(true);
			}
		}
	}

	private void openFollowers() {
		// Opens the followers list only when the loaded details report at least one follower.
		if (mLocaleSportDetails.getFollowersCount() > 0) {
			Intent i = new Intent(getActivity(), FSUserGenericActivity.class);
			i = FSUserGenericActivity.createFollowersListIntent(i, mLocale);
			getActivity().startActivity(i);
			getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
		}
	}

	private void openMap() {
		Intent i = new Intent(getActivity(), FSMapActivity.class);
		// Opens a map at the locale's coordinates.
		i = FSMapActivity.createMapIntent(i, mLocale.getLatitude(), mLocale.getLongitude(), false, false);
		startActivity(i);
	}

	private void openBlert(FSObject_Blert blert) {
		Intent intent = new Intent(getActivity(), FSBlertDetailActivity.class);
		intent = FSBlertDetailActivity.createBlertIntent(intent, blert);
		startActivity(intent);
		
		getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
	}

	private void openUser(FSObject_User user) {
		Intent intent = new Intent(getActivity(), FSUserProfile2_1Activity.class);
		intent = FSUserProfile2_1Activity.createUserIntent(intent, user);
		startActivity(intent);
		
		getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
	}

	/**
	 * Passes the whole list and the chosen position so the detail screen knows where the item sits
	 * in the list.
	 */
	private void openBlerts(ArrayList<FSObject_Blert> blerts, int blertNum) {
		Intent intent = new Intent(getActivity(), FSBlertDetailActivity.class);
		intent = FSBlertDetailActivity.createBlertsIntent(intent, blerts, blertNum);
		startActivity(intent);
		
		getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
	}

	private void openLeaveTip() {
		Intent i = new Intent(getActivity(), FSBlertCreateEdit2_3Activity.class);
		// Opens the create screen in tip mode for this locale, entering from below.
		i = FSBlertCreateEdit2_3Activity.createTipsArgumentsCreate(i, "location tip", mLocale);
		startActivity(i);
		getActivity().overridePendingTransition(R.anim.anim_enter_below, R.anim.anim_none);
	}


	// pragma mark Implementing WebServiceHelperCallback
	
	@Override
	public void dataReceived(String id, int resultCode, int responseType, FSResponse response) {
		// Routes a reply by comparing its id with each pending id; cleared ids are null and never
		// equal a reply id. The locale fetch id is cleared whether the request succeeded or
		// failed.
		if (id.equals(mLocaleFetchId)) {
			if (resultCode == FPSWebAPIIntentService.HTTP_SUCCESS) {
				FSResponse_Waterbody localeResponse = (FSResponse_Waterbody)response;
				FSObject_Waterbody locale = localeResponse.getWaterbody();
				if (locale != null) {
					mLocale = locale;
					initializeFromLocale();
				}
			}
			mLocaleFetchId = null;
		} else if (id.equals(mLocaleStatsFetchId)) {
			// New stats replace the old list only when the reply contains a list.
			if (resultCode == FPSWebAPIIntentService.HTTP_SUCCESS) {
				FSResponse_StatArray statResponse = (FSResponse_StatArray)response;
				ArrayList<FSObject_Stat> stats = statResponse.getStats();
				if (stats != null) {
					mStats = stats;
					if (mStatsView != null && getActivity() != null) {
						mStatsView.setStats(mStats, getActivity());
					}
				}
			}
			mLocaleStatsFetchId = null;
			// Ends the loading state that fetchLocaleStats started, on success or failure.
			setLoading(false);
		} else if (id.equals(mLocaleDetailsFetchId)) {
			if (resultCode == FPSWebAPIIntentService.HTTP_SUCCESS) {
				FSResponse_SportDetails detailsResponse = (FSResponse_SportDetails)response;
				// Replaces the details with whatever the reply carries and refreshes the counters
				// in the top view.
				mLocaleSportDetails = detailsResponse.getSportDetails();
				if (mTopView != null) {
					mTopView.setLocaleCounters(mLocaleSportDetails);
				}
			}
			mLocaleDetailsFetchId = null;
		} else if (id.equals(mSetFollowedId) || id.equals(mGetFollowedStatusId)) {
			if (resultCode == FPSWebAPIIntentService.HTTP_SUCCESS) {
				FSResponse_Waterbody localeResponse = (FSResponse_Waterbody)response;
				FSObject_Waterbody locale = localeResponse.getWaterbody();
				if (locale != null) {
					mLocale = locale;
				}
				// The status flag is the follow state after the request.
				mHasUserFollowed = localeResponse.getMetadata().getStatusFlag();
				// The follower count is adjusted locally only after a set request: for example, 7
				// followers become 8 on a successful follow and 6 on an unfollow.
				if (mLocaleSportDetails != null && id.equals(mSetFollowedId)) {
					int i = mHasUserFollowed ? 1 : -1;
					mLocaleSportDetails.setFollowersCount(mLocaleSportDetails.getFollowersCount() + i);
					if (mTopView != null) {
						mTopView.setLocaleCounters(mLocaleSportDetails);
					}
				}
				if (mTopView != null) {
					mTopView.setFollowing(mHasUserFollowed);
				}
			} else {
				if (id.equals(mSetFollowedId)) {
					// Failures of the status read are silent; a failed set shows a toast. The
					// toast uses "title: description" from the server error when both parts are
					// present, and the fixed text otherwise.
					CharSequence text = "Set Follow Error!";
					FSResponse_Error error = response.getError();
					if (error != null && error.getTitle() != null && error.getDescription() != null) {
						text = error.getTitle() + ": " + error.getDescription();
					}
					int duration = Toast.LENGTH_LONG;
					 
					Toast toast = Toast.makeText(getActivity(), text, duration);
					toast.show();
				}
			}
			// Only the set request turned the loading state on, so only it turns it off.
			if (id.equals(mSetFollowedId)) {
				mSetFollowedId = null;
				setLoading(false);
			}
			if (id.equals(mGetFollowedStatusId)) {
				mGetFollowedStatusId = null;
			}
		} else {
			// Ids not claimed above, such as the page requests, are handled by the base paging
			// class.
			super.dataReceived(id, resultCode, responseType, response);
		}
	}
	
	// pragma mark Implementing FSLocaleProfileTab2_3 Delegate methods
	@Override
	public void FSLocaleProfileTab2_3Delegate_userDidPressTab(FSLocaleProfile2_3TabView caller, int tab) {
		// Pressing the current tab does nothing; a new tab always starts scrolled to the top.
		if (tab != mSelectedTab) {
			mLastIndex = 0;
			setSelectedTab(tab);
		}
	}
	
	

	// pragma mark Implementing FSUserProfile2_1StatsView Delegate methods
	
	@Override
	public void FSUserProfile2_1StatsView_userDidPressFollowers(FSUserProfile2_1StatsView caller) {
		openFollowers();
	}

	@Override
	public void FSUserProfile2_1StatsView_userDidPressFollowing(FSUserProfile2_1StatsView caller) {
		//do nothing
	}

	@Override
	public void FSUserProfile2_1StatsView_userDidSelectBlert(FSUserProfile2_1StatsView caller, FSObject_Blert blert) {
		openBlert(blert);
	}

	@Override
	public void FSUserProfile2_1StatsView_userDidSelectUser(FSUserProfile2_1StatsView caller, FSObject_User user) {
		openUser(user);
	}

	
	// pragma mark Implementing LocaleProfile2_3TopView delegate methods
	
	@Override
	public void FSLocaleProfile2_3TopView_UserDidPressFollowButton(FSLocaleProfile2_3TopView caller) {
		setFollowedStatus();
	}

	@Override
	public void FSLocaleProfile2_3TopView_UserDidPressBlertButton(FSLocaleProfile2_3TopView caller) {
		// The recent and shared buttons both open only when the locale's blert count is above
		// zero.
		if (mLocale.getBlertCount() > 0) {
			Intent i = new Intent(getActivity(), FSBlertGenericActivity.class);
			i = FSBlertGenericActivity.createRecentIntent(i, mLocale);
			startActivity(i);
			getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
		}
	}

	@Override
	public void FSLocaleProfile2_3TopView_UserDidPressSharedBlertButton(FSLocaleProfile2_3TopView caller) {
		if (mLocale.getBlertCount() > 0) {
			Intent i = new Intent(getActivity(), FSBlertGenericActivity.class);
			i = FSBlertGenericActivity.createSharedIntent(i, mLocale);
			startActivity(i);
			
			getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
		}		
	}

	@Override
	public void FSLocaleProfile2_3TopView_UserDidPressBlertsWithIntelButton(FSLocaleProfile2_3TopView caller) {
		// Checks a count from the loaded details rather than from the locale.
		if (mLocaleSportDetails.getBlertsWithIntelCount() > 0) {
			Intent i = new Intent(getActivity(), FSBlertGenericActivity.class);
			i = FSBlertGenericActivity.createWithIntelIntent(i, mLocale);
			startActivity(i);
			getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
		}
	}

	@Override
	public void FSLocaleProfile2_3TopView_UserDidPressTipsButton(FSLocaleProfile2_3TopView caller) {
		if (mLocaleSportDetails.getLocationTipsCount() > 0) {
			Intent i = new Intent(getActivity(), FSBlertGenericActivity.class);
			i = FSBlertGenericActivity.createWithLocationTipsIntent(i, mLocale);
			startActivity(i);
			getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
		}			
	}

	@Override
	public void FSLocaleProfile2_3TopView_UserDidPressFollowersButton(FSLocaleProfile2_3TopView caller) {
		openFollowers();
	}

	@Override
	public void FSLocaleProfile2_3TopView_UserDidPressMapButton(FSLocaleProfile2_3TopView caller) {
		openMap();
	}

	@Override
	public void FSLocaleProfile2_3TopView_UserDidPressLeaveTipButton(FSLocaleProfile2_3TopView caller) {
		openLeaveTip();
	}

	// pragma mark Implementing data related parsing and fetching
	@Override
	protected void parseResponse(FSResponse response) {
		// Picks the target list by which page id is pending, checking tips first, and appends the
		// page to the end of that list. The id is cleared so the next page can be tracked.
		if (mBlertsFetchId != null) {
			FSResponse_BlertArray responseArray = (FSResponse_BlertArray)response;
			ArrayList<FSObject_Blert> blerts = responseArray.getBlerts();

			for (FSObject_Blert blert : blerts) {
				mBlerts.add(blert);
			}

			mBlertsFetchId = null;
			if (mBlertListAdapter != null) {
				mBlertListAdapter.notifyDataSetChanged();
			}
		} else if (mHighlightBlertsFetchId != null) {
			FSResponse_BlertArray responseArray = (FSResponse_BlertArray)response;
			ArrayList<FSObject_Blert> blerts = responseArray.getBlerts();
			
			for (FSObject_Blert blert : blerts) {
				mHighlightBlerts.add(blert);
			}

			mHighlightBlertsFetchId = null;
			if (mHighlightBlertListAdapter != null) {
				mHighlightBlertListAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected String fetchPageOfItems() {
		String s = null;
		
		if (mLocale != null) {
			// First fetch the location details - we always show the current values.
			if (mLocaleSportDetails == null) {
				fetchLocaleDetails();
			}
			
			if (mSelectedTab == FSLocaleProfile2_3TabView.TIPS_TAB) {

				// Requests page mPageNumber with 12 items; mShouldUseCache comes from the base
				// class.
				mBlertsFetchId = FSWebAPIServiceHelper.getInstance().getLocaleTips(this, mLocale.getId(), mPageNumber, mPageSize, mShouldUseCache, false);
				s = mBlertsFetchId;

			} else if (mSelectedTab == FSLocaleProfile2_3TabView.BLERTS_TAB) {
				
				mHighlightBlertsFetchId = FSWebAPIServiceHelper.getInstance().getLocaleRecentBlerts(this, mLocale.getId(), mPageNumber, mPageSize, mShouldUseCache, false);
				s = mHighlightBlertsFetchId;
				
			}
		}
		return s;
	}

	@Override
	protected void clearItems() {
		// Empties only the current tab's list; the stats tab has nothing to clear.
		if (mSelectedTab == FSLocaleProfile2_3TabView.TIPS_TAB) {
			mBlerts.clear();
			if (mBlertListAdapter != null) {
				mBlertListAdapter.notifyDataSetChanged();
			}
		} else if (mSelectedTab == FSLocaleProfile2_3TabView.BLERTS_TAB) {
			mHighlightBlerts.clear();
			if (mHighlightBlertListAdapter != null) {
				mHighlightBlertListAdapter.notifyDataSetChanged();
			}
		}
	}
	
	// pragma mark List Adapters
	
	BlertsListAdapter mBlertListAdapter;
	BlertsListAdapter mHighlightBlertListAdapter;

	/**
	 * A one-row adapter whose only row is the header. getView returns the same view every time and
	 * ignores convertView, so the header is never replaced by a recycled row.
	 */
	private class HeaderViewAdapter extends BaseAdapter {
		private View mHeaderView = null;
		
		public void setHeaderView(View headerView) {
			mHeaderView = headerView;
		}
		
		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return mHeaderView;
		}
	}

	/**
	 * Adds content rows after the header. On the tips tab each item has its own row; on other tabs
	 * the items are grouped three to a row.
	 */
	private class BlertsListAdapter extends HeaderViewAdapter {
		ArrayList<FSObject_Blert> mPrivateBlerts;
		
		public BlertsListAdapter(ArrayList<FSObject_Blert> blerts) {
			super();
			mPrivateBlerts = blerts;
		}
		
		@Override
		public int getCount() {
			if (mSelectedTab == FSLocaleProfile2_3TabView.TIPS_TAB) {
				return super.getCount() +  mPrivateBlerts.size();
			} else {
				// Rounds up to whole rows: 7 items give (7+2)/3 = 3 rows, plus the header makes 4;
				// 0 items give only the header.
				return super.getCount() + (mPrivateBlerts.size() + 2) / 3;
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position == 0) {
				return super.getView(position, convertView, parent);
			}

			if (mSelectedTab == FSLocaleProfile2_3TabView.TIPS_TAB) {
				// Tips tab is showing a flattened non-grid list of location tips
				int index = position - 1;
				if (convertView == null) {
					convertView = getActivity().getLayoutInflater().inflate(R.layout.location_tip_cell, null);
				}
				FSLocationTipViewCell blertView = (FSLocationTipViewCell)convertView;
				
				if (blertView != null) {
					FSObject_Blert blert = mPrivateBlerts.get(index);
					blertView.setBlert(blert, getBlertDelegate(), getActivity());
				}
			} else {			
				// Other tabs are showing grid
				int row = position - 1;
				// For example, position 3 is grid row 2, which shows items 6, 7 and 8.
				int startBlert = row * 3;
				
				if (convertView == null) {
					convertView = getActivity().getLayoutInflater().inflate(R.layout.user_profile_blert_row_2_1, null);
				}
				FSUserProfile2_1BlertRowGrid blertRow = (FSUserProfile2_1BlertRowGrid)convertView;
				
				if (blertRow != null) {
					// Create each blert in the row
					for (int i = startBlert; i < (startBlert+3); i++) {
						int cellNum = i % 3;
						
						// Blerts may be missing for the last row (if there are not an integral multiple of 3 possible values)
						if (i < mPrivateBlerts.size()) {
							blertRow.getGridViewCell(cellNum).setVisibility(View.VISIBLE);
							blertRow.getGridViewCell(cellNum).setBlert(mPrivateBlerts.get(i), getBlertDelegate(), getActivity());
						} else {
							// INVISIBLE rather than GONE keeps the empty cells' space, so a short
							// last row stays aligned with the rows above it.
							blertRow.getGridViewCell(cellNum).setVisibility(View.INVISIBLE);
						}
					}
				}
			}

			// Check if we are at the end of the page
			if (position > (getCount() - 2)) {
				getNextPageOfItems();
			}
			
			return convertView;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Separate view types keep the header out of the recycling pool, so convertView for
			// content rows is always a content cell.
			return position == 0 ? 0 : 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}
	}
    
	/**
	 * Its mStatsView field shadows the fragment's field of the same name; it is set through
	 * setStatsView.
	 */
	private class StatsListAdapter extends HeaderViewAdapter {
		private View mStatsView = null;
	
		public void setStatsView(View statsView) {
			mStatsView = statsView;
		}
		
		@Override
		public int getCount() {
			// Two rows when a stats view is set, otherwise only the header.
			if (mStatsView != null)
				return 2;
			return 1;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position == 0) {
				return super.getView(position, convertView, parent);
			}
			
			return mStatsView;
		}
	}

	/**
	 * Hands this fragment to the list cells so that taps on them come back to blertSelected.
	 */
	FSBlertMainInterfaces.BlertMainFragmentCallback getBlertDelegate() {
		return this;
	}
	
	// pragma mark BlertMainFragmentCallback methods
	@Override
	public void BlertMainFragmentCallback_fragmentNeeedsMoreData(Object caller) {
	}

	@Override
	public void BlertMainFragmentCallback_blertSelected(Object caller, FSObject_Blert blert) {
		// Resolves the tapped item against the current tab's list, with every tab other than tips
		// using the highlight list. indexOf compares with equals and gives -1 when the item is not
		// in the list.
		ArrayList<FSObject_Blert> blerts = null;
		if (mSelectedTab == FSLocaleProfile2_3TabView.TIPS_TAB) {
			blerts = mBlerts;
		} else {
			blerts = mHighlightBlerts;
		}
		openBlerts(blerts, blerts.indexOf(blert));
	}

	
}
