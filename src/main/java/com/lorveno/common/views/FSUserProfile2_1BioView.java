/*
 * Shows the bio section of a profile: member-since date, full name, region, bio text, a link, and
 * buttons for the highlight reel and for editing the bio. onFinishInflate wires the reel image
 * button and the tap-to-add button to the highlight-reel delegate call, and the edit button to the
 * edit-bio call; each is skipped when no delegate is set. setUser fills the fields and reshapes
 * the layout around whichever of name and region are present. The two setters at the end toggle
 * the reel button and the tap-to-add container independently of setUser.
 */
package com.lorveno.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorveno.common.R;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.utilities.FSUtil;

public class FSUserProfile2_1BioView extends LinearLayout {

	public interface FSUserProfile2_1BioViewDelegate {
		public void FSUserProfile2_1BioView_userDidClickHighlightReel();
		public void FSUserProfile2_1BioView_userDidClickEditBio();	
	}
	
	private FSObject_User mUser = null;
	FSUserProfile2_1BioViewDelegate mDelegate;
	
	
	public FSUserProfile2_1BioView(Context context) {
		super(context);
	}

	public FSUserProfile2_1BioView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FSUserProfile2_1BioView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setDelegate(FSUserProfile2_1BioViewDelegate delegate) {
		mDelegate = delegate;
	}
	
	@Override
	public void onFinishInflate() {
		ImageButton button = (ImageButton) findViewById(R.id.user_profile_bio_reel_button);
		button.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		    	userDidPressAddToReel();
		    }	
		});
		
		Button addButton = (Button) findViewById(R.id.user_profile_bio_tap_to_add_button);
		addButton.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		    	userDidPressAddToReel();
		    }	
		});
		
		Button editButton = (Button) findViewById(R.id.user_profile_bio_edit_bio_button);
		editButton.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		    	userDidPressEditBio();
		    }	
		});
	}
	
	private void userDidPressAddToReel() {
		if (mDelegate != null) {
			mDelegate.FSUserProfile2_1BioView_userDidClickHighlightReel();
		}
	}
	
	private void userDidPressEditBio() {
		if (mDelegate != null) {
			mDelegate.FSUserProfile2_1BioView_userDidClickEditBio();
		}
	}
	
	public void setUser(final FSObject_User user) {
		// Skips null and the very object already shown. A different object for the same user still
		// rebinds, because the check compares references.
		if ((user != null) && (mUser != user)) {
			mUser = user;
			
			boolean showTapAllBackground = false;
			if (getResources() != null) {
				// The reel placeholder images are swapped for the tap variants only when the sport
				// string resource equals "hunting".
				if (getResources().getString(R.string.sport).equals("hunting")) {
					showTapAllBackground = true;
				}
			}
			
			boolean hasFullName = false;
			if ((mUser.getFullname() != null) && (mUser.getFullname().length() > 0))
				hasFullName = true;
			boolean hasRegionName = false;
			if ((mUser.getRegion() != null) && (mUser.getRegion().getName().length() > 0))
				hasRegionName = true;
			// Starts true and is cleared by any present full name, non-empty bio, or link that is
			// actually shown. The edit button appears only when none of those exist.
			boolean editBio = true;
			boolean isMe = FSAuthController.getInstance().isMe(mUser.getId()); 

			// tap for hunting
			if (showTapAllBackground) {
				ImageView tap1 = (ImageView) findViewById(R.id.user_profile_bio_tap_to_add_to_reel_1);
				ImageView tap2 = (ImageView) findViewById(R.id.user_profile_bio_tap_to_add_to_reel_2);
				ImageView tap3 = (ImageView) findViewById(R.id.user_profile_bio_tap_to_add_to_reel_3);
				
				tap1.setImageResource(R.drawable.hs_reel_photo_with_tap);
				tap2.setImageResource(R.drawable.hs_reel_photo);
				tap3.setImageResource(R.drawable.hs_reel_photo);				
			}
			
			
			// member since text
			TextView memberSinceTextView = (TextView) findViewById(R.id.user_profile_bio_member_since_text);
			// With no member-since date the text view is left as it was, not cleared.
			if (mUser.getMemberSince() != null) {
				if ((getContext() != null) && (getContext().getResources() != null)){
					memberSinceTextView.setText(getContext().getResources().getString(R.string.member_since) + " " + FSUtil.stringSinceFromDate(mUser.getMemberSince()));
				}
			}

			// fullname
			TextView fullnameTextView = (TextView) findViewById(R.id.user_profile_bio_name_text);
			if (hasFullName) {
				fullnameTextView.setText(mUser.getFullname());
				editBio = false;
			} else {
				fullnameTextView.setText("");
			}
			
			// location
			TextView locationTextView = (TextView) findViewById(R.id.user_profile_bio_location_text);
			if (hasRegionName) {
				locationTextView.setText(mUser.getRegion().getName());
			} else {
				locationTextView.setText("");
			}

			RelativeLayout fullnameRegionContainer = (RelativeLayout) findViewById(R.id.user_profile_bio_name_region_container);
			
			// remove container if it's empty
			// move member since into the container if there is no full name
			if (!hasFullName && !hasRegionName) {
				fullnameRegionContainer.setVisibility(View.GONE);
			} else {
				if (!hasFullName) {
					// A view may have only one parent, and addView throws IllegalStateException
					// for a view that still has one. So the text is detached from its current
					// parent first.
					if (memberSinceTextView.getParent() != null) {
						// remove the view from the bio view.
						ViewGroup group = (ViewGroup) memberSinceTextView.getParent();
						group.removeView(memberSinceTextView);
					}
					fullnameRegionContainer.addView(memberSinceTextView);
				}
			}

			// details
			TextView detailsTextView = (TextView) findViewById(R.id.user_profile_bio_details_text);
			if ((mUser.getBio() != null) && (mUser.getBio().length() > 0)) {
				detailsTextView.setText(mUser.getBio());
				detailsTextView.setVisibility(View.VISIBLE);
				editBio = false;
			} else {
				detailsTextView.setVisibility(View.GONE);
			}
			
			// link
			TextView linkTextView = (TextView) findViewById(R.id.user_profile_bio_link_text);
			// The link shows only for gold users. A non-gold user's link stays hidden and does not
			// clear editBio.
			if ((mUser.getBioLink() != null) && (mUser.getBioLink().length() > 0) && mUser.isGold()) {
				linkTextView.setText(mUser.getBioLink());
				linkTextView.setVisibility(View.VISIBLE);
				editBio = false;
			} else {
				linkTextView.setVisibility(View.GONE);
			}
			

			// edit bio
			Button editBioButton = (Button) findViewById(R.id.user_profile_bio_edit_bio_button);
			// Example: on one's own profile with no name, empty bio and no shown link, the edit
			// button is visible. On another user's profile it is always gone.
			if (editBio && isMe) {
				editBioButton.setVisibility(View.VISIBLE);
			
			} else {
				editBioButton.setVisibility(View.GONE);
			}
						
		}
	}
	
	
	/**
	 * Toggles only the reel button's visibility; GONE also frees its layout space. setUser never
	 * changes it.
	 */
	public void setHiglightReelButtonVisible(boolean isVisible) {
		ImageButton button = (ImageButton) findViewById(R.id.user_profile_bio_reel_button);
		if (isVisible) {
			button.setVisibility(View.VISIBLE);
		} else {
			button.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows or hides the tap-to-add container, independent of setUser and of the hunting image
	 * swap.
	 */
	public void setAddToHiglightReelVisible(boolean isVisible) {
		RelativeLayout container = (RelativeLayout) findViewById(R.id.user_profile_bio_tap_to_add_container);
		if (isVisible) {
			container.setVisibility(View.VISIBLE);
		} else {
			container.setVisibility(View.GONE);
		}
	}
}
