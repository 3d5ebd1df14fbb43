/*
 * Shows one of two lists in a single container, either the activity list or the conversation list,
 * and two tab buttons switch between them. A boolean selection flag drives both screens: updateUI
 * swaps the matching fragment into the container under its tag, and setTab restyles the buttons to
 * match, so every switch calls both in that order. The starting tab comes from the intent extra
 * set by createIntent, or after recreation from the saved flag and the fragments found by tag.
 * Switching to messages needs the auth controller's gold-member check to return true.
 */
package com.lorveno.common.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import com.lorveno.common.R;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.fragments.FSActivityListFragment;
import com.lorveno.common.fragments.FSConversationListFragment;

public class FSActivityAndPrivateMessageActivity extends FSBaseHomeFragmentActivity {
	/**
	 * These tags let onCreate find the attached fragment again after recreation, and updateUI
	 * registers each fragment under its tag.
	 */
	private static String ACTIVITY_FRAGMENT_TAG = "activity_fragment";
	private static String CONVERSATION_FRAGMENT_TAG = "conversation_fragment";
	
	
	
	protected boolean mHasActivitiesSelected;
	protected FSActivityListFragment mActivityFragment;
	protected FSConversationListFragment mConversationFragment;
	protected Fragment mCurrentFragment;
	
	/**
	 * Puts the extra that onCreate reads: true opens on the conversation list, while false or no
	 * extra at all opens on the activity list.
	 */
	public static Intent createIntent(Intent i, boolean shouldShowPrivateMessages) {
		i.putExtra("shouldShowPrivateMessages", shouldShowPrivateMessages);
		return i;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activities);
		
		// On recreation the fragment manager has already restored the attached fragment, so only
		// the references are recovered here and no transaction is made. If both tags resolve, the
		// activity fragment is taken.
		if (savedInstanceState != null) {
			mHasActivitiesSelected = savedInstanceState.getBoolean("hasActivitiesSelected");
			
			mActivityFragment = (FSActivityListFragment) getSupportFragmentManager().findFragmentByTag(ACTIVITY_FRAGMENT_TAG);
			mConversationFragment = (FSConversationListFragment) getSupportFragmentManager().findFragmentByTag(CONVERSATION_FRAGMENT_TAG);
			
			if (mActivityFragment != null) {
				mCurrentFragment = mActivityFragment;
			}
			else if (mConversationFragment != null) {
				mCurrentFragment = mConversationFragment;
			}
		}
		else {
			Bundle args = getIntent().getExtras();
			
			// Example: extras holding shouldShowPrivateMessages=true give false, so updateUI shows
			// conversations; no extras at all give true.
			mHasActivitiesSelected = args == null || args.getBoolean("shouldShowPrivateMessages") == false;
			updateUI();
		}
		
		setTab();
		
		Button activityButton = (Button) findViewById(R.id.btn_activity);
		activityButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicking the tab that is already selected does nothing, so the container is not
				// replaced with the same fragment.
				if (mHasActivitiesSelected == false) {
					mHasActivitiesSelected = true;
					updateUI();
					setTab();
				}
			}
		});
		
		Button messagesButton = (Button) findViewById(R.id.btn_messages);
		messagesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mHasActivitiesSelected) {
					checkForPrivateMessages();
				}
			}
		});
	}
	
	private void checkForPrivateMessages() {
		// The switch happens only when this call returns true; otherwise the flag, the fragment
		// and the tabs stay on activities.
		if (FSAuthController.getInstance().promptIfNotGoldMember(this)) {
			mHasActivitiesSelected = false;
			updateUI();
			setTab();
		}
	}
	
	private void setTab() {
		Button activityButton = (Button) findViewById(R.id.btn_activity);
		Button messagesButton = (Button) findViewById(R.id.btn_messages);
		
		
		if (mHasActivitiesSelected) {
			activityButton.setBackgroundResource(R.drawable.tab_feed_active);
			activityButton.setTextColor(Color.WHITE);
			
			messagesButton.setBackgroundResource(R.drawable.tab_feed_inactive);
			messagesButton.setTextColor(Color.GRAY);
		}
		else {
			activityButton.setBackgroundResource(R.drawable.tab_feed_inactive);
			activityButton.setTextColor(Color.GRAY);
				
			messagesButton.setBackgroundResource(R.drawable.tab_feed_active);
			messagesButton.setTextColor(Color.WHITE);
		}
	}
	
	/**
	 * Reuses a cached fragment when one exists and creates it on first use; the replace removes
	 * whichever fragment was in the container.
	 */
	private void updateUI() {
		String tag;
		
		if (mHasActivitiesSelected) {
			if (mActivityFragment == null) {
				mActivityFragment = new FSActivityListFragment();
			}
			mCurrentFragment = mActivityFragment;
			tag = ACTIVITY_FRAGMENT_TAG;
		}
		else {
			if (mConversationFragment == null) {
				mConversationFragment = new FSConversationListFragment();
			}
			mCurrentFragment = mConversationFragment;
			tag = CONVERSATION_FRAGMENT_TAG;
		}
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.activities_activity_frag_container, mCurrentFragment, tag);
		ft.commit();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean("hasActivitiesSelected", mHasActivitiesSelected);
	}
}
