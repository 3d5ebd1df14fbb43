/*
 * Hosts the highlight reel editing fragment for one user, inside the container of the profile
 * layout. The user comes in as a parcelable extra set by createUserIntent and is passed to the
 * fragment's arguments on first launch. It is then saved and restored across recreation, and the
 * fragment is found again by its tag instead of being rebuilt. The action bar title shows the
 * user's name.
 */
package com.lorveno.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.lorveno.common.R;
import com.lorveno.common.fragments.FSUserProfile2_1EditHighlightReelFragment;
import com.lorveno.common.objects.FSObject_User;

public class FSUserProfile2_1EditHiglightReelActivity extends FSBaseHomeFragmentActivity {
    private static final String USER_PARAM = "user";
    private static final String FRAGMENT = "fragmentTag";

    protected FSUserProfile2_1EditHighlightReelFragment mCurrentFragment;

    protected FSObject_User mUser;

    /**
     * Puts the user on the caller's Intent under the key onCreate reads, and returns the same
     * Intent so calls can be chained.
     */
    public static Intent createUserIntent(Intent i, FSObject_User user) {
        i.putExtra(USER_PARAM, user);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile_2_1);

        if (savedInstanceState != null) {
            mUser = (FSObject_User)savedInstanceState.getParcelable(USER_PARAM);
            // The restored fragment keeps its original arguments, so only the reference is fetched
            // by tag.
            mCurrentFragment = (FSUserProfile2_1EditHighlightReelFragment)getSupportFragmentManager().findFragmentByTag(FRAGMENT);
        } else {
            Intent intent = getIntent();
            if (intent.getExtras() != null) {
                mUser = (FSObject_User)intent.getExtras().getParcelable(USER_PARAM);
            }

            // The fragment gets the user under the same key the activity uses for its extras and
            // saved state.
            Bundle args = new Bundle();
            args.putParcelable(USER_PARAM, mUser);

            mCurrentFragment = new FSUserProfile2_1EditHighlightReelFragment();
            mCurrentFragment.setArguments(args);

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            ft.replace(R.id.user_profile_2_1_frag_container, mCurrentFragment, FRAGMENT);

            ft.commit();
        }

        if (getActionBar() != null) {
            // This runs on both paths, so by this point mUser has come from either the Intent or
            // the saved state.
            getActionBar().setTitle(mUser.getName());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putParcelable(USER_PARAM, mUser);
    }

}
