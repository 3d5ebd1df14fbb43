/*
 * Shows the second step of creating or editing a text blert: four buttons for title, description,
 * body of water and species, each paired with either a placeholder or the current value, plus
 * three moderator checkboxes. Values arrive through createArguments, are read in onCreate and
 * onViewStateRestored, written back in onSaveInstanceState, and drawn once in onCreateView. Button
 * taps are not handled here but forwarded to the host activity through the delegate interface.
 * Checkbox taps update three flags that the host reads back through the getters. setEnabled needs
 * onCreateView to have run, since the button fields are null before then.
 */
package com.lorveno.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorveno.common.R;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.objects.FSObject_Specie;
import com.lorveno.common.objects.FSObject_Waterbody;

public class FSBlertCreateEditTextBlert2_3Fragment extends Fragment {

    /**
     * Callbacks the host activity must implement; each fires when the matching button is tapped,
     * leaving the actual editing to the host.
     */
    public interface FSCreateEditTextBlert2_3FragmentInterface
    {
        public void FSCreateEditTextBlert2_3FragmentInterface_userSelectedTitleButton();
        public void FSCreateEditTextBlert2_3FragmentInterface_userSelectedDescriptionButton();
        public void FSCreateEditTextBlert2_3FragmentInterface_userSelectedLocaleButton();
        public void FSCreateEditTextBlert2_3FragmentInterface_userSelectedSpecieButton();
    }

    /**
     * The host activity cast to the callback interface; set in onAttach and checked for null
     * before each call.
     */
    private FSCreateEditTextBlert2_3FragmentInterface mDelegate;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast throws ClassCastException unless the host activity implements the interface, so
        // any activity showing this fragment must do so.
        mDelegate = (FSCreateEditTextBlert2_3FragmentInterface) this.getActivity();
    }

    // Input properties (Persisted)
    protected String mTitle;
    protected String mDescription;
    protected FSObject_Waterbody mLocale;
    protected FSObject_Specie mSpecie;

    /**
     * Moderator flags; changed only by the checkboxes or by restored state, and read by the host
     * through the getters at the end of the class.
     */
    private boolean mHasIntel = false;
    private boolean mIsMuted = false;
    private boolean mForcePopular = false;

    /**
     * True when an existing blert is being edited; together with moderator status it decides
     * whether the checkbox container is shown.
     */
    private boolean mIsEdit = false;

    // Buttons
    protected Button btnLocale;
    protected Button btnSpecie;
    protected Button btnTitle;
    protected Button btnDescription;

    protected CheckBox mChkSelectHasIntel = null;
    protected CheckBox mChkSelectMuted = null;
    protected CheckBox mChkSelectForcePopular = null;

    protected LinearLayout mModeratorSettingsContainer = null;

    /**
     * Builds the bundle that onCreate reads. The title is stored under the key "bait", the same
     * key used by every read and write below, so the keys here, in onCreate, in
     * onViewStateRestored and in onSaveInstanceState must change together.
     */
    public static Bundle createArguments(String description, String title,
                                         FSObject_Waterbody locale, FSObject_Specie specie,
                                         boolean hasIntel, boolean isMuted, boolean forcePopular, boolean isEdit)
    {
        Bundle args = new Bundle();
        args.putString("description", description);
        args.putString("bait", title);

        args.putParcelable("locale", locale);
        args.putParcelable("specie", specie);

        args.putBoolean("hasIntel", hasIntel);
        args.putBoolean("isMuted", isMuted);
        args.putBoolean("forcePopular", forcePopular);

        args.putBoolean("isEdit", isEdit);

        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the arguments, so values changed after creation survive recreation
        // rather than reverting to what createArguments supplied.
        Bundle argsToUse = savedInstanceState;
        if (savedInstanceState == null) {
            argsToUse = getArguments();
        }

        if (argsToUse != null) {
            mDescription = argsToUse.getString("description");
            mTitle = argsToUse.getString("bait");

            mSpecie = (FSObject_Specie) argsToUse.getParcelable("specie");
            mLocale = (FSObject_Waterbody) argsToUse.getParcelable("locale");

            mHasIntel = argsToUse.getBoolean("hasIntel");
            mIsMuted = argsToUse.getBoolean("isMuted");
            mForcePopular = argsToUse.getBoolean("forcePopular");

            mIsEdit = argsToUse.getBoolean("isEdit");

        } else {
            // With neither bundle the fragment starts empty, with no values and every flag off, so
            // onCreateView shows only placeholders and hides the moderator container.
            mDescription = null;
            mTitle =  null;

            mSpecie = null;
            mLocale = null;

            mHasIntel = false;
            mIsMuted = false;
            mForcePopular = false;

            mIsEdit = false;
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);

        // Re-reads the same keys as onCreate once views are restored; with a null bundle the
        // values set in onCreate stay.
        if (savedInstanceState != null)
        {
            mDescription = savedInstanceState.getString("description");
            mTitle = savedInstanceState.getString("bait");

            mSpecie = (FSObject_Specie) savedInstanceState.getParcelable("specie");
            mLocale = (FSObject_Waterbody) savedInstanceState.getParcelable("locale");

            mHasIntel = savedInstanceState.getBoolean("hasIntel");
            mIsMuted = savedInstanceState.getBoolean("isMuted");
            mForcePopular = savedInstanceState.getBoolean("forcePopular");

            mIsEdit = savedInstanceState.getBoolean("isEdit");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Every field read in onCreate is written here under the same key, so none of them is lost
        // across recreation.
        savedInstanceState.putString("description", mDescription);
        savedInstanceState.putString("bait", mTitle);

        savedInstanceState.putParcelable("specie", mSpecie);
        savedInstanceState.putParcelable("locale", mLocale);

        savedInstanceState.putBoolean("hasIntel", mHasIntel);
        savedInstanceState.putBoolean("isMuted", mIsMuted);
        savedInstanceState.putBoolean("forcePopular", mForcePopular);

        savedInstanceState.putBoolean("isEdit", mIsEdit);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Passing false means the view is not attached to the container here; the fragment manager
        // adds the returned view itself.
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.blert_create_text_fragment_2_3,
                container, false);

        // In case this layout was poops.
        if (layout != null) {

            // Set up the buttons.
            btnLocale = (Button)layout.findViewById(R.id.blert_create_text_btn_selected_body_of_water);
            // Each button only forwards the tap to the host; if no delegate is set, the tap does
            // nothing.
            btnLocale.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mDelegate != null)
                        mDelegate.FSCreateEditTextBlert2_3FragmentInterface_userSelectedLocaleButton();
                }
            });
            btnSpecie = (Button)layout.findViewById(R.id.blert_create_text_btn_selected_specie);
            btnSpecie.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mDelegate != null)
                        mDelegate.FSCreateEditTextBlert2_3FragmentInterface_userSelectedSpecieButton();
                }
            });
            btnTitle = (Button)layout.findViewById(R.id.blert_create_text_btn_selected_title);
            btnTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mDelegate != null)
                        mDelegate.FSCreateEditTextBlert2_3FragmentInterface_userSelectedTitleButton();
                }
            });
            btnDescription = (Button)layout.findViewById(R.id.blert_create_text_btn_selected_description);
            btnDescription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mDelegate != null)
                        mDelegate.FSCreateEditTextBlert2_3FragmentInterface_userSelectedDescriptionButton();
                }
            });

            // Set the text of the default strings.
            TextView txtLocaleDefault = (TextView)layout.findViewById(R.id.blert_create_text_body_of_water_default);
            TextView txtLocale = (TextView)layout.findViewById(R.id.blert_create_text_body_of_water);
            // Each value has a default TextView and a value TextView, and exactly one of them
            // stays visible. For a locale named Lake A in state MN, the text becomes two lines:
            // the name, then the state indented three spaces.
            if (mLocale != null)
            {
                txtLocaleDefault.setVisibility(View.GONE);
                txtLocale.setText(String.format("%s\n   %s", mLocale.getName(), mLocale.getState()));
            }
            else
            {
                txtLocale.setVisibility(View.GONE);
            }

            TextView txtSpecieDefault = (TextView)layout.findViewById(R.id.blert_create_text_specie_default);
            TextView txtSpecie = (TextView)layout.findViewById(R.id.blert_create_text_specie);
            if (mSpecie != null)
            {
                txtSpecieDefault.setVisibility(View.GONE);
                txtSpecie.setText(mSpecie.getName());
            }
            else
            {
                txtSpecie.setVisibility(View.GONE);
            }
            TextView txtTitleDefault = (TextView)layout.findViewById(R.id.blert_create_text_title_default);
            TextView txtTitle = (TextView)layout.findViewById(R.id.blert_create_text_title);
            // Title and description treat an empty string like null and show the default, while
            // locale and species are only checked for null.
            if (mTitle != null && mTitle.length() > 0)
            {
                txtTitleDefault.setVisibility(View.GONE);
                txtTitle.setText(mTitle);
            }
            else
            {
                txtTitle.setVisibility(View.GONE);
            }
            TextView txtDescriptionDefault = (TextView)layout.findViewById(R.id.blert_create_text_description_default);
            TextView txtDescription = (TextView)layout.findViewById(R.id.blert_create_text_description);
            if (mDescription != null && mDescription.length() > 0)
            {
                txtDescriptionDefault.setVisibility(View.GONE);
                txtDescription.setText(mDescription);
            }
            else
            {
                txtDescription.setVisibility(View.GONE);
            }

            mModeratorSettingsContainer = (LinearLayout)layout.findViewById(R.id.blert_create_text_moderator_container);

            // Moderator settings; only visible to a moderator editing an existing blert.
            mChkSelectMuted = (CheckBox) layout.findViewById(R.id.blert_create_text_muted);
            // Each checkbox copies its state into its flag on click, so getHasIntel, getIsMuted
            // and getForcePopular return the user's latest choice.
            mChkSelectMuted.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mIsMuted = mChkSelectMuted.isChecked();
                }
            });
            mChkSelectForcePopular = (CheckBox) layout.findViewById(R.id.blert_create_text_force_popular);
            mChkSelectForcePopular.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mForcePopular = mChkSelectForcePopular.isChecked();
                }
            });
            mChkSelectHasIntel = (CheckBox) layout.findViewById(R.id.blert_create_text_has_intel);
            mChkSelectHasIntel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHasIntel = mChkSelectHasIntel.isChecked();
                }
            });

            // Only a moderator editing an existing blert sees the checkboxes, which are then
            // preset from the flags. Otherwise the container is hidden and the flags keep whatever
            // values they were given, which the getters still return.
            if (FSAuthController.getInstance().isModerator() && mIsEdit)
            {
                mModeratorSettingsContainer.setVisibility(View.VISIBLE);

                mChkSelectMuted.setChecked(mIsMuted);
                mChkSelectForcePopular.setChecked(mForcePopular);
                mChkSelectHasIntel.setChecked(mHasIntel);
            }
            else
            {
                mModeratorSettingsContainer.setVisibility(View.GONE);
            }
        }

        // May be null if inflation produced nothing, in which case no button or checkbox field is
        // set.
        return layout;
    }

    /**
     * Enables or disables the four buttons but not the checkboxes; calling this before
     * onCreateView reaches null button fields.
     */
    public void setEnabled(boolean val)
    {
        btnLocale.setEnabled(val);
        btnSpecie.setEnabled(val);
        btnTitle.setEnabled(val);
        btnDescription.setEnabled(val);
    }

    public boolean getHasIntel() { return mHasIntel; }
    public boolean getIsMuted() { return mIsMuted; }
    public boolean getForcePopular() { return mForcePopular; }
}
