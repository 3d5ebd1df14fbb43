/*
 * Runs a three-tab header whose buttons, labels and icons come from the inflated layout; the view
 * ids name the tabs bio, stats and tips. onFinishInflate wires each button to report its tab index
 * to the delegate, marks the view ready and applies any tab chosen before that. Pressing a tab
 * does not select it: the delegate is told, and the look changes only when setTab is called.
 * setTab and clearTab restyle the text colour, button background and icon. The tips icons depend
 * on a sport string resource: deer icons when it is hunting, fish icons otherwise.
 */
package com.lorveno.common.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorveno.common.R;

public class FSLocaleProfile2_3TabView extends LinearLayout {
	
	/**
	 * These indexes double as the range check in setTab and clearTab, which accept 0 to 2.
	 */
	public static final int BLERTS_TAB = 0;
	public static final int STATS_TAB  = 1;
	public static final int TIPS_TAB   = 2;
	
	/**
	 * -1 means no tab is selected. It can also hold a tab set before inflation until
	 * onFinishInflate applies it.
	 */
	private int 	 mSelectedTab = -1;
	
	private FSLocaleProfileTab2_3Delegate mDelegate = null;
	
	/**
	 * Stays false until the child views exist; until then setTab only records the index.
	 */
	private boolean mInitialized = false;
	/**
	 * Read once in onFinishInflate, before any icon is chosen.
	 */
	private boolean mIsHuntingScout = false;
	
	public FSLocaleProfile2_3TabView(Context context) {
		super(context);
	}
	
	public FSLocaleProfile2_3TabView(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public FSLocaleProfile2_3TabView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}
	
	// Handle Delegate
	public void setDelegate(FSLocaleProfileTab2_3Delegate delegate) {
		mDelegate = delegate;
	}
	
	@Override 
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		mIsHuntingScout = getContext().getResources().getString(R.string.sport).equals("hunting");
		
		if(mIsHuntingScout){
			ImageView imgView = (ImageView)findViewById(getImageResource(TIPS_TAB));
			// Resets the tips icon to its hunting off-state in place of whatever the layout
			// declared.
			imgView.setImageResource(getImageOffResource(TIPS_TAB));	
		}
		
		Button buttonBio = (Button)findViewById(getButtonResource(BLERTS_TAB));
		Button buttonStats = (Button)findViewById(getButtonResource(STATS_TAB));
		Button buttonBlerts = (Button)findViewById(getButtonResource(TIPS_TAB));
		buttonBio.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tabPressed(BLERTS_TAB);
			}
		});
		buttonStats.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tabPressed(STATS_TAB);
			}
		});
		buttonBlerts.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tabPressed(TIPS_TAB);
			}
		});
		// Must be set before setTab, or the stored tab would be recorded without being styled.
		mInitialized = true;
		setTab(mSelectedTab);
	}
	
	private void tabPressed(int selectedTab) {
		// Only notifies the delegate; the delegate decides whether to call setTab.
		if (mDelegate != null)
			mDelegate.FSLocaleProfileTab2_3Delegate_userDidPressTab(this, selectedTab);
	}
	
	/**
	 * Maps a tab index to its label id, giving -1 for any index outside 0 to 2.
	 */
	private int getTextResource(int tab) {
		return (tab == BLERTS_TAB ? 
				R.id.locale_profile_tab_bio_text :
					tab == STATS_TAB ?
							R.id.locale_profile_tab_stats_text :
							tab == TIPS_TAB ?
									R.id.locale_profile_tab_tips_text :
										-1
				);
	}
	
	private int getButtonResource(int tab) {
		return (tab == BLERTS_TAB ? 
				R.id.locale_profile_tab_bio_button :
					tab == STATS_TAB ?
							R.id.locale_profile_tab_stats_button :
							tab == TIPS_TAB ?
									R.id.locale_profile_tab_tips_button :
										-1
				);
	}
	
	private int getImageResource(int tab) {
		// The bio tab has no image id, so this returns -1. findViewById with View.NO_ID (-1)
		// yields null, which the callers' null checks skip.
		int resourceInt = -1;
		
		if (tab != BLERTS_TAB) {
			if (tab == STATS_TAB) {
				resourceInt = R.id.locale_profile_tab_stats_image;
			} else if (tab == TIPS_TAB) {
				resourceInt = R.id.locale_profile_tab_tips_image;
			}
		}
		
		return resourceInt;
	}
	
	private int getImageOnResource(int tab) {
		// White icons for the selected state; the tips icon depends on the sport.
		return (tab == BLERTS_TAB ? 
				R.drawable.icon_bio_white :
					tab == STATS_TAB ?
							R.drawable.icon_stats_white :
							tab == TIPS_TAB ?
									mIsHuntingScout ?
										R.drawable.icon_deer_white :
										R.drawable.icon_fish_small_white :
										-1
				);		
	}
	
	private int getImageOffResource(int tab) {
		// Dark icons for the unselected state, with the same sport choice for tips.
		return (tab == BLERTS_TAB ? 
				R.drawable.icon_bio :
					tab == STATS_TAB ?
							R.drawable.icon_stats :
							tab == TIPS_TAB ?
									mIsHuntingScout ?
										R.drawable.icon_deer_black :
										R.drawable.icon_fish_small :
										-1
				);
	}
	
	/**
	 * clearTab resets mSelectedTab to -1, so the last line is what records the new tab. An
	 * out-of-range index, or a call before inflation, only stores the value. For example,
	 * setTab(1) then setTab(2) restyles tab 1 black and unselected, tab 2 white and selected, and
	 * leaves mSelectedTab = 2.
	 */
	public void setTab(int selectedTab) {
		// Clear the last selected tab
		clearTab(mSelectedTab);
		
		if (selectedTab >= BLERTS_TAB && selectedTab <= TIPS_TAB && mInitialized) {
			TextView textView = (TextView)findViewById(getTextResource(selectedTab));
			Button buttonView = (Button)findViewById(getButtonResource(selectedTab));
			
			ImageView imgView = (ImageView)findViewById(getImageResource(selectedTab));
			
			textView.setTextColor(Color.WHITE);
			
			buttonView.setBackgroundResource(R.drawable.tab_user_selected);
			
			if(imgView != null){
				imgView.setImageResource(getImageOnResource(selectedTab));
			}	
		}
		
		mSelectedTab = selectedTab;
	}
	
	/**
	 * Always sets the stored selection to -1, even when it is given a tab other than the selected
	 * one.
	 */
	public void clearTab(int selectedTab) {
		if (selectedTab >= BLERTS_TAB && selectedTab <= TIPS_TAB && mInitialized) {
			TextView textView = (TextView)findViewById(getTextResource(selectedTab));
			Button buttonView = (Button)findViewById(getButtonResource(selectedTab));
			
			ImageView imgView = (ImageView)findViewById(getImageResource(selectedTab));
			
			textView.setTextColor(Color.BLACK);
			
			buttonView.setBackgroundResource(R.drawable.tab_user_unselected);
			
			if(imgView != null){
				imgView.setImageResource(getImageOffResource(selectedTab));
			}
			
		}
		
		mSelectedTab = -1;
	}
	

	/**
	 * Receives the index of the pressed tab: 0, 1 or 2.
	 */
	public interface FSLocaleProfileTab2_3Delegate {
		public void FSLocaleProfileTab2_3Delegate_userDidPressTab(FSLocaleProfile2_3TabView tabbedView, int selectedTab);
	}
	
}
