/*
 * Styles one settings list row. It sets the row text and either shows a navigation arrow on the
 * normal row background, or, for a separator row, hides the arrow on a light gray background.
 */
package com.lorveno.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorveno.common.R;

public class FSSettingsViewCell extends RelativeLayout {

		
	public FSSettingsViewCell(Context context) {
		super(context);	
	}
	public FSSettingsViewCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public FSSettingsViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
		
	/**
	 * Rewrites text, arrow and background on every call with no change check. A recycled row that
	 * switches between separator and item therefore gets every setting reset.
	 */
	public void setProfile(String item, boolean isSeperator) {
		// title
		TextView titleTextView = (TextView) findViewById(R.id.region_txt_title);
		titleTextView.setText(item);
		
		//arrow
		ImageView arrow = (ImageView) findViewById(R.id.profile_img_arrow);
		if (isSeperator) {
			arrow.setVisibility(View.INVISIBLE);
			this.setBackgroundColor(getResources().getColor(R.color.light_gray_color));
			
		} else {
			arrow.setVisibility(View.VISIBLE);
			this.setBackgroundResource(R.drawable.background_blert_details);
			
		}
		
	}


}
