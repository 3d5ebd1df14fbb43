/*
 * Shows one user as a stats row with the user's name, region name and avatar thumbnail. setUser
 * fills the text fields, then takes the avatar from the picture helper's cache or requests it. It
 * stores the request id in mPhotoId so that imageReceived draws only the matching bitmap and
 * ignores replies for users this cell showed earlier.
 */
package com.lorveno.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorveno.common.R;
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.web.FSPictureAPIHelper;
import com.lorveno.common.web.FSPictureAPIHelper.PictureServiceHelperCallback;

/**
 * Relative layout subclass that represents a single row for a user in the stats section of user profile 2.1
 *
 *
 */
public class FSUserProfile2_1StatsUserViewCell extends RelativeLayout implements PictureServiceHelperCallback {

	private FSObject_User mUser = null;
	private String mPhotoId = null;

	public FSUserProfile2_1StatsUserViewCell(Context context) {
		super(context);
	}
	
	public FSUserProfile2_1StatsUserViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public FSUserProfile2_1StatsUserViewCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setUser(FSObject_User user) {
		// A null user leaves the cell and its stored user unchanged.
		if (user != null) {
			mUser = user;
			TextView userName = (TextView) findViewById(R.id.stat_user_name);
			userName.setText(mUser.getName());
			TextView regionName = (TextView) findViewById(R.id.stat_user_region_name);
			// A missing region, or a region without a name, shows an empty string, so the previous
			// user's region is not left on screen.
			if (mUser.getRegion() != null && mUser.getRegion().getName() != null) {
				regionName.setText(mUser.getRegion().getName());
			} else {
				regionName.setText("");
			}
			// The cell drops its listener for any earlier request, so a late avatar for a previous
			// user cannot land in this row.
			FSPictureAPIHelper.getInstance().removeListener(this, mPhotoId);
			ImageView userImage = (ImageView) findViewById(R.id.stat_user_image);
			Bitmap userPhoto = FSPictureAPIHelper.getInstance().getImageFromCache(getUser().getAvatar().getThumb());
			if (userPhoto != null) {
				userImage.setImageBitmap(userPhoto);
			} else {
				mPhotoId = FSPictureAPIHelper.getInstance().getImage(getContext(), this, getUser().getAvatar().getThumb(), true, true);
				// Clears the old avatar while the requested one loads.
				userImage.setImageBitmap(null);
			}
		}
	}
	
	public FSObject_User getUser() {
		return mUser;
	}
	
	public Button getButton() {
		return (Button)this.findViewById(R.id.stat_user_button);
	}
	
	@Override
	public void imageReceived(String photoId, int resultCode, Bitmap bmp) {
		// equals is called on the incoming id, so a stored id of null just fails to match.
		if (photoId.equals(mPhotoId)) {
			ImageView image = (ImageView) findViewById(R.id.stat_user_image);
			if (image != null) {
				image.setImageBitmap(bmp);
			}
		}
	}
}
