/*
 * Binds a region to a list row, showing its name and a checkmark when the row is marked selected.
 */
package com.lorveno.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorveno.common.R;
import com.lorveno.common.objects.FSObject_Region;

public class FSRegionViewCell extends RelativeLayout {

	/**
	 * Region last bound; its id gates rebinding in setRegion.
	 */
	private FSObject_Region mRegion = null;
		
	public FSRegionViewCell(Context context) {
		super(context);	
	}
	public FSRegionViewCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public FSRegionViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
		
	public void setRegion(FSObject_Region region, boolean isSelected) {
		// Rebinds, checkmark included, only when no region is held yet or the id differs. Passing
		// the same region id with a new isSelected value changes nothing.
		if ((mRegion == null) || (mRegion.getId() != region.getId())) {

			if (region != null) {
				mRegion = region;

				// title
				TextView titleTextView = (TextView) findViewById(R.id.region_txt_title);
				titleTextView.setText(getRegion().getName());
				
				// image
				ImageView checkmarkImageView = (ImageView) findViewById(R.id.region_image_checkmark);
				// INVISIBLE keeps the checkmark's layout space, so the title does not shift
				// between selected and unselected rows.
				if (isSelected) {
					checkmarkImageView.setVisibility(View.VISIBLE);		
				} else {
					checkmarkImageView.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	public FSObject_Region getRegion() {
		return mRegion;
	}
}
