/*
 * Shows one private-message conversation and lets the user post into it. The screen can be opened
 * with a conversation object, a conversation id or a user id. When only an id is known, onStart
 * asks the web API helper for the conversation, and mConversationFetchCallback hands the result to
 * setFragment, which installs the message list fragment and sets the title. postMessage sends the
 * text field's content and disables input until mConversationPostMessageCallback answers; on
 * success that callback appends the new message to the list fragment. Ids, the conversation and
 * the unsent text survive recreation through the saved instance state.
 */
package com.lorveno.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorveno.common.R;
import com.lorveno.common.fragments.FSPrivateMessageListFragment;
import com.lorveno.common.objects.FSObject_Conversation;
import com.lorveno.common.objects.FSObject_PrivateMessage;
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.objects.FSResponse;
import com.lorveno.common.objects.FSResponse_Conversation;
import com.lorveno.common.objects.FSResponse_PrivateMessage;
import com.lorveno.common.web.FPSWebAPIIntentService;
import com.lorveno.common.web.FSWebAPIServiceHelper;
import com.lorveno.common.web.FSWebAPIServiceHelper.WebServiceHelperCallback;

public class FSPrivateMessageActivity extends FSBaseHomeFragmentActivity {

	/**
	 * The same keys are used for the launching intent and for onSaveInstanceState, so onCreate
	 * reads both sources the same way.
	 */
	private static final String USER_ID_PARAM = "userId";
	private static final String CONVERSATION_PARAM = "conversation";
	private static final String CONVERSATION_ID_PARAM = "conversationId";
		
	/**
	 * Zero means unknown, because getInt returns 0 when the key is absent; fetchConversation only
	 * calls the API for ids above zero.
	 */
	private int mUserId;
	private FSObject_Conversation mConversation;
	private int mConversationId;
	
	/**
	 * Unsent text, captured only in onSaveInstanceState and written back into the field by
	 * onStart.
	 */
	private String mMessageText;
	
	private FSPrivateMessageListFragment mCurrentFragment;
	
	/**
	 * Each builder adds a single extra to the caller's intent and returns that same intent, so the
	 * calls can be chained before startActivity.
	 */
	public static Intent createUserIntent(Intent i, FSObject_User user) {
		i.putExtra(USER_ID_PARAM, user.getId());
		return i;
	}
	
	public static Intent createUserIdIntent(Intent i, int userId) {
		i.putExtra(USER_ID_PARAM, userId);
		return i;
	}

	public static Intent createConversationIntent(Intent i, FSObject_Conversation conversation) {
		i.putExtra(CONVERSATION_PARAM, conversation);
		return i;
	}
	
	public static Intent createConversationIdIntent(Intent i, int conversationId) {
		i.putExtra(CONVERSATION_ID_PARAM, conversationId);
		return i;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_private_message);
		
		// Keep the keyboard hidden when the screen opens
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// On recreation the list fragment already lives in the fragment manager. Finding it by the
		// "fragment" tag that setFragment uses keeps onStart from adding a second one.
		if (savedInstanceState != null) {
			mUserId = savedInstanceState.getInt(USER_ID_PARAM);
			mConversation = savedInstanceState.getParcelable(CONVERSATION_PARAM);
			mConversationId = savedInstanceState.getInt(CONVERSATION_ID_PARAM);
			mMessageText = savedInstanceState.getString("message");
			mCurrentFragment = (FSPrivateMessageListFragment)getSupportFragmentManager().findFragmentByTag("fragment");
			
		} else {
			mMessageText = "";
			
			// Read values from parameters
			Intent intent = getIntent();
			// Any extra not supplied reads as 0 or null, so whichever way of opening the screen
			// was used decides what is shown.
			if (intent.getExtras() != null) {
				mUserId = intent.getExtras().getInt(USER_ID_PARAM);
				mConversation = (FSObject_Conversation)intent.getExtras().getParcelable(CONVERSATION_PARAM);
				mConversationId = intent.getExtras().getInt(CONVERSATION_ID_PARAM);
			}
		}
		
		if (getActionBar() != null) {
			if (mConversation != null) {
				String title = "";
				// Participant names are joined with commas; for example, users Ann and Bo give the
				// title "Ann, Bo".
				for (int i=0; i<mConversation.getUsers().size(); i++) {
					if (i > 0) {
						title = title + ", ";
					}
					title = title + mConversation.getUsers().get(i).getName();
				}
				getActionBar().setTitle(title);
			} else {
				getActionBar().setTitle(getResources().getString(R.string.messages));
			}
		}

		EditText addComment = (EditText)findViewById(R.id.activity_private_message_edit_message);
		// Keeps the counter in sync with the field, including when onStart sets the restored text.
		addComment.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				TextView charCount = (TextView)findViewById(R.id.activity_private_message_count);
				EditText addComment = (EditText)findViewById(R.id.activity_private_message_edit_message);
				String text = (addComment != null && addComment.getText() != null) ? addComment.getText().toString() : "";
				// The counter shows the length over 200 on two lines; for example, 12 characters
				// render as "12 /" above "200".
				charCount.setText(String.format("%d /\n200", text.length()));								
			}
			
			@Override
			public void afterTextChanged(Editable s) {}
	
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
		});

		TextView charCount = (TextView)findViewById(R.id.activity_private_message_count);
		String text = (addComment != null && addComment.getText() != null) ? addComment.getText().toString() : "";
		// Fills the counter once so it shows a value before the first edit.
		charCount.setText(String.format("%d /\n200", text.length()));								

		Button btnPost = (Button)findViewById(R.id.activity_private_message_btn_post);
		btnPost.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				postMessage();
			}
		});

	}	

	private void setFragment() {
		// Runs once a conversation is known, so the progress bar shown during a fetch is hidden
		// first.
		setLoading(false);
		
		// Set fragment inside transaction
		Bundle arguments = new Bundle();
		if (mConversation != null) {
			arguments.putParcelable("conversation", mConversation);
		}
		FSPrivateMessageListFragment fragment = new FSPrivateMessageListFragment(); 
		fragment.setArguments(arguments);
		mCurrentFragment = fragment;
		FragmentManager fm = getSupportFragmentManager(); 
		FragmentTransaction ft = fm.beginTransaction();
		// The "fragment" tag is what onCreate looks up after recreation.
		ft.replace(R.id.activity_private_message_frag_container, mCurrentFragment, "fragment");
		ft.commit();

		// Set title
		if (getActionBar() != null) {
			if (mConversation != null) {
				String title = "";
				for (int i=0; i<mConversation.getUsers().size(); i++) {
					if (i > 0) {
						title = title + ", ";
					}
					title = title + mConversation.getUsers().get(i).getName();
				}				
				getActionBar().setTitle(title);
			} else {
				getActionBar().setTitle(getResources().getString(R.string.messages));
			}
		}
		
	}
	
	
	// Web API service helper implementation
	//

	private WebServiceHelperCallback mConversationFetchCallback = new WebServiceHelperCallback() {

		@Override
		public void dataReceived(String requestId, int resultCode, int responseType, FSResponse response) {
						
			// Only a successful call that carries a conversation changes state; other results
			// leave the screen as it is.
			if (resultCode == FPSWebAPIIntentService.HTTP_SUCCESS) {
				
				FSResponse_Conversation conversationResponse = (FSResponse_Conversation)response;
				FSObject_Conversation conversation = conversationResponse.getConversation();
				
				if (conversation != null) {
					
					mConversation = conversation;
					setFragment();
					
				} 

			} 

		}

	};
	
	/**
	 * A conversation id takes precedence over a user id. A user id goes to the lookup call as a
	 * one-element string array; for example, 42 becomes {"42"}.
	 */
	private void fetchConversation() {
		// Do an API call to fetch this conversation
		if (mConversationId > 0) {
			FSWebAPIServiceHelper.getInstance().getConversation(mConversationFetchCallback, mConversationId, false, true);
			setLoading(true);
		} else if (mUserId > 0) {
			FSWebAPIServiceHelper.getInstance().getConversationLookup(mConversationFetchCallback, new String[]{""+mUserId}, false, true);
			setLoading(true);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Clears any leftover progress; fetchConversation turns it back on if it makes a request.
		setLoading(false);
		
		if (mConversation != null) {
		
			// Fill data from saved state
			if (mCurrentFragment == null) {
				setFragment();
			}
	
		} else if (mUserId > 0 || mConversationId > 0) {

			fetchConversation();

		}
		
		EditText addComment = (EditText)findViewById(R.id.activity_private_message_edit_message);
		// Restores the unsent text; on a first start mMessageText is the empty string set in
		// onCreate.
		addComment.setText(mMessageText);
		
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Save message in screen
		EditText addComment = (EditText)findViewById(R.id.activity_private_message_edit_message);
		// Reads the field now because mMessageText is not updated while the user types.
		mMessageText = (addComment != null && addComment.getText() != null) ? addComment.getText().toString() : "";
		savedInstanceState.putString("message", mMessageText);

		savedInstanceState.putInt(USER_ID_PARAM, mUserId);
		savedInstanceState.putParcelable(CONVERSATION_PARAM, mConversation);
		savedInstanceState.putInt(CONVERSATION_ID_PARAM, mConversationId);
	}

	
	// Action handlers
	//

	private WebServiceHelperCallback mConversationPostMessageCallback = new WebServiceHelperCallback() {
		
		@Override
		public void dataReceived(String id, int resultCode, int responseType, FSResponse response) {
			
			// Input is re-enabled at the end whatever the result, so another post can be made
			// after this one completes.
			if (resultCode == FPSWebAPIIntentService.HTTP_SUCCESS) {
				FSResponse_PrivateMessage pmResponse = (FSResponse_PrivateMessage)response;	
				FSObject_PrivateMessage pm = pmResponse.getPrivateMessage();
				if (pm != null) {
					CharSequence text = getResources().getString(R.string.message_sent);
					int duration = Toast.LENGTH_SHORT;
					Toast toast = Toast.makeText(getActivity(), text, duration);
					toast.show();
					// The list fragment exists only once setFragment has run
					// or a fragment was restored.
					if (mCurrentFragment != null) {
						mCurrentFragment.privateMessageAdded(pm);
					}
					
					EditText addComment = (EditText)findViewById(R.id.activity_private_message_edit_message);
					// The field is cleared only after a message was confirmed, so the typed text
					// stays for any other outcome.
					addComment.setText("");
				}
			}
			
			setEnableMessage(true);
		}
		
	};

	/**
	 * Sends to the id of the loaded conversation, falling back to mConversationId when none has
	 * been loaded yet.
	 */
	private void postMessage() {
		EditText addComment = (EditText)findViewById(R.id.activity_private_message_edit_message);
		addComment.clearFocus();
		String str = (addComment != null && addComment.getText() != null) ? addComment.getText().toString() : "";
		FSWebAPIServiceHelper.getInstance().createConversationMessage(
				mConversationPostMessageCallback, 
				(mConversation != null) ? mConversation.getId() : mConversationId, str, true);
		// Disabling the field and the button until the callback runs keeps a second post from
		// starting while one is pending.
		setEnableMessage(false);
	}

	private void setEnableMessage(boolean enable) {
		EditText addComment = (EditText)findViewById(R.id.activity_private_message_edit_message);
		Button btnPost = (Button)findViewById(R.id.activity_private_message_btn_post);
		addComment.setEnabled(enable);
		btnPost.setEnabled(enable);
	}
	
	
	// Loading handlers
	//
	
	private void setLoading(boolean loading) {
		// A missing progress bar is tolerated, so callers need not check for it.
		ProgressBar progress = (ProgressBar)findViewById(R.id.activity_private_message_progress_bar);
		
		// Set the visibility of the progress bar
		if (progress != null) {
			
			if (loading) {
				progress.setVisibility(View.VISIBLE);
			} else {
				progress.setVisibility(View.GONE);
			}
			
		}
		
	}
	
}
