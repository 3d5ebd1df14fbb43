/*
 * List cell that shows a user's name and avatar thumbnail. setUser rebinds only when the user id
 * changes: it detaches the cell from its previous picture request, clears the image, then takes
 * the thumbnail from the cache or requests it. imageReceived applies a bitmap only if its id
 * matches the stored request id.
 */
package com.lorveno.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorveno.common.R;
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.web.FSPictureAPIHelper;

public class FSUserViewCell extends RelativeLayout implements FSPictureAPIHelper.PictureServiceHelperCallback {

	FSObject_User mUser = null;
	String mUserPhotoId = null;
	
	public FSUserViewCell(Context context) {
		super(context);
	}

	public FSUserViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FSUserViewCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setUser (FSObject_User user, final Context context) {
		if (user == null)
			return;
		// A recycled cell given the same user id keeps its current image and pending request
		// instead of loading again.
		if (mUser == null || mUser.getId() != user.getId()) {
			mUser = user;
			// Detaching the old request and clearing the bitmap stop a late image or the previous
			// user's avatar from showing on this cell.
			FSPictureAPIHelper.getInstance().removeListener(this, mUserPhotoId);
			
			((ImageView)findViewById(R.id.user_image_user)).setImageBitmap(null);
			TextView userName = (TextView)findViewById(R.id.user_txt_username);
			userName.setText(getUser().getName());

			Bitmap userPhoto = FSPictureAPIHelper.getInstance().getImageFromCache(getUser().getAvatar().getThumb());
			if(userPhoto != null) {
				ImageView image = (ImageView)findViewById(R.id.user_image_user);
				image.setImageBitmap(userPhoto);
			}
			else {
				mUserPhotoId = FSPictureAPIHelper.getInstance().getImage(context, this, getUser().getAvatar().getThumb(), true, true);
			}
		}
	}
	
	public void removeArrow() {
		ImageView arrow = (ImageView)findViewById(R.id.user_sub_img_user_arrow);
		this.removeView(arrow);
	}
	
	public FSObject_User getUser() {
		return mUser;
	}
	
	/**
	 * @see com.lorveno.common.web.FSPictureAPIHelper.PictureServiceHelperCallback#imageReceived(java.lang.String, int, android.graphics.Bitmap)
	 */
	@Override
	public void imageReceived(final String photoId, int resultCode, Bitmap bmp) {
		// The null check covers callbacks that arrive before this cell has ever stored a request
		// id.
		if (mUserPhotoId != null && mUserPhotoId.equals(photoId)) {
			ImageView image = (ImageView)findViewById(R.id.user_image_user);
			if (image != null)
				image.setImageBitmap(bmp);
		}
	}
}
