/*
 * Shows one titled statistic with its numeric value and an optional title image. setListStat
 * writes the text fields, then shows the image view only when the image key is non-empty. It fills
 * the image from the picture helper's cache, or requests a load and stores the returned id in
 * mPhotoId. imageReceived accepts only the bitmap whose id matches that stored request.
 */
package com.lorveno.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorveno.common.R;
import com.lorveno.common.objects.FSObject_StatList;
import com.lorveno.common.web.FSPictureAPIHelper;
import com.lorveno.common.web.FSPictureAPIHelper.PictureServiceHelperCallback;

/**
 * Relative layout subclass that represents a single list item in the stats section of user profile 2.1
 *
 *
 */
public class FSUserProfile2_1StatsListViewCell extends RelativeLayout implements PictureServiceHelperCallback {

	private FSObject_StatList mListStat = null;
	private String mPhotoId = null;

	public FSUserProfile2_1StatsListViewCell(Context context) {
		super(context);
	}
	
	public FSUserProfile2_1StatsListViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public FSUserProfile2_1StatsListViewCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setListStat(FSObject_StatList listStat) {
		// A null stat leaves every field and the stored stat unchanged.
		if (listStat != null) {
			mListStat = listStat;
			TextView title = (TextView) findViewById(R.id.stat_list_title);
			title.setText(mListStat.getTitle());
			TextView value = (TextView) findViewById(R.id.stat_list_value);
			value.setText(String.valueOf(mListStat.getValue()));
			ImageView image = (ImageView) findViewById(R.id.stat_list_image);
			// A null key and an empty key both hide the image with GONE, so the row's layout drops
			// the space the image would otherwise take.
			if (mListStat.getTitleImage() != null && mListStat.getTitleImage().length() != 0) {
				image.setVisibility(View.VISIBLE);
				// The cell stops listening for its earlier request before the new image key is
				// looked up, so an old bitmap cannot replace the new one.
				FSPictureAPIHelper.getInstance().removeListener(this, mPhotoId);
				Bitmap photo = FSPictureAPIHelper.getInstance().getImageFromCache(mListStat.getTitleImage());
				if (photo != null) {
					ImageView listImage = (ImageView) findViewById(R.id.stat_list_image);
					listImage.setImageBitmap(photo);
				} else {
					mPhotoId = FSPictureAPIHelper.getInstance().getImage(getContext(), this, mListStat.getTitleImage(), true, true);
				}
			} else {
				image.setVisibility(View.GONE);
			}
		}
	}
	
	public FSObject_StatList getListStat() {
		return mListStat;
	}
	
	public Button getButton() {
		return (Button)this.findViewById(R.id.stat_list_button);
	}
	
	@Override
	public void imageReceived(String photoId, int resultCode, Bitmap bmp) {
		if (mPhotoId.equals(photoId)) {
			ImageView image = (ImageView) findViewById(R.id.stat_list_image);
			if (image != null) {
				image.setImageBitmap(bmp);
			}
		}
	}
}
