/*
 * Shows one blert as a stats row. setBlert resets the image, title, subtitle and cred count in the
 * cell's child views. It then takes the first photo's thumbnail from the picture helper's cache,
 * or asks the helper to load it. The request id the helper returns is kept in mPhotoId, and
 * imageReceived draws only the bitmap whose id matches it, so a reused cell ignores images meant
 * for an earlier blert. The child view ids must exist in the inflated layout before setBlert is
 * called.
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
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.web.FSPictureAPIHelper;
import com.lorveno.common.web.FSPictureAPIHelper.PictureServiceHelperCallback;

/**
 * Relative layout subclass that represents a single row for a blert in the stats section of user profile 2.1
 *
 *
 */
public class FSUserProfile2_1StatsBlertViewCell extends RelativeLayout implements PictureServiceHelperCallback {

	private FSObject_Blert mBlert = null;
	/**
	 * Id of the last picture request this cell made, which imageReceived compares against each
	 * incoming id.
	 */
	private String mPhotoId = null;

	public FSUserProfile2_1StatsBlertViewCell(Context context) {
		super(context);
	}
	
	public FSUserProfile2_1StatsBlertViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public FSUserProfile2_1StatsBlertViewCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setBlert(FSObject_Blert blert) {
		// A null blert leaves the cell and its stored blert unchanged.
		if (blert != null) {
			mBlert = blert;
			
			/* Reset the photo */
			FSPictureAPIHelper.getInstance().removeListener(this, mPhotoId);
			ImageView blertImage = (ImageView) findViewById(R.id.stat_blert_image);
			blertImage.setImageBitmap(null);
			
			/* Reset the title */
			TextView title = (TextView) findViewById(R.id.stat_blert_title);
			if (mBlert.getWaterbody() != null) {
				title.setText(mBlert.getWaterbody().getName());
			} else {
				title.setText("");
			}
			
			/* Reset the subtitle */
			TextView species = (TextView) findViewById(R.id.stat_blert_subtitle);
			if (mBlert.getSpecie() != null) {
				species.setText(mBlert.getSpecie().getName());
			} else {
				species.setText("");
			}
			
			/* Reset the cred */
			TextView credders = (TextView) findViewById(R.id.stat_blert_cred_text);
			credders.setText(String.valueOf(mBlert.getCredCount()));
			
			/* Get the photo */
			FSPictureAPIHelper.getInstance().removeListener(this, mPhotoId);
			// When the blert has no photos, the image stays cleared from the reset above. Only the
			// first photo's thumbnail is ever shown.
			if (mBlert.getPhotos() != null && mBlert.getPhotos().size() > 0) {
				Bitmap photo = FSPictureAPIHelper.getInstance().getImageFromCache(mBlert.getPhotos().get(0).getThumb());
				if (photo != null) {
					blertImage.setImageBitmap(photo);
				} else {
					mPhotoId = FSPictureAPIHelper.getInstance().getImage(getContext(), this, mBlert.getPhotos().get(0).getThumb(), true, true);
				}
			}
		}
	}
	
	public FSObject_Blert getBlert() {
		return mBlert;
	}
	
	public Button getButton() {
		return (Button)this.findViewById(R.id.stat_blert_button);
	}
	
	@Override
	public void imageReceived(String photoId, int resultCode, Bitmap bmp) {
		if (mPhotoId.equals(photoId)) {
			ImageView image = (ImageView) findViewById(R.id.stat_blert_image);
			if (image != null) {
				image.setImageBitmap(bmp);
			}
		}
	}
}
