/*
 * Shows one blert as a list whose first row is a detail header view and whose other rows are the
 * blert's comments, fetched a page at a time through the paging base class. The blert comes from
 * the fragment arguments or from saved state, and onStart refreshes it from the object manager,
 * asks for the user's cred value, and rebuilds the adapter over the master comment list. Taps on
 * the header and on comment cells come back through the two delegate interfaces and open profile,
 * map, locale, specie or browser screens. Delete, cred and highlight-reel requests keep their
 * request ids, and replies are matched against those ids before the blert, the object manager and
 * the header are updated.
 */
package com.lorveno.common.fragments;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.maps.SupportMapFragment;
import com.lorveno.common.R;
import com.lorveno.common.activities.FSBlertGenericActivity;
import com.lorveno.common.activities.FSLocaleProfile3_3Activity;
import com.lorveno.common.activities.FSMapActivity;
import com.lorveno.common.activities.FSUserProfile2_1Activity;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.objects.FSObject_Comment;
import com.lorveno.common.objects.FSObject_Specie;
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.objects.FSObject_Waterbody;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_Blert;
import com.lorveno.common.objects.FSResponse_CommentArray;
import com.lorveno.common.views.FSBlertDetailView;
import com.lorveno.common.views.FSCommentViewCell;
import com.lorveno.common.web.FPSWebAPIIntentService;
import com.lorveno.common.web.FSCredHelper;
import com.lorveno.common.web.FSObjectManager;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.util.ArrayList;
import java.util.Date;

public class FSBlertDetailCrewFragment extends FSPagingListFragment 
implements FSBlertDetailView.FSBlertDetailViewDelegate, FSCommentViewCell.FSCommentViewCellInterface{
	/**
	 * Number of comments asked for on each page fetch.
	 */
	protected static final int mPageSize = 20;
	private FSObject_Blert mBlert = null;
	private ArrayList<FSObject_Comment> mComments = null; // master list of comments to display
	private boolean mHasUserGivenCred = false;
	private CommentArrayAdapter mAdapter;
	private boolean mIsHunting;
	/**
	 * First visible list row, captured in onStop and onSaveInstanceState and reapplied with
	 * setSelection in refreshTheCommentsList.
	 */
	private int mLastIndex = 0;
	/**
	 * Request id of the pending comment delete, paired with mDeletedComment; only a reply with
	 * this id is treated as the delete result.
	 */
	private String mCommentDeleteFetchId = null;
	private FSObject_Comment mDeletedComment = null;
	/**
	 * Id of the pending cred set request; while it is non-null, userSelectedGiveCred sends no new
	 * request.
	 */
	private String mSetCredId = null;
	private String mSetHighlighReelId = null;
	private SupportMapFragment mMapFragment = null;
	private FSBlertDetailView mBlertDetailView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // With no saved state the blert comes only from the "blert" argument; if that is missing
	    // mBlert stays null and onCreateView returns no view.
	    if(savedInstanceState==null)
	    {
	    	mHasUserGivenCred = false;
	    	// initialize the blert from the passed in parcelable
		    Bundle args = getArguments();
		    if (args != null) {
		    	mBlert = args.getParcelable("blert");
		    }
	    }
	    else
	    {
	    	mBlert = savedInstanceState.getParcelable("blert");
	    	mHasUserGivenCred = savedInstanceState.getBoolean("hasUserGivenCredit");
	    	mComments = savedInstanceState.getParcelableArrayList("comments");
	    	mLastIndex = savedInstanceState.getInt("list_index");
	    }
    }
    
	@Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        
        // Reads the same keys as onCreate, so state saved in onSaveInstanceState is applied again
        // here.
        if(savedInstanceState!=null)
        {
        	mBlert = savedInstanceState.getParcelable("blert");
        	mHasUserGivenCred = savedInstanceState.getBoolean("hasUserGivenCredit");
        	mComments = savedInstanceState.getParcelableArrayList("comments");
        	mLastIndex = savedInstanceState.getInt("list_index");
        }        
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Scroll position is captured before saving so the list reopens at the same row.
		mLastIndex = getListView().getFirstVisiblePosition();
		outState.putParcelable("blert",mBlert);
		outState.putBoolean("hasUserGivenCredit",mHasUserGivenCred);
		outState.putParcelableArrayList("comments", mComments);
		outState.putInt("list_index", mLastIndex);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) 
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		// Without a blert the fragment has no view, so the framework skips onViewCreated, and with
		// it the use of mBlertDetailView.
		if(mBlert == null) {
			view = null;
		} else {
			mBlertDetailView = new FSBlertDetailView(getActivity());
			mBlertDetailView.setBlertDetailViewDelegate(this);
		}
	    return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
		// Margin is 10dp on each side; for example, density 2.0 gives a 20px margin, so a 1080px
		// wide screen gives a 1040px image width.
		int margin = ((int)(metrics.density * 10));
		mBlertDetailView.setImageWidth(metrics.widthPixels - (margin*2));
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		mIsHunting = getResources().getString(R.string.sport).equals("hunting");
		if(mBlert != null) {
			// Make sure we have up to date information
			mBlert = FSObjectManager.getInstance().updateBlert(mBlert);
			// if we are logged in retrieve the cred value for this blert
			FSCredHelper.getInstance().registerValueReceiver(mBlert.getId(), mCredValueReceiver);
			if(FSAuthController.getInstance().isAuthenticated()) {
				FSCredHelper.getInstance().getValue(mBlert.getId());
			}
			mBlertDetailView.setBlert(mBlert);
			// The adapter is rebuilt on every start, so the header gets the refreshed blert and
			// the list comes back at mLastIndex.
			refreshTheCommentsList();
		}
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		mLastIndex = getListView().getFirstVisiblePosition();
		// Once the listener is removed, no delete or highlight replies arrive, so their pending
		// ids are dropped as well. mSetCredId is not cleared here.
		FSWebAPIServiceHelper.getInstance().removeListener(this);
		mCommentDeleteFetchId = null;
		mSetHighlighReelId = null;
		FSCredHelper.getInstance().unregisterValueReceiver(mCredValueReceiver);
	}
	
	public FSObject_Blert getBlert()
	{
		return mBlert;
	}

	public void setCommentCount(int count) 
	{
		// Both checks are needed because this can be called before the view exists or when there
		// is no blert.
		if(mBlertDetailView != null && getBlert() != null) {			
			mBlertDetailView.setCommentCount(count);			
		}
	}

	public void commentAdded(FSObject_Comment comment, int count) 
	{
		// Index 0 in the adapter is list row 1, just below the header row.
		if(mAdapter != null) 
			mAdapter.insert(comment, 0);
		setCommentCount(count);
	}
	
	private void refreshTheCommentsList()
	{
		if(mComments == null) {
			mComments = new ArrayList<FSObject_Comment>();
		}
		// Removes comments the object manager has recorded as deleted, so restored state does not
		// show them again.
		mComments = FSObjectManager.getInstance().filterDeletedComments(mComments);
		mAdapter = new CommentArrayAdapter(mComments,mBlertDetailView);
		setListAdapter(mAdapter);
		// Shows the loading state if the base class still has a page fetch in flight.
		setLoading(mIsFetching);
		if(getListView() != null)
			getListView().setSelection(mLastIndex);
	}
	
	public ArrayList<FSObject_Comment> getComments()
	{
		return mComments;
	}

    // Web API Stuff //
	// This method will invoke an async webapi request
	@Override
    protected String fetchPageOfItems()
    {
	    // Returns the request id of the async fetch; the reply arrives later through dataReceived
	    // and is handed to parseResponse.
	    return FSWebAPIServiceHelper.getInstance().getBlertComments(this, mBlert.getId(), mPageNumber, mPageSize, mShouldUseCache,true);
    }
	
	@Override
    protected void parseResponse(FSResponse response)
    {
	    // The cast holds because this is only used for the comments request made in
	    // fetchPageOfItems.
	    FSResponse_CommentArray responseArray = (FSResponse_CommentArray) response;
	    // merge the new comments into the master list
	    ArrayList<FSObject_Comment> response_array = responseArray.getComments();
	    response_array = FSObjectManager.getInstance().filterDeletedComments(response_array);
	    for(int i=0; i<response_array.size(); i++)
	    {
	    	mAdapter.add(response_array.get(i));
	    }
	    
	    // The header count uses the server total, not the number of comments loaded so far.
	    setCommentCount(responseArray.getMetadata().getTotalItems());
    }
	
	@Override
	protected void clearItems()
	{
		if(mAdapter!=null)
	    	mAdapter.clear();
	}
    
    /**
     * Row 0 is the blert header and row n is comment n-1. For example, 3 comments give getCount 4,
     * and rows 1 to 3 map to items 0 to 2.
     */
    public class CommentArrayAdapter extends ArrayAdapter<FSObject_Comment>
    {
    	private FSBlertDetailView mBlertHeader = null;
    	public CommentArrayAdapter(ArrayList<FSObject_Comment> a, FSBlertDetailView view) 
		{
	        super(getActivity(), 0, a);
	        mBlertHeader = view;
        }
    	
    	@Override
    	public int getCount() {
	    	return super.getCount() + 1;
    	}
    	
    	@Override
		public View getView(int position, View convertView, ViewGroup parent)
    	{
    		// our 0th entry will be the blert header view
    		View view;
    		if(position==0)
    		{
    			view = mBlertHeader;
    		}
    		else
    		{
    			position = position-1;
				// The header view can come back as convertView, so only an FSCommentViewCell is
				// reused as a comment row.
				if( convertView == null || !(convertView instanceof FSCommentViewCell) ) {
	    			convertView = getActivity().getLayoutInflater().inflate(R.layout.comment_cell, null);
	    		}
	    		FSCommentViewCell commentView = (FSCommentViewCell) convertView;
	    		if(commentView != null) {
	    			FSObject_Comment comment = getItem(position);
		    		setCommentInCell(commentView,comment); 
		    		commentView.setIsDeleteable(true);
	    		}		    		
				// position is already the comment index, while getCount still counts the header.
				// With 20 comments, getCount is 21, so showing comments 18 or 19 (the last two)
				// asks for the next page.
				if (position > getCount() - 4) {
					getNextPageOfItems();
				}
				view = convertView;
    		}
    		return view;
    	}
    }
    
    private void setCommentInCell(FSCommentViewCell commentView, FSObject_Comment comment) 
	{
		commentView.setComment(comment, getActivity(),this);
	}


	@Override
	public void FSCommentViewCell_userDidSelectComment(FSObject_Comment comment) 
	{
		Intent intent = FSUserProfile2_1Activity.createUserIntent(new Intent(getActivity(),FSUserProfile2_1Activity.class), comment.getUser());
		getActivity().startActivity(intent);
		getActivity().overridePendingTransition(R.anim.anim_enter_from_right,R.anim.anim_leave_to_left);
	}
	
	@Override
	public void FSCommentViewCell_userDidSelectDeleteComment(
			FSObject_Comment comment) {
		// Kept until the delete reply arrives so it can be removed from the object manager and the
		// adapter.
		mDeletedComment = comment;
		mCommentDeleteFetchId = FSWebAPIServiceHelper.getInstance().deleteBlertComment(this, mBlert.getId(), comment.getId(),false);
		Toast toast = Toast.makeText(getActivity(),
				getResources().getString(R.string.deleting_comment),
				Toast.LENGTH_SHORT);
		toast.show();
	}

	@Override
	public void FSCommentViewCell_userDidSelectUsername(String username) {
		if(username != null)
		{
			FSObject_User pUser = null;
			
			// Takes the first comment whose author has this name. If none matches, the blert's
			// author is tried, and failing that the profile opens by username only.
			for(int i=0; pUser==null && i<mComments.size(); ++i)
			{
				FSObject_Comment c = mComments.get(i);
				if(username.equals(c.getUser().getName()))
				{
					pUser = c.getUser();
				}
			}
			
			if(pUser==null  && username.equals(mBlert.getUser().getName()))
			{
				pUser = mBlert.getUser();
			}
			
			if(pUser != null)
			{
				Intent intent = FSUserProfile2_1Activity.createUserIntent(new Intent(getActivity(),FSUserProfile2_1Activity.class), pUser);
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(R.anim.anim_enter_from_right,R.anim.anim_leave_to_left);						
			}
			else
			{
				Intent intent = FSUserProfile2_1Activity.createUserNameIntent(new Intent(getActivity(),FSUserProfile2_1Activity.class), username);
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(R.anim.anim_enter_from_right,R.anim.anim_leave_to_left);				
			}
		}
	}
	
	@Override
	public void fsBlertDetailView_userDidPressGold() {
		FSAuthController.getInstance().promptIfNotGoldMember(getActivity());	
	}
	
	@Override
	public void fsBlertDetailView_userDidPressMap() {
		Intent intent = FSMapActivity.createMapIntent(new Intent(getActivity(), FSMapActivity.class), mBlert.getLatitude(), mBlert.getLongitude(), mBlert.isMyBlert(), false);
		startActivity(intent);
	}

	@Override
	public void dataReceived(String requestId, int statusCode,
			int dataType, FSResponse data) {
		super.dataReceived(requestId, statusCode, dataType, data);
		
		// Only the reply to the pending delete request is handled here.
		if(mCommentDeleteFetchId != null && mCommentDeleteFetchId.equals(requestId))
		{
			if (statusCode == FPSWebAPIIntentService.HTTP_SUCCESS) {
				// the comment was removed from the server so remove it from the
				// object manager
				FSObjectManager.getInstance().deleteComment(
						mDeletedComment.getId());
				// The blert's count goes down locally and is stored in the object manager, so it
				// matches the server without another fetch.
				int count = mBlert.getCommentCount()-1;
				mBlert.setCommentCount(count);
				mBlert.setUpdatedAt(new Date());
				FSObjectManager.getInstance().updateBlert(mBlert);
				setCommentCount(count);
				// update the ui so the list no longer shows the comment
				if (mAdapter != null) {
					mAdapter.remove(mDeletedComment);
				}
			}
			// Cleared on failure as well, so a failed delete leaves the comment in the list.
			mCommentDeleteFetchId = null;
			mDeletedComment = null;
		}
		
		if(mSetHighlighReelId != null && mSetHighlighReelId.equals(requestId))
		{
			// response to a request to set the highlight reel status of a blert
			if(statusCode == FPSWebAPIIntentService.HTTP_SUCCESS)
			{
				FSResponse_Blert response = (FSResponse_Blert)data;
				FSObject_Blert blert = response.getBlert();
				if(blert!=null)
				{
					mBlert = blert;
					FSObjectManager.getInstance().updateBlert(blert);
				}
			}
			// Runs whatever the status, so on failure the header goes back to mBlert's stored
			// flag, undoing the early toggle in userSelectedHighlightReel.
			setHighlightReel(mBlert.getFeatured());
			mSetHighlighReelId = null;
		}
	}

	public void setHighlightReel(boolean featured) {
		if(mBlertDetailView != null)
		{
			mBlertDetailView.setHighlightReel(featured);
		}
	}
	
	/**
	 * A true argument gives the light gray background and false gives orange; the receiver passes
	 * !mHasUserGivenCred, so orange means the user has given cred.
	 */
	public void setGiveCred(boolean give)
	{
		if(mBlertDetailView != null && getBlert() != null) {			
			mBlertDetailView.setCredCount(getBlert().getCredCount());			
		}
		if(getActivity()!=null)
		{
			LinearLayout lv = (LinearLayout)getActivity().findViewById(R.id.view_cred_container);
			if(lv != null)
			{
				if(give)
				{
					lv.setBackgroundResource(R.drawable.round_corners_light_gray);
				}
				else
				{
					lv.setBackgroundResource(R.drawable.round_corners_orange);
				}
			}
		}
	}
	
	private void userSelectedGiveCred() {
		if (mSetCredId == null) // no previous request is being processed
		{
			// The request is only sent when the auth check returns true.
			if (FSAuthController.getInstance().promptIfNotAuthenticated(
					getActivity())) {
				// Asks for the opposite of the current value, so each tap toggles cred.
				mSetCredId = FSCredHelper.getInstance().setValue(
						mBlert.getId(), !mHasUserGivenCred);
				// When giving cred, the success alert and the background change appear before the
				// server replies; the receiver later sets the final state.
				if (!mHasUserGivenCred) {
					FSCredHelper.getInstance().alertUserOfSuccess();
					setGiveCred(mHasUserGivenCred);
				}
			}
		}
	}
	
	public void userSelectedHighlightReel()
	{
		// Asks for the opposite featured state and shows it in the header at once. mBlert stays
		// unchanged until a successful reply replaces it.
		mSetHighlighReelId = FSWebAPIServiceHelper.getInstance().setBlertFeatured(this, mBlert.getId(), mBlert.getFeatured()?false:true, false);
		if(mBlertDetailView != null)
		{
			mBlertDetailView.setHighlightReel(mBlert.getFeatured()?false:true);
		}
	}
	
	@Override
	public void fsBlertDetailView_userDidPressHighlighReel() {
		userSelectedHighlightReel();
	}

	@Override
	public void fsBlertDetailView_userDidPressCred() {
		userSelectedGiveCred();
	}
	
	@Override
	public void fsBlertDetailView_userDidPressLocale(FSObject_Waterbody locale) {
		// userTapped on locale
		// launch the locale detail activity
		Intent intent = FSLocaleProfile3_3Activity.createLocaleIntent(
				new Intent(getActivity(),FSLocaleProfile3_3Activity.class), locale);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.anim_enter_from_right,R.anim.anim_leave_to_left);		
	}

	@Override
	public void fsBlertDetailView_userDidPressSpecie(FSObject_Specie specie) {
		// user tapped on specie
		//open a specie profile
		Intent intent = FSBlertGenericActivity.createSpecieIntent(new Intent(getActivity(),FSBlertGenericActivity.class), specie);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.anim_enter_from_right,R.anim.anim_leave_to_left);
	}

	@Override
	public void fsBlertDetailView_userDidPressUser(FSObject_User user) {
		// user tapped on user
		//open the user profile
		Intent intent = FSUserProfile2_1Activity.createUserIntent(new Intent(getActivity(),FSUserProfile2_1Activity.class), user);
		getActivity().startActivity(intent);
		getActivity().overridePendingTransition(R.anim.anim_enter_from_right,R.anim.anim_leave_to_left);		
	}

	@Override
	public void fsBlertDetailView_userDidPressUsername(String username) {
		// user tapped on user they only have a username 
		Intent intent = FSUserProfile2_1Activity.createUserNameIntent(new Intent(getActivity(),FSUserProfile2_1Activity.class), username);
		getActivity().startActivity(intent);
		getActivity().overridePendingTransition(R.anim.anim_enter_from_right,R.anim.anim_leave_to_left);						
	}
	
	@Override
	public void fsBlertDetailView_userDidPressUrl(String url) {
    	try { 
    		Intent i = new Intent(Intent.ACTION_VIEW);
    		i.setData(Uri.parse(url));
    		getActivity().startActivity(i);
    	} catch(ActivityNotFoundException e) {
    		Toast.makeText(getActivity(), "An error occurred while trying to open "+url, Toast.LENGTH_SHORT).show();
    	}	
	}
	
	/**
	 * Handles replies to both the getValue call in onStart and the setValue call in
	 * userSelectedGiveCred.
	 */
	private BroadcastReceiver mCredValueReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean hasUserGivenCred = FSCredHelper.getInstance().getValue(intent);
			String id = FSCredHelper.getInstance().getFetchId(intent);
			// For a reply to our own set request, the cred count moves by one only if the value
			// actually changed. For example, 5 becomes 6 when cred is given. Any other reply just
			// takes on the value.
			if(id.equals(mSetCredId)) {
				if( mHasUserGivenCred != hasUserGivenCred) {
					// update the object manager so we stay in sync with the server
					int credCount = hasUserGivenCred ? mBlert.getCredCount() + 1 : mBlert.getCredCount() - 1;
					mBlert.setCredCount(credCount);
					mBlert.setUpdatedAt(new Date());
					FSObjectManager.getInstance().updateBlert(mBlert);
				}
				mHasUserGivenCred = hasUserGivenCred;
				mSetCredId = null;
			} else {
				mHasUserGivenCred = hasUserGivenCred;
			}
			// Keeps the count at least 1 when the user has given cred.
			if( mHasUserGivenCred == true && mBlert.getCredCount() == 0) {
				mBlert.setCredCount(1);
				mBlert.setUpdatedAt(new Date());
				FSObjectManager.getInstance().updateBlert(mBlert);
			}
			// Passes the inverted value to match the background colours used by setGiveCred.
			setGiveCred(!mHasUserGivenCred);
		}
	};
}
