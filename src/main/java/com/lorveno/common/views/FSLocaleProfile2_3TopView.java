/*
 * Fills a profile header for one waterbody locale and its sport statistics, and reports taps on
 * its buttons to a delegate. setLocale writes the name, state and follow button, then hands the
 * statistics to setLocaleCounters, which can also be called alone to refresh the counts. Every
 * child is found by id on each call, so the layout holding those ids must already be inside this
 * view. The follow flag lives in mIsFollowing, so a setFollowing call made before setLocale still
 * applies once the button is shown. Each click listener forwards to a private method that calls
 * the delegate only when one is set.
 */
package com.lorveno.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorveno.common.R;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.objects.FSObject_SportDetails;
import com.lorveno.common.objects.FSObject_Waterbody;

public class FSLocaleProfile2_3TopView extends RelativeLayout
{
	// ----------------------------------------------------------------------------
	//
	// Public Properties
	//
	// ----------------------------------------------------------------------------
	
	public interface FSLocaleProfile2_3TopViewDelegate
	{
		/**
		 * Every callback passes this view, so one delegate can tell several headers apart; the
		 * callbacks run from click listeners on the UI thread.
		 */
		public void FSLocaleProfile2_3TopView_UserDidPressFollowButton(FSLocaleProfile2_3TopView vw);
		
		public void FSLocaleProfile2_3TopView_UserDidPressBlertButton(FSLocaleProfile2_3TopView vw);
		
		public void FSLocaleProfile2_3TopView_UserDidPressSharedBlertButton(FSLocaleProfile2_3TopView vw);
		
		public void FSLocaleProfile2_3TopView_UserDidPressFollowersButton(FSLocaleProfile2_3TopView vw);
		
		public void FSLocaleProfile2_3TopView_UserDidPressLeaveTipButton(FSLocaleProfile2_3TopView vw);
	
		public void FSLocaleProfile2_3TopView_UserDidPressBlertsWithIntelButton(FSLocaleProfile2_3TopView vw);
		
		public void FSLocaleProfile2_3TopView_UserDidPressTipsButton(FSLocaleProfile2_3TopView vw);
		
		public void FSLocaleProfile2_3TopView_UserDidPressMapButton(FSLocaleProfile2_3TopView vw);
	}
	
	public void setLocale(FSObject_Waterbody locale, FSObject_SportDetails localeSportDetails)
	{
		// A null locale leaves the header, the stored locale and the counters untouched, because
		// the counter refresh below is skipped too.
		if (locale != null)
		{
			mLocale = locale;
			
			// Set Name
			TextView localeName = (TextView)this.findViewById(R.id.locale_profile_name);
			localeName.setText(mLocale.getName());
			
			// Set State
			TextView localeState = (TextView)this.findViewById(R.id.locale_profile_state);
			localeState.setText(mLocale.getState());
			
			// Set Follow button
			Button followButton = (Button)this.findViewById(R.id.locale_profile_follow_button);
			// setOnClickListener replaces any earlier listener, so calling setLocale again does
			// not stack duplicate callbacks.
			followButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					userPressedFollowButton();
				}
			});
			
			// The button is hidden with INVISIBLE, not GONE, so it keeps its space and the views
			// around it do not shift.
			if (FSAuthController.getInstance().getUserId() == mLocale.getId())
			{
				followButton.setVisibility(View.INVISIBLE);
			}
			else
			{
				followButton.setVisibility(View.VISIBLE);
				// Re-applies the stored flag so the label matches a follow state set before the
				// button was shown.
				setFollowing(mIsFollowing);
			}
			
			// Set leave tip button
			Button leaveTipButton = (Button)this.findViewById(R.id.locale_profile_leave_tip_button);
			leaveTipButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					userPressedLeaveTipButton();
				}
			});
		
			// Set counters
			setLocaleCounters(localeSportDetails);
		}
	}
	
	public void setLocaleCounters(FSObject_SportDetails localeSportDetails)
	{
		RelativeLayout buttonContainer = (RelativeLayout)this.findViewById(R.id.locale_profile_blerts_buttons);
			
		// Null details hide the whole button group, while mLocaleSportDetails keeps the last
		// non-null details it was given.
		if (localeSportDetails == null)
		{
			buttonContainer.setVisibility(View.INVISIBLE);
		}
		else
		{
			buttonContainer.setVisibility(View.VISIBLE);
			mLocaleSportDetails = localeSportDetails;
			
			// The sport comes from a string resource, so it is fixed per build rather than per
			// locale; only the exact value "hunting" takes the hunting branch, and any other value
			// falls to the fish icon.
			String sport = this.getResources().getString(R.string.sport);
			boolean isHunting = sport.equals("hunting");
			
			// --------------------
			// Locale Counters
			// --------------------
			
			// Set Blerts
			TextView blerts = (TextView)this.findViewById(R.id.locale_profile_blerts_text);
			ImageView blertsImage = (ImageView)this.findViewById(R.id.locale_profile_blerts_button_image);
			
			blerts.setText(String.valueOf(mLocaleSportDetails.getBlertsCount()));
			
			if (isHunting)
			{
				blertsImage.setImageResource(R.drawable.icon_deer_black);
			}
			else
			{
				blertsImage.setImageResource(R.drawable.icon_fish);
			}
			
			// Set Blerts with shared location
			TextView blertsWithSharedLocation = (TextView)this.findViewById(R.id.locale_profile_blerts_shared_location_text);
			blertsWithSharedLocation.setText(String.valueOf(mLocaleSportDetails.getBlertsWithSharedLocationCount()));
			
			// Hunting builds hide the shared-location counter together with its button; for other
			// sports this method leaves that container as it already is.
			if (isHunting)
			{
				RelativeLayout blertsWithSharedLocationContainer = (RelativeLayout)this.findViewById(R.id.locale_profile_blerts_shared_location_container);
				blertsWithSharedLocationContainer.setVisibility(View.INVISIBLE);
			}

			// Set Tips
			TextView tips = (TextView)this.findViewById(R.id.locale_profile_tips_text);
			tips.setText(String.valueOf(mLocaleSportDetails.getLocationTipsCount()));
			
			// Followers
			TextView followersText = (TextView)this.findViewById(R.id.locale_profile_followers_text);
			followersText.setText(String.valueOf(mLocaleSportDetails.getFollowersCount()));
			
		// --------------------
		// Set button events
		// --------------------
			
			// Map tap
			RelativeLayout mapButton = (RelativeLayout)this.findViewById(R.id.locale_profile_image);
			mapButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					userPressedMapButton();
				}
			});
			
			// Blerts Button
			ImageButton blertsButton = (ImageButton)this.findViewById(R.id.locale_profile_blerts_button);
			blertsButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					userPressedBlertsButton();
				}
			});
			
			// Shared Blerts Button
			ImageButton sharedBlertsButton = (ImageButton)this.findViewById(R.id.locale_profile_blerts_shared_location_button);
			sharedBlertsButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					userPressedSharedBlertsButton();
				}
			});
			
			// Followers Button
			ImageButton followersButton = (ImageButton)this.findViewById(R.id.locale_profile_followers_button);
			followersButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					userPressedFollowersButton();
				}
			});
			
			// Tips Button
			ImageButton tipsButton = (ImageButton)this.findViewById(R.id.locale_profile_tips_button);
			// The tips button reports through the tips callback, not the blerts-with-intel one.
			tipsButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					userPressedBlertsWithTips();
				}
			});
		}
	}
	
	public void setDelegate(FSLocaleProfile2_3TopViewDelegate delegate)
	{
		mDelegate = delegate;
	}
	
	// --------------
	// Follow Button
	// --------------
	
	public void setFollowing(boolean following)
	{
		// The flag is stored before the button lookup, so it is kept even when the button or the
		// resources are not available yet.
		mIsFollowing = following;
		Button followButton = (Button)this.findViewById(R.id.locale_profile_follow_button);
		
		if (followButton != null && this.getResources() != null)
		{
			// Only the sign prefix changes: if the follow string resolves to "Follow", not
			// following shows "+ Follow" and following shows "- Follow".
			if (!mIsFollowing)
			{
				followButton.setText(String.format("+ %s", this.getResources().getString(R.string.follow)));
			}
			else
			{
				followButton.setText(String.format("- %s", this.getResources().getString(R.string.follow)));
			}
		}
	}
	
	// ----------------------------------------------------------------------------
	//
	// Private Properties
	//
	// ----------------------------------------------------------------------------
	
	private FSObject_Waterbody						mLocale = null;
	/**
	 * Holds the last non-null details given to setLocaleCounters, just as mLocale keeps the last
	 * non-null locale.
	 */
	private FSObject_SportDetails					mLocaleSportDetails = null;
	private boolean									mIsFollowing = false;
	/**
	 * With no delegate set, every button tap is silently dropped.
	 */
	private FSLocaleProfile2_3TopViewDelegate		mDelegate = null;
	
	private void userPressedLeaveTipButton()
	{
		if (mDelegate != null)
		{
			mDelegate.FSLocaleProfile2_3TopView_UserDidPressLeaveTipButton(this);
		}
	}
	
	private void userPressedMapButton()
	{
		if (mDelegate != null)
		{
			mDelegate.FSLocaleProfile2_3TopView_UserDidPressMapButton(this);
		}
		
	}
	private void userPressedFollowButton()
	{
		if (mDelegate != null)
		{
			mDelegate.FSLocaleProfile2_3TopView_UserDidPressFollowButton(this);
		}
	}
	
	private void userPressedBlertsButton()
	{
		if (mDelegate != null)
		{
			mDelegate.FSLocaleProfile2_3TopView_UserDidPressBlertButton(this);
		}
	}
	
	private void userPressedSharedBlertsButton()
	{
		if (mDelegate != null)
		{
			mDelegate.FSLocaleProfile2_3TopView_UserDidPressSharedBlertButton(this);
		}
	}
	
	private void userPressedBlertsWithIntelButton()
	{
		if (mDelegate != null)
		{
			mDelegate.FSLocaleProfile2_3TopView_UserDidPressBlertsWithIntelButton(this);
		}
	}
	
	private void userPressedBlertsWithTips()
	{
		if (mDelegate != null)
		{
			mDelegate.FSLocaleProfile2_3TopView_UserDidPressTipsButton(this);
		}
	}
	
	private void userPressedFollowersButton()
	{
		if (mDelegate != null)
		{
			mDelegate.FSLocaleProfile2_3TopView_UserDidPressFollowersButton(this);
		}
	}
	
	// ----------------------------------------------------------------------------
	//
	// Initializers
	//
	// ----------------------------------------------------------------------------
	
	public FSLocaleProfile2_3TopView(Context context) 
	{
		// None of the constructors add children, so the ids looked up by setLocale and
		// setLocaleCounters must come from the layout this view sits in; an id that is absent
		// makes the following setText or setOnClickListener call throw.
		super(context);

	}

	public FSLocaleProfile2_3TopView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public FSLocaleProfile2_3TopView(Context context, AttributeSet attrs,
			int defStyle) 
	{
		super(context, attrs, defStyle);
	}


}
