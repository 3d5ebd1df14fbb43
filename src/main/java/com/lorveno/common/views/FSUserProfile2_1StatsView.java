/*
 * Builds the stats section as a vertical stack of views. For each stat it adds a bold title row,
 * then one inflated cell per entry, with the cell type chosen by whether the stat holds list
 * values, blerts or users. Taps on cells go through small private methods to the optional
 * delegate, which receives this view together with the blert or user held by the tapped cell.
 * setStats needs an activity whose layout inflater creates the cells, and each call rebuilds the
 * whole section.
 */
package com.lorveno.common.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorveno.common.R;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.objects.FSObject_Stat;
import com.lorveno.common.objects.FSObject_StatList;
import com.lorveno.common.objects.FSObject_User;

import java.util.ArrayList;

/**
 * Linear layout subclass that represents the stats section of user profile 2.1
 *
 *
 */
public class FSUserProfile2_1StatsView extends LinearLayout {

	private FSUserProfile2_1StatsViewDelegate mDelegate = null;
	/**
	 * The last non-null list passed to setStats. A null list clears the views but keeps this
	 * reference.
	 */
	private ArrayList<FSObject_Stat> mStats;

	public FSUserProfile2_1StatsView(Context context) {
		super(context);
	}
	
	public FSUserProfile2_1StatsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public FSUserProfile2_1StatsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setDelegate(FSUserProfile2_1StatsViewDelegate delegate) {
		mDelegate = delegate;
	}
	
	public void setStats(ArrayList<FSObject_Stat> stats, Activity activity) {
		// This runs before the null check, so passing null empties the section.
		this.removeAllViews();
		if (stats != null) {
			mStats = stats;
			for (int i = 0; i < stats.size(); i++) {
				FSObject_Stat stat = mStats.get(i);
				// Converts dp to px by multiplying by the screen density and adding 0.5 before
				// truncating, which rounds the result. At density 2.0, 25 dp gives 50.5, truncated
				// to 50 px, and 35 dp gives 70 px.
				final float scale = getContext().getResources().getDisplayMetrics().density;
				int px25 = (int) (25 * scale + 0.5f);
				int px35 = (int) (35 * scale + 0.5f);
				
				TextView titleText = new TextView(getContext());
				titleText.setText(" " + stat.getName());
				titleText.setTextSize(17);
				titleText.setGravity(Gravity.CENTER_VERTICAL);
				titleText.setTypeface(Typeface.DEFAULT_BOLD);
				titleText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, px35));
				addView(titleText);
				
				// The checks run in order, so a stat flagged as more than one kind is shown as the
				// first match, and a stat flagged as none gets only its title row.
				if (stat.isList()) {
					for (int n = 0; n < stat.getListData().size(); n++) {
						FSObject_StatList listStat = stat.getListData().get(n);
						// The cell is inflated with no parent and then given explicit layout
						// params of full width and 25 dp height.
						FSUserProfile2_1StatsListViewCell listCell = (FSUserProfile2_1StatsListViewCell) activity.getLayoutInflater().inflate(R.layout.user_profile_stat_list_cell_2_1, null);
						listCell.setListStat(listStat);
						listCell.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, px25));
						addView(listCell);
						// Only rows titled exactly Followers or Following get a click listener.
						// The match compares the displayed title text and is case sensitive.
						if (listStat.getTitle().equals("Followers")) {
							Button followers = listCell.getButton();
							followers.setOnClickListener(new OnClickListener(){
								@Override
								public void onClick(View v) {
									userDidPressFollowers();
								}
							});
						} else if (listStat.getTitle().equals("Following")) {
							Button following = listCell.getButton();
							following.setOnClickListener(new OnClickListener(){
								@Override
								public void onClick(View v) {
									userDidPressFollowing();
								}
							});
						}
					}
				} else if (stat.isBlerts()) {
					for (int n = 0; n < stat.getBlertData().size(); n++) {
						FSObject_Blert blert = stat.getBlertData().get(n);
						FSUserProfile2_1StatsBlertViewCell blertCell = (FSUserProfile2_1StatsBlertViewCell) activity.getLayoutInflater().inflate(R.layout.user_profile_stat_blert_cell_2_1, null);
						blertCell.setBlert(blert);
						addView(blertCell);
						Button viewBlert = blertCell.getButton();
						viewBlert.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								// The cell is found through the button's parent, so the button
								// must be a direct child of the cell in its layout. The blert is
								// read from that cell at tap time.
								FSUserProfile2_1StatsBlertViewCell blertCell = (FSUserProfile2_1StatsBlertViewCell)v.getParent();
								userDidSelectBlert(blertCell.getBlert());
							}
						});
					}
				} else if (stat.isUsers()) {
					for (int n = 0; n < stat.getUserData().size(); n++) {
						FSObject_User user = stat.getUserData().get(n);
						FSUserProfile2_1StatsUserViewCell userCell = (FSUserProfile2_1StatsUserViewCell) activity.getLayoutInflater().inflate(R.layout.user_profile_stat_user_cell_2_1, null);
						userCell.setUser(user);
						addView(userCell);
						Button viewUser = userCell.getButton();
						viewUser.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								FSUserProfile2_1StatsUserViewCell userCell = (FSUserProfile2_1StatsUserViewCell)v.getParent();
								userDidSelectUser(userCell.getUser());
							}
						});
					}
				}
			}	
		}
	}
	
	/**
	 * Each callback helper does nothing when no delegate is set.
	 */
	private void userDidPressFollowers() {
		if (mDelegate != null) {
			mDelegate.FSUserProfile2_1StatsView_userDidPressFollowers(this);
		}
	}
	
	private void userDidPressFollowing() {
		if (mDelegate != null) {
			mDelegate.FSUserProfile2_1StatsView_userDidPressFollowing(this);
		}
	}
	
	private void userDidSelectBlert(FSObject_Blert blert) {
		if (mDelegate != null) {
			mDelegate.FSUserProfile2_1StatsView_userDidSelectBlert(this, blert);
		}
	}
	
	private void userDidSelectUser(FSObject_User user) {
		if (mDelegate != null) {
			mDelegate.FSUserProfile2_1StatsView_userDidSelectUser(this, user);
		}
	}
	
	/**
	*
	* Class that describes the delegate interface for this view
	*
	*/
	public interface FSUserProfile2_1StatsViewDelegate {
		public void FSUserProfile2_1StatsView_userDidPressFollowers(FSUserProfile2_1StatsView view);
		public void FSUserProfile2_1StatsView_userDidPressFollowing(FSUserProfile2_1StatsView view);
		public void FSUserProfile2_1StatsView_userDidSelectBlert(FSUserProfile2_1StatsView view, FSObject_Blert blert);
		public void FSUserProfile2_1StatsView_userDidSelectUser(FSUserProfile2_1StatsView view, FSObject_User user);
	}
	
}
