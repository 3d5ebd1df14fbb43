/*
 * Shows a user's profile by hosting one profile fragment and putting an emblem view in the action
 * bar. Callers fill the launching Intent through the static create...Intent helpers. On first
 * launch onCreate reads those extras, packs them into the fragment's arguments and adds the
 * fragment under a fixed tag. On recreation the same three values come back from the Bundle
 * written in onSaveInstanceState, and the fragment is found again by that tag instead of being
 * rebuilt. The fragment calls back through the delegate method to get its container view.
 */
package com.lorveno.common.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.lorveno.common.R;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.fragments.FSUserProfile2_1MainFragment;
import com.lorveno.common.objects.FSObject_User;
import com.lorveno.common.views.FSActionBarEmblem;

public class FSUserProfile2_1Activity extends FSBaseHomeFragmentActivity implements FSUserProfile2_1MainFragment.FSUserProfile2_1MainFragmentDelegate {
    /**
     * The same keys serve both the launching Intent extras and the saved state Bundle, so both
     * branches of onCreate read them with identical names.
     */
    private static final String USER_PARAM = "user";
    private static final String USER_ID_PARAM = "userId";
    private static final String USER_NAME_PARAM = "userName";
    /**
     * Tag the fragment is added under, which lets a recreated activity find the fragment the
     * FragmentManager restored.
     */
    private static final String FRAGMENT = "fragmentTag";

    protected FSUserProfile2_1MainFragment mCurrentFragment;

    protected FSObject_User mUser;
    protected int mUserId;
    protected String mUserName;

    /**
     * Each helper writes one extra onto the caller's Intent and returns that same Intent, so a
     * user, an id and a name can be chained onto one Intent.
     */
    public static Intent createUserIntent(Intent i, FSObject_User user) {
        i.putExtra(USER_PARAM, user);
        return i;
    }

    public static Intent createUserIdIntent(Intent i, int userId) {
        i.putExtra(USER_ID_PARAM, userId);
        return i;
    }

    public static Intent createUserNameIntent(Intent i, String userName) {
        i.putExtra(USER_NAME_PARAM, userName);
        return  i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile_2_1);

        if (savedInstanceState != null) {
            mUser = (FSObject_User)savedInstanceState.getParcelable(USER_PARAM);
            mUserId = savedInstanceState.getInt(USER_ID_PARAM);
            mUserName = savedInstanceState.getString(USER_NAME_PARAM);

            // The FragmentManager re-attaches the fragment itself after recreation, so only the
            // reference is looked up here; building a new one would stack a second copy in the
            // container.
            mCurrentFragment = (FSUserProfile2_1MainFragment)getSupportFragmentManager().findFragmentByTag(FRAGMENT);
        } else {
            Intent intent = getIntent();
            if (intent.getExtras() != null) {
                mUser = (FSObject_User)intent.getExtras().getParcelable(USER_PARAM);

                // A missing id reads as -1; if the Intent has no extras at all, the id keeps its
                // field default of 0 and the user and name stay null.
                mUserId = intent.getExtras().getInt(USER_ID_PARAM, -1);

                mUserName = intent.getExtras().getString(USER_NAME_PARAM);
            }

            Bundle args = FSUserProfile2_1MainFragment.createArguments(mUser, mUserId, mUserName);

            mCurrentFragment = new FSUserProfile2_1MainFragment();
            mCurrentFragment.setArguments(args);

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            // replace empties the container before adding the fragment with the tag that the
            // recreation path searches for.
            ft.replace(R.id.user_profile_2_1_frag_container, mCurrentFragment, FRAGMENT);

            ft.commit();
        }

        if (getActionBar() != null) {
            getActionBar().setTitle("");
            FSActionBarEmblem actionBarEmblem = (FSActionBarEmblem)getLayoutInflater().inflate(R.layout.action_bar_emblem_view,null);

            // Exactly one emblem is shown: the HS one while the auth controller reports hunting,
            // otherwise the FS one.
            if (FSAuthController.getInstance().isHunting()) {
                actionBarEmblem.setHsEmblemEnabled(true);
                actionBarEmblem.setFsEmblemEnabled(false);
            } else {
                actionBarEmblem.setHsEmblemEnabled(false);
                actionBarEmblem.setFsEmblemEnabled(true);
            }

            actionBarEmblem.setBadgeEnabled(false);

            // Custom display must be turned on, or the emblem view set below is not drawn.
            getActionBar().setDisplayShowCustomEnabled(true);

            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            getActionBar().setCustomView(actionBarEmblem, layoutParams);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // These three values are what the savedInstanceState branch of onCreate reads back.
        savedInstanceState.putParcelable(USER_PARAM, mUser);
        savedInstanceState.putInt(USER_ID_PARAM, mUserId);
        savedInstanceState.putString(USER_NAME_PARAM, mUserName);
    }

    /**
     * Hands the fragment the container it was added to, found by the same view id used in the
     * transaction.
     */
    @Override
    public ViewGroup FSUserProfile2_1MainFragment_getActivityView() {
        return ((ViewGroup) findViewById(R.id.user_profile_2_1_frag_container));
    }
}
