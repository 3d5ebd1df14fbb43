/*
 * Tab bar of five image tabs indexed by the TAB_ constants. onFinishInflate looks up the images,
 * wires each click to tabPressed, applies the unselected color filter to every tab, then
 * highlights any tab chosen earlier through setTab. A press only notifies the delegate; the
 * highlight moves only when setTab is called, so the delegate decides whether a press becomes the
 * selected tab.
 */
package com.lorveno.common.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorveno.common.R;

public class FSTabBarController extends RelativeLayout {

	/*
	 * Constants
	 */
	public static final int TAB_FEED = 0;
	public static final int TAB_FEATURED = 1;
	public static final int TAB_POST = 2;
	public static final int TAB_MAP = 3;
	public static final int TAB_PROFILE = 4;

	
	/*
	 * Delegate
	 */
	public interface FSTabBarControllerDelegate {
		public void FSTabBarController_userSelectedTab(FSTabBarController sender, int tabIndex);
	}
	
	/*
	 * Member Variables
	 */
	private int mSelectedTab = -1;
	private ImageView mImgFeed;
	private ImageView mImgFeatured;
	private ImageView mImgPost;
	private ImageView mImgMap;
	private ImageView mImgProfile;

	/**
	 * Set at the end of onFinishInflate. Until then setTab only records the index, because the
	 * image fields are still null.
	 */
	private boolean mInitialized = false;
	
	private FSTabBarControllerDelegate mDelegate = null;
	
	
	
	public FSTabBarController(Context context) {
		super(context);
	}
	
	public FSTabBarController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FSTabBarController(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/*
	 * View Code
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mImgFeed = (ImageView) findViewById(R.id.img_feed);
		mImgFeatured = (ImageView) findViewById(R.id.img_browse);
		mImgPost = (ImageView) findViewById(R.id.img_post);
		mImgMap = (ImageView) findViewById(R.id.img_locations);
		mImgProfile = (ImageView) findViewById(R.id.img_profile);
		
		mImgFeed.setOnClickListener(new OnClickListener(){
		    public void onClick(View v) {
		    	tabPressed(TAB_FEED);
		    }	
		});

		mImgFeatured.setOnClickListener(new OnClickListener(){
		    public void onClick(View v) {
		    	tabPressed(TAB_FEATURED);
		    }	
		});
		
		mImgPost.setOnClickListener(new OnClickListener(){
		    public void onClick(View v) {
		    	tabPressed(TAB_POST);
		    }	
		});

		mImgMap.setOnClickListener(new OnClickListener(){
		    public void onClick(View v) {
		    	tabPressed(TAB_MAP);
		    }	
		});

		mImgProfile.setOnClickListener(new OnClickListener(){
		    public void onClick(View v) {
		    	tabPressed(TAB_PROFILE);
		    }	
		});

		
		mInitialized = true;
		
		// Covers indices 0 through 4, relying on the TAB_ constants being contiguous from 0.
		for (int i = 0; i<=TAB_PROFILE; i++) {
			ImageView img = getImageView(i);
			img.getDrawable().setColorFilter(R.color.white, PorterDuff.Mode.DST_IN);
		}
		
		// Applies a tab that setTab stored before inflation finished; with the initial -1 nothing
		// is highlighted.
		setTab(mSelectedTab);
	}
	
	/*
	 * Methods
	 */
	public void setDelegate(FSTabBarControllerDelegate delegate) {
		mDelegate = delegate;
	}
	
	public void setTab(int index) {
		// Ignores repeating the current index and any negative index, so setTab(-1) never clears
		// an existing highlight.
		if (index != mSelectedTab) {
			if (index >= 0) {
				if (mInitialized) {
					// The previous tab gets the unselected filter back only if one was selected;
					// -1 means none yet.
					if (mSelectedTab >= 0) {
						ImageView img = getImageView(mSelectedTab);
						img.getDrawable().setColorFilter(R.color.white, PorterDuff.Mode.DST_IN);
					}
					
					ImageView img = getImageView(index);
					// Clearing the filter shows the selected tab without the tint the other tabs
					// carry.
					img.getDrawable().setColorFilter(null);					
				}
				mSelectedTab = index;
			}
		}
	}
	
	/**
	 * Maps a TAB_ constant to its image and returns null for any index outside 0 to 4.
	 */
	private ImageView getImageView(int index) {
		ImageView img = null;
		if (index == TAB_FEED) img = mImgFeed;
		else if (index == TAB_FEATURED) img = mImgFeatured;
		else if (index == TAB_POST) img = mImgPost;
		else if (index == TAB_MAP) img = mImgMap;
		else if (index == TAB_PROFILE) img = mImgProfile;
		return img;
	}
	
	/**
	 * Public, so callers can trigger a press from code. It does not change mSelectedTab.
	 */
	public void tabPressed(int index) {
		if (mDelegate != null) {
			mDelegate.FSTabBarController_userSelectedTab(this, index);
		}
	}
}
