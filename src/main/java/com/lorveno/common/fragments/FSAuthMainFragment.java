/*
 * Entry screen of the authentication flow, built from the auth_main layout. Its two buttons each
 * start a separate activity, one for creating an account and one for logging in, with the same
 * slide-in transition. The logo is picked in onStart from the "sport" string resource.
 */
package com.lorveno.common.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.lorveno.common.R;
import com.lorveno.common.activities.FSAuthCreateAccountActivity;
import com.lorveno.common.activities.FSAuthLoginActivity;

/**
 * Fragment for the main authentication screen.
 * Contains buttons to choose if the user wants to:
 * 1. Signup (create an account)
 * 2. Login (to an account)
 */
public class FSAuthMainFragment extends Fragment {

    private ImageView mImgLogo = null;

    public FSAuthMainFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        ViewGroup layout;
        layout = (ViewGroup) inflater.inflate(R.layout.auth_main, container, false);

        if (layout == null) {
            return null;
        }

        // Kept in a field because onStart sets its image after the view is created.
        mImgLogo = (ImageView)layout.findViewById(R.id.auth_img_logo);

        Button btnSignUp = (Button) layout.findViewById(R.id.auth_btn_create_account);
        Button btnLogin = (Button) layout.findViewById(R.id.auth_btn_sign_in);
        btnSignUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // overridePendingTransition is called right after startActivity so the new
                // activity enters from the right and this one leaves to the left.
                Intent intent = new Intent(getActivity(), FSAuthCreateAccountActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FSAuthLoginActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.anim_enter_from_right, R.anim.anim_leave_to_left);
            }
        });

        return layout;
    }


    @Override
    public void onStart() {
        super.onStart();

        // Only an exact, case-sensitive match with "hunting" picks the hunting logo; any other
        // value shows the default logo, chosen again on every start.
        boolean isHunting = this.getResources().getString(R.string.sport).equals("hunting");

        if (isHunting) {
            mImgLogo.setImageResource(R.drawable.hs_logo_white);
        } else {
            mImgLogo.setImageResource(R.drawable.logo_white);
        }
    }
}
