/*
 * Shows the login form and tells the hosting activity when the user submits through the keyboard's
 * send action. Email and password are kept in two string fields that are written to the
 * instance-state bundle under "email" and "password". They are read back in onCreate and again in
 * onViewStateRestored, and onStart copies them into the text views. onSaveInstanceState first
 * refreshes the fields from the live views.
 */
package com.lorveno.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.lorveno.common.R;

/**
 * Fragment for Login screen
 */
public class FSAuthLoginFragment extends Fragment {
    public interface FSAuthLoginFragmentDelegate {
        void FSAuthLoginFragment_userDidPressDone();
    }

    /**
     * Set in onAttach by casting the activity; ClassCastException if it does not implement
     * FSAuthLoginFragmentDelegate.
     */
    private FSAuthLoginFragmentDelegate mDelegate;

    // UI Elements
    private TextView mTxtEmail = null;
    private TextView mTxtPassword = null;
    private String mEmail = null;
    private String mPassword = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mDelegate = (FSAuthLoginFragmentDelegate)getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a fresh start the fields become "" so onStart writes empty text rather than null.
        if (savedInstanceState == null) {
            mEmail = "";
            mPassword = "";
        } else {
            mEmail = savedInstanceState.getString("email");
            mPassword = savedInstanceState.getString("password");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        ViewGroup layout;
        layout = (ViewGroup) inflater.inflate(R.layout.auth_login, container, false);

        if (layout == null) {
            return null;
        }

        TextView txtLink = (TextView)layout.findViewById(R.id.auth_txt_link);
        txtLink.setMovementMethod(LinkMovementMethod.getInstance());

        mTxtEmail = (TextView)layout.findViewById(R.id.auth_login_email);
        mTxtPassword = (TextView)layout.findViewById(R.id.auth_login_password);
        // Only the IME send action submits and is consumed; other actions fall through to default
        // handling.
        mTxtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean consume = false;
                if(actionId == EditorInfo.IME_ACTION_SEND) {
                    userDidPressSend();
                    consume = true;
                }
                return consume;
            }
        });

        return layout;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Runs after onCreateView and before onStart, so these restored values are what onStart
        // puts into the views.
        if (savedInstanceState != null) {
            mEmail = savedInstanceState.getString("email");
            mPassword = savedInstanceState.getString("password");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The fields are refreshed from the views first, so the bundle holds what is currently
        // typed, or "" if the view was never created.
        mEmail = getEmail();
        mPassword = getPassword();
        savedInstanceState.putString("email", mEmail);
        savedInstanceState.putString("password", mPassword);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Overwrites whatever the views hold with the stored strings each time the fragment
        // starts.
        mTxtEmail.setText(mEmail);
        mTxtPassword.setText(mPassword);
    }

    private void userDidPressSend() {
        if (mDelegate != null) {
            mDelegate.FSAuthLoginFragment_userDidPressDone();
        }
    }

    /**
     * Each getter returns "" before the view exists or when its text is null.
     */
    public String getEmail() {
        String text = "";

        if (mTxtEmail != null && mTxtEmail.getText() != null) {
            text = mTxtEmail.getText().toString();
        }

        return text;
    }

    public String getPassword() {
        String text = "";

        if (mTxtPassword != null && mTxtPassword.getText() != null) {
            text = mTxtPassword.getText().toString();
        }

        return text;
    }

    /**
     * Needs the view to exist; throws NullPointerException if called before onCreateView.
     */
    public void setInputEnabled(boolean enabled) {
        mTxtEmail.setEnabled(enabled);
        mTxtPassword.setEnabled(enabled);
    }
}
