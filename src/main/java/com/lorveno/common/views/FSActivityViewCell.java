/*
 * List cell showing one activity entry: author name, message body, relative time, the author's
 * avatar thumbnail and, when present, the first photo of the attached blert. setActivity fills the
 * views only when it is given a different activity. Each image is taken from the picture helper's
 * cache, or else requested with this cell as callback, and the returned request id is remembered.
 * imageReceived compares an incoming id with those remembered ids to choose which ImageView
 * receives the bitmap. Listeners for the previous ids are removed before a new activity is bound.
 */
package com.lorveno.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorveno.common.R;
import com.lorveno.common.objects.FSObject_Activity;
import com.lorveno.common.utilities.FSUtil;
import com.lorveno.common.web.FSPictureAPIHelper;

public class FSActivityViewCell extends RelativeLayout implements FSPictureAPIHelper.PictureServiceHelperCallback {
	FSObject_Activity mActivity;
	/**
	 * Ids returned by the last getImage calls; imageReceived matches against them. They are left
	 * unchanged when an image came straight from the cache.
	 */
	String mUserPhotoId = null;
	String mBlertPhotoId = null;
			
	public FSActivityViewCell(Context context) {
		super(context);
	}
	
	public FSActivityViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FSActivityViewCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setActivity(FSObject_Activity activity, Context context) {
		
		// Returns at once for null or for an activity with the current id, so rebinding the same
		// entry does not blank and reload images. Example: a cell showing id 7 that is given id 7
		// does nothing; given id 8, it rebinds.
		if (activity != null && (mActivity == null || mActivity.getId() != activity.getId())) {
			mActivity = activity;
			
			// Detach from the old avatar request and blank the image, so the previous picture does
			// not linger while the new one loads.
			FSPictureAPIHelper.getInstance().removeListener(this, mUserPhotoId);
			ImageView image = (ImageView)this.findViewById(R.id.activity_usr_image);
			image.setImageBitmap(null);

			FSPictureAPIHelper.getInstance().removeListener(this, mBlertPhotoId);
			image = (ImageView)this.findViewById(R.id.activity_blert_image);
			image.setImageBitmap(null);

			TextView txt = (TextView)this.findViewById(R.id.activity_txt_username);
			txt.setText(activity.getUser().getName());
			
			txt = (TextView)this.findViewById(R.id.activity_txt_message);
			txt.setText(activity.getBody());
			
			txt = (TextView)this.findViewById(R.id.activity_txt_time_ago);
			// getActivity already returns the new activity, because mActivity was assigned above.
			txt.setText(FSUtil.relativeDateString(getActivity().getCreatedAt()));
			
			Bitmap userPhoto = FSPictureAPIHelper.getInstance().getImageFromCache(activity.getUser().getAvatar().getThumb());
			if (userPhoto != null) {
				ImageView img = (ImageView)this.findViewById(R.id.activity_usr_image);
				img.setImageBitmap(userPhoto);
			} else {
				mUserPhotoId = FSPictureAPIHelper.getInstance().getImage(context, this, activity.getUser().getAvatar().getThumb(), true, true);
			}
			
			// Only the first photo's thumbnail is used; a blert with no photo list or an empty one
			// leaves this image blank.
			if (activity.getBlert()!=null && activity.getBlert().getPhotos()!=null && activity.getBlert().getPhotos().size()>0) {
				Bitmap blertPhoto = FSPictureAPIHelper.getInstance().getImageFromCache(activity.getBlert().getPhotos().get(0).getThumb());
				if (blertPhoto != null) {
					ImageView img = (ImageView)this.findViewById(R.id.activity_blert_image);
					img.setImageBitmap(blertPhoto);
				} else {
					mBlertPhotoId = FSPictureAPIHelper.getInstance().getImage(context, this, activity.getBlert().getPhotos().get(0).getThumb(), true, true);
				}
			}
		}
	}

	public FSObject_Activity getActivity() {
		return mActivity;
	}

	@Override
	public void imageReceived(String id, int resultCode, Bitmap bmp) {
		// The avatar id is checked first; an id matching neither remembered request is ignored.
		if (mUserPhotoId!=null && mUserPhotoId.equals(id)) {
			ImageView img = (ImageView)this.findViewById(R.id.activity_usr_image);
			if (img!=null) {
				img.setImageBitmap(bmp);
			}
		} else if (mBlertPhotoId!=null && mBlertPhotoId.equals(id)) {
			ImageView img = (ImageView)this.findViewById(R.id.activity_blert_image);
			if (img!=null) {
				img.setImageBitmap(bmp);
			}
		}
	}
}
