/*
 * Shows the account update form, fills it on request, and hands the user's edits and button
 * presses to the hosting activity through a delegate interface. The host must implement
 * FSAuthUpdateAccountFragmentInterface because onAttach casts the activity to it. onCreateView
 * binds the views and wires the listeners, then asks the delegate for data, and the delegate is
 * expected to answer by calling setData. Region text and the chosen image are kept in fields, so
 * the host can set them while the view is absent and onStart applies them. The host reads the form
 * back through the accessors when Done is pressed.
 */
package com.lorveno.common.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorveno.common.R;
import com.lorveno.common.controllers.FSAuthController;

public class FSAuthUpdateAccountFragment extends Fragment 
{
    // Define the view controller delegate
    //
    public interface FSAuthUpdateAccountFragmentInterface
    {
        /**
         * Called at the end of onCreateView, once every view field is bound, so the host can
         * safely call setData from here.
         */
        public void FSAuthUpdateAccountFragment_needsData();
        public void FSAuthUpdateAccountFragment_userDidPressDone();
        public void FSAuthUpdateAccountFragment_userDidSelectImage();
        public void FSAuthUpdateAccountFragment_userDidSelectRegion();

    }
	
	// Declare instance variables
	//
    private TextView mTxtEmail = null;
    private TextView mTxtUsername = null;
    private EditText mTxtNewPassword = null;
    private EditText mTxtConfirmNewPassword = null;
    private EditText mTxtCurrentPassword = null;
    private EditText mTxtFullName = null;
    private EditText mTxtAboutYourself = null;
    private EditText mTxtBioUrl = null;
    private TextView mTxtRegion = null;
    private TextView mTxtAboutLimit = null;
    private RelativeLayout mTopContainer = null;
    private RelativeLayout mRegionContainer = null;
    private RelativeLayout mAboutYourselfContainer = null;
    private ImageView mImgImage = null;
    private Button mBtnSelectImage = null;
    private Button mBtnSelectRegion = null;
    private Bitmap mImageBmp = null;
    private String mRegionString = null;
    
    /**
     * Set in onAttach. The click and editor callbacks check it for null before use.
     */
    FSAuthUpdateAccountFragmentInterface mDelegate = null;
	
	/**
	 * Lifecycle methods
	 */
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the hosting activity does not implement
		// FSAuthUpdateAccountFragmentInterface.
		mDelegate = (FSAuthUpdateAccountFragmentInterface)getActivity();
	}	

	/**
	 * Public methods
	 */
	public void setData(String newPassword, String confirmNewPassword, String currentPassword, String fullName, String bioLink, String aboutYourself, String regionName, boolean passwordOnly) {
	    // Password-only mode hides the top container and the name, bio, about and region fields,
	    // leaving the three password fields. The view fields must already be bound, or these calls
	    // throw NullPointerException.
	    if (passwordOnly) {
	        mTxtNewPassword.setText(newPassword);
	        mTxtConfirmNewPassword.setText(confirmNewPassword);
	        mTxtCurrentPassword.setText(currentPassword);
	        
	        mTopContainer.setVisibility(View.GONE);
	        mTxtNewPassword.setVisibility(View.VISIBLE);
	        mTxtConfirmNewPassword.setVisibility(View.VISIBLE);
	        mTxtCurrentPassword.setVisibility(View.VISIBLE);
	        
	        mTxtFullName.setVisibility(View.GONE);
	        mTxtBioUrl.setVisibility(View.GONE);
	        mAboutYourselfContainer.setVisibility(View.GONE);
	        mRegionContainer.setVisibility(View.GONE);
	    } else {
	    	// Email and username come from the shared FSAuthController singleton, not from the
	    	// arguments, and getUser() must return a user.
	    	mTxtEmail.setText(FSAuthController.getInstance().getEmail());
	    	mTxtUsername.setText(FSAuthController.getInstance().getUser().getName());
	        mTxtNewPassword.setText(newPassword);
	        mTxtConfirmNewPassword.setText(confirmNewPassword);
	        mTxtCurrentPassword.setText(currentPassword);
	        
	        mTxtFullName.setText(fullName);
	        mTxtAboutYourself.setText(aboutYourself);
	        mTxtBioUrl.setText(bioLink);
	        if (null != aboutYourself) {
	            // The counter shows the length over a fixed 200, for example 37 characters gives
	            // "37 /\n200".
	            mTxtAboutLimit.setText(String.format("%d /\n200", aboutYourself.length()));
	        } else {
	            mTxtAboutLimit.setText("0 /\n200");
	        }
	        // Only stored here. The region label is updated from this field in onStart.
	        mRegionString = regionName;
	        
	        mTopContainer.setVisibility(View.VISIBLE);
	        mTxtNewPassword.setVisibility(View.VISIBLE);
	        mTxtConfirmNewPassword.setVisibility(View.VISIBLE);
	        mTxtCurrentPassword.setVisibility(View.VISIBLE);
	        
	        mTxtFullName.setVisibility(View.VISIBLE);
	        mAboutYourselfContainer.setVisibility(View.VISIBLE);
	        mTxtBioUrl.setVisibility(View.VISIBLE);
	        mRegionContainer.setVisibility(View.VISIBLE);
	    }
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    
	    // Region label priority: a name passed in through setData or setRegionName, then the
	    // current user's saved region, then the "select region" resource text.
	    if (null != mRegionString) {
	        mTxtRegion.setText(mRegionString);
	    } else if (null != FSAuthController.getInstance().getUser().getRegion()) {
	        mTxtRegion.setText(FSAuthController.getInstance().getUser().getRegion().getName());
	    } else {
	        mTxtRegion.setText(getResources().getString(R.string.select_region));
	    }
	    
	    // Reapplies a bitmap chosen earlier, for example one set while the view did not exist, to
	    // the current ImageView.
	    if (null != mImageBmp) {
	        setImage(mImageBmp);
	    }
	}

	public void setImage(String imagePath) {
        // decodeFile returns null for a path it cannot decode, which then clears the image.
        mImageBmp = BitmapFactory.decodeFile(imagePath);
        setImage(mImageBmp);
	}
	
	public void setImage(byte[] imageData) {
	    // A null array throws NullPointerException here.
	    mImageBmp = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
	    setImage(mImageBmp);
	}
	
	public void setImage(Bitmap imageBmp) {
	    // The bitmap is stored even when the view is not created yet, and onStart shows it later.
	    mImageBmp = imageBmp;
	    
	    if (null != mImgImage) {
	        mImgImage.setImageBitmap(imageBmp);
	    }
	}
	
	public void setRegionName(String regionName) {
	    // Does not touch the label. The new name appears on the next onStart.
	    mRegionString = regionName;
	}
	
	public void setInputEnabled(boolean enable) {
	    // Needs the views from onCreateView. The email and username labels are never disabled.
	    mTxtNewPassword.setEnabled(enable);
	    mTxtConfirmNewPassword.setEnabled(enable);
	    mTxtCurrentPassword.setEnabled(enable);
	    
	    mTxtFullName.setEnabled(enable);
	    mTxtAboutYourself.setEnabled(enable);
	    mTxtBioUrl.setEnabled(enable);
	    mTxtRegion.setEnabled(enable);
	    mBtnSelectImage.setEnabled(enable);
	    mBtnSelectRegion.setEnabled(enable);
	    
	    // Focus is cleared only when disabling, so a disabled field does not keep the cursor.
	    // Enabling leaves focus as it is.
	    if (!enable) {
            mTxtNewPassword.clearFocus();
            mTxtConfirmNewPassword.clearFocus();
            mTxtCurrentPassword.clearFocus();
            
            mTxtFullName.clearFocus();
            mTxtAboutYourself.clearFocus();
            mTxtBioUrl.clearFocus();
	    }
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The layout is not attached to the container here. The fragment manager attaches the
        // returned view.
        ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.auth_update_account, container, false);
        if (layout != null) { 
            mTxtEmail = (TextView)layout.findViewById(R.id.auth_update_email);
            mTxtUsername = (TextView)layout.findViewById(R.id.auth_update_username);
            mTxtNewPassword = (EditText)layout.findViewById(R.id.auth_update_password);
            mTxtConfirmNewPassword = (EditText)layout.findViewById(R.id.auth_update_confirm_password);
            mTxtCurrentPassword = (EditText)layout.findViewById(R.id.auth_update_current_password);
            
            mTxtFullName = (EditText)layout.findViewById(R.id.auth_update_full_name);
            mTxtAboutYourself = (EditText)layout.findViewById(R.id.auth_update_about_yourself);
            mTxtBioUrl = (EditText)layout.findViewById(R.id.auth_update_bio);
            mTxtAboutLimit = (TextView)layout.findViewById(R.id.auth_update_about_yourself_size);
            
            mTopContainer = (RelativeLayout)layout.findViewById(R.id.auth_update_top_container);
            mRegionContainer = (RelativeLayout)layout.findViewById(R.id.auth_update_region_container);
            mAboutYourselfContainer = (RelativeLayout)layout.findViewById(R.id.auth_update_about_yourself_container);
            
            mTxtBioUrl.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Only the IME Send action on the bio field counts as Done. Other actions
                    // return false so the system handles them.
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        userDidPressSend();
                        handled = true;
                    }
                    return handled;
                }
            });
            
            // Users who are not gold never see the bio link field at first.
            if (!FSAuthController.getInstance().getUser().isGold()) {
                mTxtBioUrl.setVisibility(View.GONE);
            }
            
            mTxtRegion = (TextView)layout.findViewById(R.id.auth_selected_region);
            mBtnSelectImage = (Button)layout.findViewById(R.id.auth_update_select_image);
            mBtnSelectRegion = (Button)layout.findViewById(R.id.auth_update_home_region);
            
            mImgImage = (ImageView)layout.findViewById(R.id.auth_update_image);
            
            // Image and region picking are both left to the host activity. The fragment only
            // reports the click.
            mBtnSelectImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mDelegate) {
                        mDelegate.FSAuthUpdateAccountFragment_userDidSelectImage();
                    }
                }
            });
            mBtnSelectRegion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mDelegate) {
                        mDelegate.FSAuthUpdateAccountFragment_userDidSelectRegion();
                    }
                }
            });
            mTxtAboutYourself.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // Reads the EditText itself rather than the callback argument, and falls back
                    // to zero length if the text is null.
                    String aboutYourselfTextString = "";
                    if(mTxtAboutYourself != null && mTxtAboutYourself.getText() != null)
                    {
                        aboutYourselfTextString = mTxtAboutYourself.getText().toString();
                    }
                    
                    mTxtAboutLimit.setText(String.format("%d /\n200", aboutYourselfTextString.length()));
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,int count, int after) {}

                @Override
                public void afterTextChanged(Editable s) {}
            });
           
            // Last step of view creation, so every view field is set before the host responds with
            // setData.
            if (null != mDelegate) {
                mDelegate.FSAuthUpdateAccountFragment_needsData();
            }
        }
		
        return layout;
    }
	
	private void userDidPressSend() {
        if (null != mDelegate) {
            mDelegate.FSAuthUpdateAccountFragment_userDidPressDone();
        }
	}

    /**
     * Accessors
     */
    public String getNewPassword()
    {
        // Each accessor returns an empty string, never null, when the view is not created yet or
        // has no text.
        String newPassword = "";
        if(mTxtNewPassword != null && mTxtNewPassword.getText() != null)
        {
        	newPassword = mTxtNewPassword.getText().toString();
        }

        return newPassword;
    }
    public String getConfirmNewPassword()
    {
        String confirmNewPassword = "";
        if(mTxtConfirmNewPassword != null && mTxtConfirmNewPassword.getText() != null)
        {
        	confirmNewPassword = mTxtConfirmNewPassword.getText().toString();
        }

        return confirmNewPassword;
    }
    public String getCurrentPassword()
    {
        String password = "";
        if(mTxtCurrentPassword != null && mTxtCurrentPassword.getText() != null)
        {
        	password = mTxtCurrentPassword.getText().toString();
        }

        return password;
    }
    public String getFullName()
    {
        String fullName = "";
        if(mTxtFullName != null && mTxtFullName.getText() != null)
        {
            fullName = mTxtFullName.getText().toString();
        }

        return fullName;
    }
    public String getAboutYourself()
    {
        String aboutYourself = "";
        if(mTxtAboutYourself != null && mTxtAboutYourself.getText() != null)
        {
            aboutYourself = mTxtAboutYourself.getText().toString();
        }
        
        return aboutYourself;
    }
    public String getBioUrl()
    {
        String bioUrl = "";
        if(mTxtBioUrl != null && mTxtBioUrl.getText() != null)
        {
            bioUrl = mTxtBioUrl.getText().toString();
        }
        
        return bioUrl;
    }
}
