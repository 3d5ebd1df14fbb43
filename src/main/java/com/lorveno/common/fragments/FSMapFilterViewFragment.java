/*
 * A map filter panel that tracks three choices: a location mode, a date range and a species
 * string, showing the first two as button backgrounds. Location and date each act as a radio
 * group. Each setter gives the previously stored choice back its plain drawable, gives the new one
 * its selected drawable, then stores the new value. Choices are saved in the instance-state
 * bundle, read back in onViewStateRestored and reapplied to the newly inflated buttons in onStart.
 * The close and species buttons are forwarded to the hosting activity, which must implement the
 * delegate interface.
 */
package com.lorveno.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorveno.common.R;
import com.lorveno.common.controllers.FSAuthController;

public class FSMapFilterViewFragment extends Fragment {
	/**
	 * Location mode values that setLocationSelection and clearLocation compare against; an int
	 * matching none of them changes no location button.
	 */
	public static int EXACT_CATCH_LOCATION_SELECTION = 0;
	public static int MY_CATCH_LOCATION_SELECTION = 1;
	public static int WATERBODY_LOCATION_SELECTION = 2;
	/**
	 * Date range values; they reuse the numbers 0 to 2 but are only compared against mFilterDate.
	 */
	public static int DATE_ALL_SELECTION = 0;
	public static int DATE_WEEK_SELECTION = 1;
	public static int DATE_MONTH_SELECTION = 2;

	/**
	 * Implemented by the host activity; onAttach casts the activity to this type, so a host
	 * without it fails with ClassCastException when attached.
	 */
	public interface FSMapFilterViewFragmentDelegate {
		void FSMapFilterViewFragment_userSelectedCloseFilter();

		void FSMapFilterViewFragment_userSelectedSpecie();
	}

	private FSMapFilterViewFragmentDelegate mDelegate;

	/**
	 * Defaults to 0, so EXACT_CATCH_LOCATION_SELECTION is highlighted on the first onStart without
	 * passing through the sign-in and membership checks that pressing its button needs.
	 */
	private int mSelectedLocation;
	/**
	 * Defaults to 0, DATE_ALL_SELECTION.
	 */
	private int mFilterDate;
	private String mSelectedSpecie;

	private ImageButton mBtnExactCatchLocations;
	private ImageButton mBtnMyCatchLocations;
	private ImageButton mBtnWaterbodyLocations;
	private ImageButton mBtnFilterDateAll;
	private ImageButton mBtnFilterDateWeek;
	private ImageButton mBtnFilterDateMonth;
	private TextView mTxtSelectedSpecie;
	/**
	 * Wraps the exact-location option; onStart hides it when the sport string resource equals
	 * "hunting".
	 */
	private RelativeLayout mExactLocationsContainer;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws if the host does not implement FSMapFilterViewFragmentDelegate.
		mDelegate = (FSMapFilterViewFragmentDelegate) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Inflate the layout and get a reference to its root
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.map_filter_fragment, container, false);
		// Returns no view rather than failing on the findViewById calls below.
		if (rootView == null) {
			return null;
		}

		Button btnCloseFilter = (Button) rootView
				.findViewById(R.id.btn_close_filter);
		btnCloseFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				userDidPressCloseFilter();
			}
		});

		// Toggle buttons are kept in fields so the set and clear helpers can swap their
		// backgrounds later.
		mBtnExactCatchLocations = (ImageButton) rootView
				.findViewById(R.id.btn_exact_catch_locations);
		mBtnExactCatchLocations.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				userDidPressExactCatchLocations();
			}
		});

		mBtnMyCatchLocations = (ImageButton) rootView
				.findViewById(R.id.btn_my_catch_locations);
		mBtnMyCatchLocations.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				userDidPressMyCatchLocations();
			}
		});

		mBtnWaterbodyLocations = (ImageButton) rootView
				.findViewById(R.id.btn_waterbody_locations);
		mBtnWaterbodyLocations.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				userDidPressWaterbodyLocations();
			}
		});

		mBtnFilterDateAll = (ImageButton) rootView
				.findViewById(R.id.btn_date_all);
		mBtnFilterDateAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				userDidPressDateAll();
			}
		});

		mBtnFilterDateWeek = (ImageButton) rootView
				.findViewById(R.id.btn_date_week);
		mBtnFilterDateWeek.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				userDidPressDateWeek();
			}
		});

		mBtnFilterDateMonth = (ImageButton) rootView
				.findViewById(R.id.btn_date_month);
		mBtnFilterDateMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				userDidPressDateMonth();
			}
		});

		Button btnSelectSpecies = (Button) rootView
				.findViewById(R.id.btn_select_specie);
		btnSelectSpecies.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				userDidPressSelectSpecie();
			}
		});

		mTxtSelectedSpecie = (TextView) rootView
				.findViewById(R.id.txt_selected_specie);
		// Shows any species already stored, for example one passed to setSelectedSpecie before the
		// view existed.
		mTxtSelectedSpecie.setText(mSelectedSpecie);

		mExactLocationsContainer = (RelativeLayout) rootView
				.findViewById(R.id.exact_locations_container);

		return rootView;
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		// Null on a fresh creation, in which case the fields keep their current values.
		if (savedInstanceState != null) {
			mSelectedLocation = savedInstanceState.getInt("selectedLocation");
			mFilterDate = savedInstanceState.getInt("filterDate");
			mSelectedSpecie = savedInstanceState.getString("selectedSpecie");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Keys must match the ones read in onViewStateRestored.
		savedInstanceState.putInt("selectedLocation", mSelectedLocation);
		savedInstanceState.putInt("filterDate", mFilterDate);
		savedInstanceState.putString("selectedSpecie", mSelectedSpecie);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Reapplied here because onCreateView builds new buttons with their layout defaults, while
		// the stored choices outlive the view.
		setLocationSelection(mSelectedLocation);
		setDateSelection(mFilterDate);
		setSelectedSpecie(mSelectedSpecie);

		// Exact catch locations are hidden for the hunting app
		boolean isHunting = getResources().getString(R.string.sport).equals("hunting");
		if (isHunting) {
			mExactLocationsContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns one of the location constants, or whatever int was last passed to
	 * setLocationSelection.
	 */
	public int getLocationSelection() {
		return mSelectedLocation;
	}

	private void userDidPressExactCatchLocations() {
		// The selection changes only when both prompt calls return true; otherwise the previous
		// choice stays highlighted.
		if (FSAuthController.getInstance().promptIfNotAuthenticated(
				getActivity())) {
			if (FSAuthController.getInstance().promptIfNotGoldMember(
					getActivity())) {
				setLocationSelection(EXACT_CATCH_LOCATION_SELECTION);
			}
		}
	}

	private void userDidPressMyCatchLocations() {
		if (FSAuthController.getInstance().promptIfNotAuthenticated(
				getActivity())) {
			if (FSAuthController.getInstance().promptIfNotGoldMember(
					getActivity())) {
				setLocationSelection(MY_CATCH_LOCATION_SELECTION);
			}
		}
	}

	/**
	 * Water body locations skip the sign-in and membership checks.
	 */
	private void userDidPressWaterbodyLocations() {
		setLocationSelection(WATERBODY_LOCATION_SELECTION);
	}

	/**
	 * Gives one location button its unselected radio drawable; the null checks cover calls made
	 * before onCreateView has assigned the buttons.
	 */
	private void clearLocation(int which) {
		if (which == EXACT_CATCH_LOCATION_SELECTION) {
			if (mBtnExactCatchLocations != null) {
				mBtnExactCatchLocations
						.setBackgroundResource(R.drawable.icon_radio);
			}
		} else if (which == MY_CATCH_LOCATION_SELECTION) {
			if (mBtnMyCatchLocations != null) {
				mBtnMyCatchLocations.setBackgroundResource(R.drawable.icon_radio);
			}
		} else if (which == WATERBODY_LOCATION_SELECTION) {
			if (mBtnWaterbodyLocations != null) {
				mBtnWaterbodyLocations
						.setBackgroundResource(R.drawable.icon_radio);
			}
		}
	}

	/**
	 * Order matters: clearLocation reads the old mSelectedLocation before it is overwritten at the
	 * end. Example: stored 2, call with 1, the waterbody button reverts to icon_radio, the
	 * my-catch button gets icon_radio_selected and the field becomes 1. Before the view exists
	 * only the field changes.
	 */
	public void setLocationSelection(int which) {
		clearLocation(mSelectedLocation);

		if (which == EXACT_CATCH_LOCATION_SELECTION) {
			if (mBtnExactCatchLocations != null) {
				mBtnExactCatchLocations
						.setBackgroundResource(R.drawable.icon_radio_selected);
			}
		} else if (which == MY_CATCH_LOCATION_SELECTION) {
			if (mBtnMyCatchLocations != null) {
				mBtnMyCatchLocations
						.setBackgroundResource(R.drawable.icon_radio_selected);
			}
		} else if (which == WATERBODY_LOCATION_SELECTION) {
			if (mBtnWaterbodyLocations != null) {
				mBtnWaterbodyLocations
						.setBackgroundResource(R.drawable.icon_radio_selected);
			}
		}

		// Stored even when which matches no constant, and then no location button is highlighted.
		mSelectedLocation = which;
	}

	public int getDateSelection() {
		return mFilterDate;
	}

	private void userDidPressDateAll() {
		setDateSelection(DATE_ALL_SELECTION);
	}

	private void userDidPressDateWeek() {
		setDateSelection(DATE_WEEK_SELECTION);
	}

	private void userDidPressDateMonth() {
		setDateSelection(DATE_MONTH_SELECTION);
	}

	/**
	 * Each date button has its own unselected drawable, unlike the shared radio drawable for
	 * locations.
	 */
	private void clearDate(int which) {
		if (which == DATE_ALL_SELECTION) {
			if (mBtnFilterDateAll != null) {
				mBtnFilterDateAll.setBackgroundResource(R.drawable.buttons_all);
			}
		} else if (which == DATE_WEEK_SELECTION) {
			if (mBtnFilterDateWeek != null) {
				mBtnFilterDateWeek.setBackgroundResource(R.drawable.buttons_week);
			}
		} else if (which == DATE_MONTH_SELECTION) {
			if (mBtnFilterDateMonth != null) {
				mBtnFilterDateMonth
						.setBackgroundResource(R.drawable.buttons_month);
			}
		}
	}

	/**
	 * Same clear-then-set order as setLocationSelection. Example: going from DATE_ALL to
	 * DATE_MONTH puts buttons_all back on the all button and buttons_month_selected on the month
	 * button.
	 */
	public void setDateSelection(int which) {
		clearDate(mFilterDate);

		if (which == DATE_ALL_SELECTION) {
			if (mBtnFilterDateAll != null) {
				mBtnFilterDateAll
						.setBackgroundResource(R.drawable.buttons_all_selected);
			}
		} else if (which == DATE_WEEK_SELECTION) {
			if (mBtnFilterDateWeek != null) {
				mBtnFilterDateWeek
						.setBackgroundResource(R.drawable.buttons_week_selected);
			}
		} else if (which == DATE_MONTH_SELECTION) {
			if (mBtnFilterDateMonth != null) {
				mBtnFilterDateMonth
						.setBackgroundResource(R.drawable.buttons_month_selected);
			}
		}

		mFilterDate = which;
	}

	private void userDidPressCloseFilter() {
		// Skips the callback when no delegate was stored at attach.
		if (mDelegate != null) {
			mDelegate.FSMapFilterViewFragment_userSelectedCloseFilter();
		}
	}

	private void userDidPressSelectSpecie() {
		if (mDelegate != null) {
			mDelegate.FSMapFilterViewFragment_userSelectedSpecie();
		}
	}

	/**
	 * Stores the species even before the view exists; onCreateView and onStart then display it.
	 */
	public void setSelectedSpecie(String specie) {
		mSelectedSpecie = specie;

		if (mTxtSelectedSpecie != null) {
			mTxtSelectedSpecie.setText(mSelectedSpecie);
		}
	}
}
