/*
 * Toggle button for the tab bar. It records an up and a down image resource id through setImages,
 * and its setChecked override passes the state straight to ToggleButton.
 */
package com.lorveno.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class FSTabBarButton extends ToggleButton {

	/**
	 * Resource ids stored by setImages; both stay 0 until it is called.
	 */
	int mUpImage = 0;
	int mDownImage = 0;
	
	public FSTabBarButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FSTabBarButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public FSTabBarButton(Context context) {
		super(context);
	}
	
	public void setImages(int upImage, int downImage) {
		mUpImage = upImage;
		mDownImage = downImage;
	}
	
	@Override
    public void setChecked(boolean state) {
    	super.setChecked(state);
    }
}
