/*
 * Shows the account-creation form and relays user actions to the hosting activity, which it casts
 * to the delegate interface in onAttach. onCreateView binds every widget, wires the buttons and
 * editor action to delegate calls, then asks the delegate for data, so setData can fill the text
 * fields and checkbox at once. Region and image path are only stored by setData, setRegion and
 * setImage, and are drawn into the views in the next onStart. The getters read the live widgets
 * and return "" (or false) before the view exists.
 */
package com.lorveno.common.fragments;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorveno.common.R;

/**
 * Fragment for account creation screen
 */
public class FSAuthCreateAccountFragment extends Fragment {

    /**
     * Widget references stay null until onCreateView runs; setData and setInputEnabled use them
     * without checks and throw NullPointerException if called earlier.
     */
    private TextView mTxtEmail = null;
    private TextView mTxtUsername  = null;
    private TextView mTxtPassword  = null;
    private TextView mTxtConfirmPassword  = null;
    private TextView mTxtRegion  = null;
    private TextView mTxtTermsOfServiceLink = null;
    private TextView mTxtPrivacyPoliciesLink = null;
    private ImageView mImgImage = null;
    private Button mBtnSelectImage = null;
    private Button mBtnSelectRegion = null;
    private CheckBox mChkOptIn = null;
    private TextView mTxtOptIn = null;

    /**
     * Pending values that are not shown until onStart: a null region shows the select_region
     * placeholder text, and a null image path leaves whatever image was shown before.
     */
    private String mRegionString = null;
    private String mImagePath = null;

    /**
     * Interface for activities that use this fragment
     */
    public interface FSAuthCreateAccountFragmentInterface {
        public void FSAuthCreateAccountFragment_userDidSelectImage();
        public void FSAuthCreateAccountFragment_userDidSelectRegion();
        public void FSAuthCreateAccountFragment_userDidPressDone();
        public void FSAuthCreateAccountFragment_needsData();
    }

    /**
     * The host activity is taken as the delegate; every call through it is null-checked, since it
     * stays null before onAttach.
     */
    FSAuthCreateAccountFragmentInterface mDelegate = null;

    public FSAuthCreateAccountFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement
        // FSAuthCreateAccountFragmentInterface.
        mDelegate = (FSAuthCreateAccountFragmentInterface) this.getActivity();
    }

    /**
     * Text fields and the checkbox are written immediately, but image path and region are only
     * stored and appear after the next onStart.
     */
    public void setData(String password, String confirmPassword, String username, String email, String imagePath, String region, boolean optIn) {
        mTxtEmail.setText(email);
        mTxtUsername.setText(username);
        mTxtPassword.setText(password);
        mTxtConfirmPassword.setText(confirmPassword);
        mChkOptIn.setChecked(optIn);
        mImagePath = imagePath;
        mRegionString = region;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mRegionString != null) {
            mTxtRegion.setText(mRegionString);
        } else {
            mTxtRegion.setText(this.getResources().getString(R.string.select_region));
        }

        // The file is decoded on each onStart, and the select-image button's label is blanked once
        // a path is set; it is never restored here.
        if (mImagePath != null) {
            mImgImage.setImageBitmap(BitmapFactory.decodeFile(mImagePath));
            mBtnSelectImage.setText("");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        ViewGroup layout;
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        layout = (ViewGroup) inflater.inflate(R.layout.auth_create_account, container, false);

        if (layout == null) {
            return null;
        }

        mTxtTermsOfServiceLink = (TextView)layout.findViewById(R.id.auth_create_terms_of_service);
        // LinkMovementMethod makes links in the text respond to taps.
        mTxtTermsOfServiceLink.setMovementMethod(LinkMovementMethod.getInstance());

        mTxtPrivacyPoliciesLink = (TextView)layout.findViewById(R.id.auth_create_privacy_policies);
        mTxtPrivacyPoliciesLink.setMovementMethod(LinkMovementMethod.getInstance());

        mTxtEmail = (TextView)layout.findViewById(R.id.auth_create_email);
        mTxtUsername = (TextView)layout.findViewById(R.id.auth_create_username);
        mTxtConfirmPassword = (TextView)layout.findViewById(R.id.auth_create_confirm_password);
        mTxtPassword = (TextView)layout.findViewById(R.id.auth_create_password);

        // Only the IME send action submits the form and is consumed; any other action returns
        // false so the default editor handling still runs.
        mTxtConfirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener(){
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

        mTxtRegion = (TextView)layout.findViewById(R.id.auth_create_selected_region);
        mBtnSelectImage = (Button)layout.findViewById(R.id.auth_create_select_image);
        mBtnSelectRegion = (Button)layout.findViewById(R.id.auth_create_region);
        mImgImage = (ImageView)layout.findViewById(R.id.auth_create_image);
        mBtnSelectImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mDelegate != null) {
                    mDelegate.FSAuthCreateAccountFragment_userDidSelectImage();
                }
            }
        });
        mBtnSelectRegion.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mDelegate != null) {
                    mDelegate.FSAuthCreateAccountFragment_userDidSelectRegion();
                }
            }
        });

        mChkOptIn = (CheckBox)layout.findViewById(R.id.auth_create_opt_in_checkbox);
        mTxtOptIn = (TextView)layout.findViewById(R.id.auth_create_opt_in_text);
        // Tapping the label flips the checkbox, e.g. unchecked becomes checked.
        mTxtOptIn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mChkOptIn.setChecked(mChkOptIn.isChecked() == false);
            }
        });
        
        // Requested last so a delegate that calls setData from here finds every widget already
        // bound.
        if (mDelegate != null) {
            mDelegate.FSAuthCreateAccountFragment_needsData();
        }

        return layout;
    }

    private void userDidPressSend() {
        if (mDelegate != null) {
            mDelegate.FSAuthCreateAccountFragment_userDidPressDone();
        }
    }

    /**
     * Each getter returns "" when the view has not been created or its text is null.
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

    public String getConfirmPassword() {
        String text = "";

        if (mTxtConfirmPassword != null && mTxtConfirmPassword.getText() != null) {
            text = mTxtConfirmPassword.getText().toString();
        }

        return text;
    }
    
    public String getUsername() {
        String text = "";

        if (mTxtUsername != null && mTxtUsername.getText() != null) {
            text = mTxtUsername.getText().toString();
        }

        return text;
    }
    
    /**
     * Reads the displayed text, so when no region was chosen it returns the localized
     * select_region placeholder after onStart rather than "".
     */
    public String getRegion() {
        String text = "";

        if (mTxtRegion != null && mTxtRegion.getText() != null) {
            text = mTxtRegion.getText().toString();
        }

        return text;
    }

    /**
     * False both when unchecked and before the view exists.
     */
    public boolean getOptIn() {
        return mChkOptIn != null && mChkOptIn.isChecked();
    }

    /**
     * Takes effect only at the next onStart.
     */
    public void setRegion(String region) {
        mRegionString = region;
    }
    
    public void setImage(String image) {
        mImagePath = image;
    }

    /**
     * Must be called after onCreateView; when disabling, the four text fields also drop focus.
     */
    public void setInputEnabled(boolean enabled) {
        mTxtEmail.setEnabled(enabled);
        mTxtPassword.setEnabled(enabled);
        mTxtConfirmPassword.setEnabled(enabled);
        mTxtUsername.setEnabled(enabled);
        mTxtRegion.setEnabled(enabled);
        mBtnSelectImage.setEnabled(enabled);
        mBtnSelectRegion.setEnabled(enabled);
        mTxtTermsOfServiceLink.setEnabled(enabled);
        mTxtPrivacyPoliciesLink.setEnabled(enabled);
        mChkOptIn.setEnabled(enabled);
        mTxtOptIn.setEnabled(enabled);

        if (enabled == false) {
            mTxtEmail.clearFocus();
            mTxtPassword.clearFocus();
            mTxtConfirmPassword.clearFocus();
            mTxtUsername.clearFocus();
        }
    }
}
