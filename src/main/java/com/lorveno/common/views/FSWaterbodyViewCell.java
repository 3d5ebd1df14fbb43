/*
 * List cell that shows a waterbody's name, its state text and a checkmark for selection;
 * setWaterbody rebinds only when the waterbody id changes.
 */
package com.lorveno.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorveno.common.R;
import com.lorveno.common.objects.FSObject_Waterbody;

public class FSWaterbodyViewCell extends RelativeLayout {
    private FSObject_Waterbody mWaterbody = null;

	public FSWaterbodyViewCell(Context context) {
		super(context);
	}

	public FSWaterbodyViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FSWaterbodyViewCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setWaterbody (FSObject_Waterbody waterbody, boolean selected) {
		if (waterbody == null)
			return;
		// Because of this id guard, calling again with the same waterbody but a different selected
		// value leaves the checkmark as it was.
		if (mWaterbody == null || mWaterbody.getId() != waterbody.getId()) {
			mWaterbody = waterbody;
			
			TextView title = (TextView)findViewById(R.id.waterbody_txt_title);
			title.setText(getWaterbody().getName());

			TextView state = (TextView)findViewById(R.id.waterbody_txt_state);
			state.setText(getWaterbody().getState());
			
			ImageView image = (ImageView)findViewById(R.id.waterbody_image_checkmark);
			// INVISIBLE keeps the checkmark's space, so the text does not shift when selection
			// changes.
			if (selected) {
				image.setVisibility(View.VISIBLE);
			}
			else {
				image.setVisibility(View.INVISIBLE);
			}
		}
		
	}
	
	public FSObject_Waterbody getWaterbody() {
		return mWaterbody;
	}
}
