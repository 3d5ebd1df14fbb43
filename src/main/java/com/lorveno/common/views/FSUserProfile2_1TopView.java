/*
 * Fills the top part of a user profile screen from a user object and a sport-details object, and
 * passes taps on its buttons to a delegate. setUser writes the name, avatar, star rating, badges,
 * account banner and the follow, message and resume buttons, then hands the sport details to
 * setUserCounters, which fills the four counters and wires their buttons. The avatar comes from
 * the picture helper's cache when it is there; otherwise a request is started and its id is kept
 * so that imageReceived can match the later callback. Follow state lives in a field, so
 * setFollowing can be called before or after setUser. Whether the app's sport string resource
 * equals "hunting" switches icons, badges and which controls show. Every child view is looked up
 * by id in the already inflated layout, so the layout must be in place before any setter is
 * called.
 */
package com.lorveno.common.views;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.web.FSPictureAPIHelper;

public class FSUserProfile2_1TopView extends RelativeLayout implements FSPictureAPIHelper.PictureServiceHelperCallback  {
	/**
	 * Last user passed to setUser; its id is compared with the signed-in user's id to decide which
	 * buttons show.
	 */
	private FSObject_User mUser = null;
    /**
     * Written only when setUserCounters gets non-null details, so passing null keeps the previous
     * value.
     */
    private FSObject_SportDetails  mUserSportDetails = null;
	/**
	 * Id returned by the picture helper for the pending avatar request; imageReceived compares
	 * against it so callbacks for other pictures are ignored. It is not changed when the avatar is
	 * found in the cache.
	 */
	private String mUserPhotoId = null;
	/**
	 * Kept across calls so setUser can reapply the follow label through setFollowing after it
	 * binds a new user.
	 */
	private boolean mIsFollowing = false;
	
	/**
	 * Callbacks the host implements; each one passes this view, so one delegate can serve several
	 * profile views.
	 */
	public interface FSUserProfile2_1TopViewDelegate {
		public void FSUserProfile2_1TopView_UserDidPressFollowButton(FSUserProfile2_1TopView userProfileView);
		public void FSUserProfile2_1TopView_UserDidPressSendPmButton(FSUserProfile2_1TopView userProfileView);
		public void FSUserProfile2_1TopView_UserDidPressResumeButton(FSUserProfile2_1TopView userProfileView);

        public void FSUserProfile2_1TopView_UserDidPressBlertButton(FSUserProfile2_1TopView userProfileView);
        public void FSUserProfile2_1TopView_UserDidPressSharedBlertButton(FSUserProfile2_1TopView userProfileView);
        public void FSUserProfile2_1TopView_UserDidPressBlertsWithIntelButton(FSUserProfile2_1TopView userProfileView);
        public void FSUserProfile2_1TopView_UserDidPressFollowersButton(FSUserProfile2_1TopView userProfileView);
        public void FSUserProfile2_1TopView_UserDidPressLocationTipsButton(FSUserProfile2_1TopView userProfileView);
	}
	
	/**
	 * May stay null; every press handler checks it, so taps made before setDelegate are dropped.
	 */
	private FSUserProfile2_1TopViewDelegate mDelegate = null;
	
	public FSUserProfile2_1TopView(Context context) {
		super(context);
	}

	public FSUserProfile2_1TopView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FSUserProfile2_1TopView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setDelegate(FSUserProfile2_1TopViewDelegate delegate) {
		mDelegate = delegate;
	}

	/**
	 * Call to set the user's counters
	 */
	public void setUserCounters(FSObject_SportDetails userSportDetails) {
        RelativeLayout buttonContainer = (RelativeLayout)findViewById(R.id.user_profile_blerts_buttons);
        // Null details hide the whole counter row with INVISIBLE, so it keeps its space in the
        // layout, and no fields or listeners are touched.
        if(userSportDetails==null){
            buttonContainer.setVisibility(RelativeLayout.INVISIBLE);

        } else {
            buttonContainer.setVisibility(RelativeLayout.VISIBLE);

            mUserSportDetails=userSportDetails;
            boolean isHunting = false;
            // The sport is read from a string resource, so the same code serves both app builds;
            // any value other than "hunting", for example "fishing", takes the fish icon path.
            if (getResources() != null && getResources().getString(R.string.sport).equals("hunting")) {
                isHunting = true;
            }

            TextView blertsText = (TextView)findViewById(R.id.user_profile_blerts_text);
            blertsText.setText(String.valueOf(mUserSportDetails.getBlertsCount()));
            ImageView blertsImage = (ImageView)findViewById(R.id.user_profile_blerts_button_image);
            if (isHunting) {
                blertsImage.setImageResource(R.drawable.icon_deer_black);
            } else {
                blertsImage.setImageResource(R.drawable.icon_fish);
            }

            TextView blertsWithSharedLocationText = (TextView)findViewById(R.id.user_profile_blerts_shared_location_text);
            blertsWithSharedLocationText.setText(String.valueOf(mUserSportDetails.getBlertsWithSharedLocationCount()));
            // Only the hunting path hides this container and nothing here makes it visible again,
            // so in that build it stays hidden for the view's lifetime.
            if (isHunting) {

                RelativeLayout blertsWithSharedLocationContainer = (RelativeLayout)findViewById(R.id.user_profile_blerts_shared_location_container);
                blertsWithSharedLocationContainer.setVisibility(RelativeLayout.INVISIBLE);
            }

            TextView followersText = (TextView)findViewById(R.id.user_profile_followers_text);
            followersText.setText(String.valueOf(mUserSportDetails.getFollowersCount()));

            TextView locationTipsText = (TextView)findViewById(R.id.user_profile_tips_text);
            locationTipsText.setText(String.valueOf(mUserSportDetails.getLocationTipsCount()));

            // setOnClickListener replaces any earlier listener, so calling this method again does
            // not stack duplicate handlers.
            ImageButton blertsButton = (ImageButton)findViewById(R.id.user_profile_blerts_button);
            blertsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    userPressedBlertsButton();
                }
            });

            ImageButton sharedBlertsButton = (ImageButton)findViewById(R.id.user_profile_blerts_shared_location_button);
            sharedBlertsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    userPressedSharedBlertsButton();
                }
            });

            ImageButton followersButton = (ImageButton)findViewById(R.id.user_profile_followers_button);
            followersButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    userPressedFollowersButton();
                }
            });

            ImageButton locationTipButton = (ImageButton)findViewById(R.id.user_profile_tips_button);
            locationTipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    userPressedLocationTipsButton();
                }
            });
            
        }
	}
	
	/**
	 * Call to set the user to display
	 */
	public void setUser(FSObject_User user,FSObject_SportDetails userSportDetails) {
		// A null user leaves the whole view as it was, counters included.
		if (user == null)
			return;

		boolean isHunting = false;
		if (getResources() != null && getResources().getString(R.string.sport).equals("hunting")) {
			isHunting = true;
		}
		
		mUser = user;
		
		TextView userName = (TextView)findViewById(R.id.user_profile_name);
		// Everything below, the counters included, runs only when the name view exists in the
		// inflated layout.
		if (userName != null) {
			userName.setText(mUser.getName());
		
			// get the user's photo
			android.graphics.Bitmap userPhoto = FSPictureAPIHelper.getInstance().getImageFromCache(mUser.getAvatar().getUrl());
			if (userPhoto != null) {
				ImageView image = (ImageView)findViewById(R.id.user_profile_image);
				image.setImageBitmap(userPhoto);
			}
			else {
				mUserPhotoId = FSPictureAPIHelper.getInstance().getImage(getContext(), this, mUser.getAvatar().getUrl(), true, true);
			}
	
			// set the star rating
			for (int i = 1; i <= 5; i++) {
				ImageView starImage;
				if (i == 1) starImage = (ImageView)findViewById(R.id.user_profile_star_1);
				else if (i == 2) starImage = (ImageView)findViewById(R.id.user_profile_star_2);
				else if (i == 3) starImage = (ImageView)findViewById(R.id.user_profile_star_3);
				else if (i == 4) starImage = (ImageView)findViewById(R.id.user_profile_star_4);
				else starImage = (ImageView)findViewById(R.id.user_profile_star_5);
				
				if (i <= mUser.getReputationStars())
					starImage.setImageResource(R.drawable.icon_star_orange);
				else
					starImage.setImageResource(R.drawable.icon_star_grey);
			}
			
			// set the pro badge
			ImageView proImage = (ImageView)findViewById(R.id.user_profile_badge_pro);
			// INVISIBLE rather than GONE keeps the badge's space, so nearby views do not shift
			// between users.
			if (mUser.isPro())
				proImage.setVisibility(View.VISIBLE);
			else
				proImage.setVisibility(View.INVISIBLE);
			// Only the hunting build swaps the drawable; otherwise the image set in the layout
			// stays.
			if (isHunting)
				proImage.setImageDrawable(getResources().getDrawable(R.drawable.badge_hunting_pro));

			// set the gold badge
			ImageView goldImage = (ImageView)findViewById(R.id.user_profile_badge_gold);
			if (mUser.isGold())
				goldImage.setVisibility(View.VISIBLE);
			else
				goldImage.setVisibility(View.INVISIBLE);
			if (isHunting)
				goldImage.setImageDrawable(getResources().getDrawable(R.drawable.badge_hunting_gold));

			// set the staff admin badge
			TextView bannerText = (TextView)findViewById(R.id.user_profile_account_type);
			// Staff is checked first, so a user who is both staff and admin shows the staff label.
			if (mUser.isStaff()) {
				bannerText.setVisibility(View.VISIBLE);
				bannerText.setText(getResources().getString(R.string.staff));
			}
			else if (mUser.isAdmin()) {
				bannerText.setVisibility(View.VISIBLE);
				bannerText.setText(getResources().getString(R.string.admin));
			}
			else {
				bannerText.setVisibility(View.INVISIBLE);
			}
			
			// set the follow button. note that it will be invisible if this is the current user
			Button followButton = (Button)findViewById(R.id.user_profile_follow_button);
			followButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					userPressedFollowButton();
				}
			});
			// On the signed-in user's own profile the follow button is hidden; otherwise the
			// stored follow state is written back into its label.
			if (FSAuthController.getInstance().getUserId() == mUser.getId())
				followButton.setVisibility(View.INVISIBLE);
			else {
				followButton.setVisibility(View.VISIBLE);
				setFollowing(mIsFollowing);
			}
			
			// set the send PM button. Note it will be invisible if this is the current user or isn't a Gold user
			Button sendPmButton = (Button)findViewById(R.id.user_profile_send_pm);
			sendPmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					userPressedSendPmButton();
				}
			});
			// The message button shows only for another user who is gold; an own profile or a
			// non-gold user hides it.
			if (FSAuthController.getInstance().getUserId() == mUser.getId() || !mUser.isGold())
				sendPmButton.setVisibility(View.INVISIBLE);
			else
				sendPmButton.setVisibility(View.VISIBLE);

			// set the resume button
			Button resumeButton = (Button)findViewById(R.id.user_profile_resume_button);
			resumeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					userPressedResumeButton();
				}
			});
			// Resume rules: hunting always hides it; a non-gold user sees it only on their own
			// profile; a gold user shows it only with a non-empty resume URL, so a gold user with
			// "" gets it hidden.
			if (isHunting) {
				resumeButton.setVisibility(View.INVISIBLE);
			}
			else if (!mUser.isGold()) {
				if (mUser.getId() == FSAuthController.getInstance().getUserId()) {
					resumeButton.setText("Resume");
					resumeButton.setVisibility(View.VISIBLE);
				}
				else
					resumeButton.setVisibility(View.INVISIBLE);
			}
			else {
				if (mUser.getResumeUrl() != null && mUser.getResumeUrl().length() != 0) {
					resumeButton.setText("Resume");
					resumeButton.setVisibility(View.VISIBLE);
				}
				else
					resumeButton.setVisibility(View.INVISIBLE);
			}

            // Counters are filled last, after all the user fields, through the same method that
            // callers can also use on its own.
            setUserCounters(userSportDetails);
		}
	}

	/**
	 * Each press handler below only forwards to the delegate, passing this view.
	 */
	private void userPressedFollowButton() {
		if (mDelegate != null)
			mDelegate.FSUserProfile2_1TopView_UserDidPressFollowButton(this);
	}

	private void userPressedResumeButton() {
		if (mDelegate != null)
			mDelegate.FSUserProfile2_1TopView_UserDidPressResumeButton(this);
	}

	private void userPressedSendPmButton() {
		if (mDelegate != null)
			mDelegate.FSUserProfile2_1TopView_UserDidPressSendPmButton(this);
	}

    private void userPressedBlertsButton() {
        if (mDelegate != null)
            mDelegate.FSUserProfile2_1TopView_UserDidPressBlertButton(this);
    }

    private void userPressedSharedBlertsButton() {
        if (mDelegate != null)
            mDelegate.FSUserProfile2_1TopView_UserDidPressSharedBlertButton(this);
    }

    private void userPressedBlertsWithIntelButton() {
        if (mDelegate != null)
            mDelegate.FSUserProfile2_1TopView_UserDidPressBlertsWithIntelButton(this);
    }

    private void userPressedFollowersButton() {
        if (mDelegate != null)
            mDelegate.FSUserProfile2_1TopView_UserDidPressFollowersButton(this);
    }

    private void userPressedLocationTipsButton() {
        if (mDelegate != null)
            mDelegate.FSUserProfile2_1TopView_UserDidPressLocationTipsButton(this);
    }

	/**
	 * Call to set whether or not the user is followed by the current user
	 */
	public void setFollowing(boolean following) {
		// The flag is stored before the lookup, so the state survives even when the button or
		// resources are not available yet.
		mIsFollowing = following;
		
		Button followButton = (Button)findViewById(R.id.user_profile_follow_button);
		// A "+ " prefix means not followed yet and "- " means followed, both placed in front of
		// the same follow string resource.
		if (followButton != null && getResources() != null) {
			if (!mIsFollowing)
				followButton.setText(String.format("+ %s", getResources().getString(R.string.follow)));
			else
				followButton.setText(String.format("- %s", getResources().getString(R.string.follow)));
		}
	}
	
	/**
	 * Photo has been received
	 * @see com.lorveno.common.web.FSPictureAPIHelper.PictureServiceHelperCallback#imageReceived(java.lang.String, int, android.graphics.Bitmap)
	 */
	@Override
	public void imageReceived(final String pictureId, int resultCode, final Bitmap bmp) {
		// Only the result of the latest avatar request updates the image; results for other
		// picture ids are dropped.
		if (mUserPhotoId.equals(pictureId)) {
			ImageView image = (ImageView)findViewById(R.id.user_profile_image);
			if (image != null) {
				image.setImageBitmap(bmp);
			}
		}
	}
}
