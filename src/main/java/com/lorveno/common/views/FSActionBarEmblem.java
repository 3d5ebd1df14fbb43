/*
 * Action-bar emblem widget built from an inflated layout. When inflation finishes it looks up two
 * emblem buttons and a badge, which is a wrapper holding a text view. A click on either button
 * goes to one delegate callback. Callers switch each button and the badge between visible and
 * invisible, and set the badge text.
 */
package com.lorveno.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorveno.common.R;

public class FSActionBarEmblem extends RelativeLayout {
	private Button mBtnFsEmblem = null;
	private Button mBtnHsEmblem = null;
	private RelativeLayout mLayBadgeWrapper = null;
	private TextView mTxtBadgeText = null;
	
	private EmblemDelegate mEmblemDelegate = null;
	
	public FSActionBarEmblem(Context context) {
		super(context);
	}

	public FSActionBarEmblem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FSActionBarEmblem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onFinishInflate(){
		super.onFinishInflate();
		    
		// Children are found only here, and the fields start out null, so the setters below must
		// not run before inflation completes.
		mBtnFsEmblem = (Button)findViewById(R.id.abe_fs_emblem);
		mBtnHsEmblem = (Button)findViewById(R.id.abe_hs_emblem);
		mLayBadgeWrapper = (RelativeLayout)findViewById(R.id.abe_badge_wrapper);
		mTxtBadgeText = (TextView)findViewById(R.id.abe_badge_text);
		
		// Both buttons share one handler, so the delegate cannot tell which emblem was pressed; it
		// receives only this view.
		mBtnFsEmblem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				userDidPressEmblem();
			}
		});
		
		mBtnHsEmblem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				userDidPressEmblem();
			}
		});
	}
	
	public void setBadgeEnabled(boolean enabled) {
		if (enabled) {
			mLayBadgeWrapper.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the badge's space in the RelativeLayout, so hiding
			// it does not shift sibling views.
			mLayBadgeWrapper.setVisibility(View.INVISIBLE);
		}
	}
	
	public void setBadgeText(String text) {
		mTxtBadgeText.setText(text);
	}
	
	public void setFsEmblemEnabled(boolean enabled) {
		if (enabled) {
			mBtnFsEmblem.setVisibility(View.VISIBLE);
		} else {
			mBtnFsEmblem.setVisibility(View.INVISIBLE);
		}
	}
	public void setHsEmblemEnabled(boolean enabled) {
		if (enabled) {
			mBtnHsEmblem.setVisibility(View.VISIBLE);
		} else {
			mBtnHsEmblem.setVisibility(View.INVISIBLE);
		}
	}
	
	public void setEmblemDelegate(EmblemDelegate delegate) {
		mEmblemDelegate = delegate;
	}
	
	/**
	 * The delegate is optional; with none set, the press is dropped.
	 */
	private void userDidPressEmblem() {
		if (mEmblemDelegate != null) {
			mEmblemDelegate.FSBaseActionBar_userDidPressEmblem(this);
		}
	}
	
	
	/**
	 * EmblemDelegate
	 */
	public interface EmblemDelegate {
		abstract void FSBaseActionBar_userDidPressEmblem(FSActionBarEmblem view);
	}
}
