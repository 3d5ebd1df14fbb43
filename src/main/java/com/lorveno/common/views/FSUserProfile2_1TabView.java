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

/**
 * Linear layout subclass that represents a single line of tabs in the user profile screen for version 2.1
 *
 *
 */
public class FSUserProfile2_1TabView extends LinearLayout {
	
	public static final int BIO_TAB = 0;
	public static final int STATS_TAB = 1;
	public static final int BLERTS_TAB = 2;
	
	/**
	 * -1 means no tab is selected; a tab requested before inflation finishes is kept here and
	 * applied later.
	 */
	private int mSelectedTab = -1;
	private FSUserProfileTab2_1Delegate mDelegate = null;
	private boolean mInitialized = false;
	private boolean mIsHuntingScout = false;
	
	public FSUserProfile2_1TabView(Context context) {
		super(context);
	}
	
	public FSUserProfile2_1TabView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public FSUserProfile2_1TabView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setDelegate(FSUserProfileTab2_1Delegate delegate) {
		mDelegate = delegate;
	}
	
	/**
	 * After inflation, we need to look up the buttons and set up the action listeners
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		/* Check if we're a hunting scout */
		mIsHuntingScout = getContext() != null && getContext().getResources().getString(R.string.sport).equals("hunting");
		
		if (mIsHuntingScout) {
			// Sets the deer off icon at once, so the blerts tab starts unselected with the correct
			// art.
			ImageView buttonImage = (ImageView)findViewById(getImageResource(BLERTS_TAB));
			buttonImage.setImageResource(getImageOffResource(BLERTS_TAB));
		}
		
		/* Find our buttons */
		Button buttonBio = (Button)findViewById(getButtonResource(BIO_TAB));
		Button buttonStats = (Button)findViewById(getButtonResource(STATS_TAB));
		Button buttonBlerts = (Button)findViewById(getButtonResource(BLERTS_TAB));
		
		/* Attach listeners */
		buttonBio.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				tabPressed(BIO_TAB);
			}
		});
		
		buttonStats.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				tabPressed(STATS_TAB);
			}
		});
		
		buttonBlerts.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				tabPressed(BLERTS_TAB);
			}
		});
		
		/* We are finally done initializing */
		mInitialized = true;
		
		/* Set the already requested tab */
		setTab(mSelectedTab);
	}
	
	/**
	 * Helper function to notify the delegate that one of the tabs was pressed
	 * @param tab
	 */
	private void tabPressed(int tab) {
		if (mDelegate != null) {
			mDelegate.FSUserProfileTab2_1Delegate_userDidPressTab(this, tab);
		}
	}
	
	/**
	 * Helper function to get the resource ID of the text for a given tab index
	 * @param tab
	 * @return
	 */
	private int getTextResource(int tab) {
		// Any index other than the three tab constants maps to -1, which matches no view.
		return tab == BIO_TAB ? R.id.user_profile_tab_bio_text : tab == STATS_TAB ? R.id.user_profile_tab_stats_text : tab == BLERTS_TAB ? R.id.user_profile_tab_blerts_text : -1;
	}
	
	/**
	 * Helper function to get the resource ID of the button for a given tab index
	 * @param tab
	 * @return
	 */
	private int getButtonResource(int tab) {
		return tab == BIO_TAB ? R.id.user_profile_tab_bio_button : tab == STATS_TAB ? R.id.user_profile_tab_stats_button : tab == BLERTS_TAB ? R.id.user_profile_tab_blerts_button : -1;
	}
	
	/**
	 * Helper function to get the resource ID of the icon for a given tab index
	 * @param tab
	 * @return
	 */
	private int getImageResource(int tab) {
		return tab == BIO_TAB ? R.id.user_profile_tab_bio_image : tab == STATS_TAB ? R.id.user_profile_tab_stats_image : tab == BLERTS_TAB ? R.id.user_profile_tab_blerts_image : -1;
	}
	
	/**
	 * Helper function to get the resource ID of the "on" icon for a given tab index
	 * @param tab
	 * @return
	 */
	private int getImageOnResource(int tab) {
		// The blerts icon depends on mIsHuntingScout, so it must be computed after onFinishInflate
		// has set that flag.
		return tab == BIO_TAB ? R.drawable.icon_bio_white : tab == STATS_TAB ? R.drawable.icon_stats_white : tab == BLERTS_TAB ? mIsHuntingScout ? R.drawable.icon_deer_white : R.drawable.icon_fish_small_white : -1;
	}
	
	/**
	 * Helper function to get the resource ID of the "off" icon for a given tab index 
	 * @param tab
	 * @return
	 */
	private int getImageOffResource(int tab) {
		return tab == BIO_TAB ? R.drawable.icon_bio : tab == STATS_TAB ? R.drawable.icon_stats : tab == BLERTS_TAB ? mIsHuntingScout ? R.drawable.icon_deer_black : R.drawable.icon_fish_small : -1;
	}
	
	/**
	 * Sets the currently selected tab
	 * @param tab
	 */
	public void setTab(int tab) {
		// clearTab resets mSelectedTab to -1, so the new value has to be assigned after this call.
		clearTab(mSelectedTab);
		
		// Indexes outside 0 to 2, or calls before inflation ends, change no views but are still
		// stored.
		if (tab >= 0 && tab <= 2 && mInitialized) {
			TextView buttonTitle = (TextView)findViewById(getTextResource(tab));
			Button buttonBackground = (Button)findViewById(getButtonResource(tab));
			ImageView buttonImage = (ImageView)findViewById(getImageResource(tab));
			buttonTitle.setTextColor(Color.WHITE);
			buttonBackground.setBackgroundResource(R.drawable.tab_user_selected);
			buttonImage.setImageResource(getImageOnResource(tab));
		}
		// Stored even while uninitialized so onFinishInflate can apply it later.
		mSelectedTab = tab;
	}
	
	/**
	 * Lowers a given tab.
	 * @param tab
	 */
	public void clearTab(int tab) {
		// Resets the selection to -1 even when given a tab other than the selected one.
		if (tab >= 0 && tab <= 2 && mInitialized) {
			TextView buttonTitle = (TextView)findViewById(getTextResource(tab));
			Button buttonBackground = (Button)findViewById(getButtonResource(tab));
			ImageView buttonImage = (ImageView)findViewById(getImageResource(tab));
			buttonTitle.setTextColor(Color.BLACK);
			buttonBackground.setBackgroundResource(R.drawable.tab_user_unselected);
			buttonImage.setImageResource(getImageOffResource(tab));
		}
		mSelectedTab = -1;
	}
	
	/**
	*
	* Class that describes the delegate interface for this view
	*
	*/
	public interface FSUserProfileTab2_1Delegate {
		public void FSUserProfileTab2_1Delegate_userDidPressTab(FSUserProfile2_1TabView tab, int tabId);
	}
	
}
