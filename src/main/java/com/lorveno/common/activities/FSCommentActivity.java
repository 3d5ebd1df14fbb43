/*
 * Shows a blert's comments in a list fragment, lets the user write and send a comment, and offers
 * @-mention suggestions while typing. The comment view reports edits and sends through its
 * delegate methods, and each edit goes through showMatchingUsers, which adds, fills or removes a
 * user list fragment in a second container. Sending disables the comment view and calls the web
 * helper, whose reply arrives in dataReceived. On success with a comment, dataReceived bumps the
 * blert's comment count, refreshes the list and clears the input; it re-enables the view after
 * every reply. Picking a suggested user hands that name back to the comment view.
 */
package com.lorveno.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lorveno.common.R;
import com.lorveno.common.fragments.FSCommentListFragment;
import com.lorveno.common.fragments.FSPagingInterface;
import com.lorveno.common.fragments.FSUserListFragment;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.objects.FSObject_Comment;
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_Comment;
import com.lorveno.common.objects.FSResponse_Error;
import com.lorveno.common.views.FSPostCommentView;
import com.lorveno.common.web.FPSWebAPIIntentService;
import com.lorveno.common.web.FSObjectManager;
import com.lorveno.common.web.FSWebAPIServiceHelper;

import java.util.ArrayList;
import java.util.Date;

public class FSCommentActivity extends FSBaseHomeFragmentActivity implements FSPagingInterface.FSRefreshDelegate, FSWebAPIServiceHelper.WebServiceHelperCallback, FSUserListFragment.FSUserListFragmentInterface, FSPostCommentView.FSPostCommentViewDelegate
{
	/**
	 * Tags used to find both fragments again after recreation.
	 */
	private final static String COMMENT_FRAGMENT = "fragmentTag";
	private final static String USER_FRAGMENT = "userTag";
	
	protected FSObject_Blert mBlert;
	protected ArrayList<FSObject_Comment> mComments;
	protected FSCommentListFragment mCurrentFragment;
	protected FSUserListFragment mUserListFragment;
	protected RelativeLayout mUserShortcutContainer;
	protected FSPostCommentView mPostCommentView;
	/**
	 * The latest text from the comment view, sent as the comment body by postComment.
	 */
	protected String mCommentText;
	
	/**
	 * Stores the blert and its comment list under the keys onCreate reads, and returns the same
	 * intent.
	 */
	public static Intent createCommentIntent(Intent i, FSObject_Blert blert, ArrayList<FSObject_Comment> comments)
	{
		i.putExtra("blert", blert);
		i.putExtra("comments", comments);
		return i;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_comment);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        mCommentText = "";
        
        // container for the @-mention user shortcuts, hidden until needed
        mUserShortcutContainer = (RelativeLayout) findViewById(R.id.activity_comment_user_select_container);
        mUserShortcutContainer.setVisibility(View.INVISIBLE);
        
        mPostCommentView = (FSPostCommentView) findViewById(R.id.comment_post_view);
        mPostCommentView.setDelegate(this);
        
        // After recreation both fragments are found by tag. mUserListFragment stays null if no
        // suggestions were showing, because showMatchingUsers removes that fragment whenever it
        // hides the list.
        if(savedInstanceState!=null){
        	mBlert = (FSObject_Blert)savedInstanceState.getParcelable("blert");
        	mComments = savedInstanceState.getParcelableArrayList("comments");
        	mCommentText = savedInstanceState.getString("comment");

        	// find fragment
        	mCurrentFragment = (FSCommentListFragment) getSupportFragmentManager().findFragmentByTag(COMMENT_FRAGMENT);

            // find user list fragment
            mUserListFragment = (FSUserListFragment) getSupportFragmentManager().findFragmentByTag(USER_FRAGMENT);

        }else{
	        Intent intent = getIntent();
			// Without extras no list fragment is created and mCurrentFragment stays null. With
			// extras, the activity registers itself as the new fragment's refresh delegate.
			if(intent.getExtras() != null)
			{
				mBlert = (FSObject_Blert)intent.getExtras().getParcelable("blert");
				mComments = intent.getExtras().getParcelableArrayList("comments");
				
				Bundle arguments = new Bundle();
				arguments.putParcelable("blert", mBlert);
				arguments.putParcelableArrayList("comments", mComments);
				
				FSCommentListFragment f = new FSCommentListFragment();
				f.setArguments(arguments);
				f.setRefreshDelegate(this);
				mCurrentFragment = f;
				
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.activity_comment_container, mCurrentFragment, COMMENT_FRAGMENT);
		        ft.commit();

			}
        }
	       
    }
    
    private void showMatchingUsers(String comment) {
    	
    	int indexLastAt = comment.lastIndexOf("@");
    	int indexLastSpace = comment.lastIndexOf(" ");
    	
    	if (indexLastAt > indexLastSpace && (indexLastAt < comment.length()) && (indexLastAt >= 0)) {
    		
    		// create the fragment if necessary
    		if (mUserListFragment == null && mCurrentFragment != null) {
    			mUserListFragment = new FSUserListFragment();
    			FragmentManager fm = getSupportFragmentManager();
    	        FragmentTransaction ft = fm.beginTransaction();
    	        ft.replace(R.id.activity_comment_user_select_container, mUserListFragment, USER_FRAGMENT);
    	        ft.commit();
    		}
    		
    		// pass in the users
    		String nameSubStr = comment.substring(indexLastAt + 1);
    		ArrayList<FSObject_User> users = new ArrayList<FSObject_User>();
    		
    		// if the people who blerted match the name substring
    		if (mBlert.getUser().getName().toLowerCase().contains(nameSubStr.toLowerCase())) {
    			users.add(mBlert.getUser());
    		}
    		
    		// if people who commented have users that match the name substring
    		for (int i = 0; i < mCurrentFragment.getComments().size(); i++) {
    			FSObject_User user = mCurrentFragment.getComments().get(i).getUser();
    			// contains uses FSObject_User equality to skip users already listed, such as the
    			// author or a commenter who posted more than once.
    			if (!users.contains(user) && (user.getName().toLowerCase().contains(nameSubStr.toLowerCase()))) {
    				users.add(user);
    			}
    		}
    		
    		mUserListFragment.setUsers(users);
    		mUserShortcutContainer.setVisibility(View.VISIBLE);    		
    		
    	} else {
    		// remove the fragment
    		if (mUserListFragment != null) {
    			// The fragment is removed and the field cleared, so the next '@' creates a fresh
    			// fragment.
    			FragmentManager fm = getSupportFragmentManager();
    	        FragmentTransaction ft = fm.beginTransaction();
    	        ft.remove(mUserListFragment);
    	        ft.commit();
    	        
    	        // destroy it
    	        mUserListFragment = null;
    		}
    		
    		// make the container invisible
    		mUserShortcutContainer.setVisibility(View.INVISIBLE);
    	}
    		
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
    }
       
    @Override
   	public void onSaveInstanceState(Bundle savedInstanceState) {
       	super.onSaveInstanceState(savedInstanceState);
       	
       	// Both fragments come back through their tags, so only the blert and the comment list are
       	// stored here.
       	savedInstanceState.putParcelable("blert", mBlert);
       	savedInstanceState.putParcelableArrayList("comments", mComments);
    }
	
	private void postComment()
	{
		// Disabled until dataReceived gets the reply, so the same comment is not posted twice.
		setEnableComment(false);
		FSWebAPIServiceHelper.getInstance().createBlertComment(this, mBlert.getId(), mCommentText, false);
	}
	
	private void setEnableComment(boolean isEnabled)
	{
		mPostCommentView.setEnabled(isEnabled);
	}
	
	@Override
	public void FSPostCommentView_userChangedText(String text)
	{
		// The text is kept so postComment sends the latest version, and each edit is checked for
		// an @-mention.
		mCommentText = text;
		showMatchingUsers(text);
	}
	
	@Override
	public void FSPostCommentView_userPressedSend(String text)
	{
		mCommentText = text;
		postComment();
	}

	@Override
	public void FSPaging_requestedRefresh(Fragment caller)
	{
		// A refresh request from the list fragment is forwarded back to that same fragment, if one
		// exists.
		if (mCurrentFragment != null){
			mCurrentFragment.refreshPressed();
		}
	}

	@Override
	public void dataReceived(String key, int statusCode, int type,
			FSResponse result) {
		
		// The cast assumes every reply here is for a comment; createBlertComment is the only
		// request this activity makes.
		FSResponse_Comment commentResult = (FSResponse_Comment) result;
		
		// Non-200 responses show nothing here; commenting is enabled again either way.
		if(statusCode == FPSWebAPIIntentService.HTTP_SUCCESS)
		{
			// A success status can still carry no comment. That case shows the error text instead,
			// using "title: description" when both parts are present.
			FSObject_Comment comment = commentResult.getComment();
			if (comment != null)
			{
				CharSequence text = getResources().getString(R.string.comment_posted);
				int duration = Toast.LENGTH_SHORT;

				Toast toast = Toast.makeText(this, text, duration);
				toast.show();
			
				// The count and update time change on the local blert, which is then handed to
				// FSObjectManager before the list refreshes and the input is cleared.
				mBlert.setCommentCount(mBlert.getCommentCount() + 1);
				mBlert.setUpdatedAt(new Date());
				FSObjectManager.getInstance().updateBlert(mBlert);
				
				mCurrentFragment.refreshPressed();
				mPostCommentView.setCommentBody("");
				
			} else {
				CharSequence text = getResources().getString(R.string.comment_post_error);
				FSResponse_Error error = result.getError();
				if (error != null && error.getTitle() != null && error.getDescription() != null) {
					text = error.getTitle() + ": " + error.getDescription();
				}
				int duration = Toast.LENGTH_LONG;

				Toast toast = Toast.makeText(this, text, duration);
				toast.show();
			}
		}
		setEnableComment(true);
		
	}

	@Override
	public void FSUserListFragment_userDidSelectUser(FSObject_User user) {
		// Only the name is passed; how it enters the comment text is up to the comment view.
		mPostCommentView.userSelectedUsername(user.getName());
	}
	
}
