/*
 * Binds a species to a list row, showing its name and a checkmark that reflects the selected state
 * passed in.
 */
package com.lorveno.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorveno.common.R;
import com.lorveno.common.objects.FSObject_Specie;

public class FSSpecieViewCell extends RelativeLayout {

	private FSObject_Specie mSpecie = null;
	/**
	 * Last selection state drawn; compared in setSpecie so that a change in selection alone causes
	 * a redraw.
	 */
	private boolean mSelected = false;
		
	public FSSpecieViewCell(Context context) {
		super(context);	
	}
	public FSSpecieViewCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public FSSpecieViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
		
	public void setSpecie(FSObject_Specie specie, boolean isSelected) {
		
		// Redraws when nothing is held yet, the id differs, or only the selection flag changed.
		// For example, the same species with isSelected going from false to true shows the
		// checkmark.
		if ((mSpecie == null) || (mSpecie.getId() != specie.getId()) || (isSelected != mSelected)) {
			
			if (specie != null) {
				mSpecie = specie;
				mSelected = isSelected;

				// title
				TextView titleTextView = (TextView) findViewById(R.id.specie_txt_title);
				titleTextView.setText(getSpecie().getName());
				
				// image
				ImageView checkmarkImageView = (ImageView) findViewById(R.id.specie_image_checkmark);
				if (mSelected) {
					checkmarkImageView.setVisibility(View.VISIBLE);		
				} else {
					checkmarkImageView.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	public FSObject_Specie getSpecie() {
		return mSpecie;
	}
}
