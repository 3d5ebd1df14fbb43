/*
 * Binds one Blert to a text-only row showing the author's avatar, name and post age, plus a title,
 * body and cred and comment counts. A double tap gives cred. setBlert fills the views and starts
 * the avatar request that imageReceived completes. It also registers mCredValueReceiver for the
 * Blert and builds the gesture detector that onTouchEvent feeds. Giving cred is a two-step
 * exchange with FSCredHelper: a lookup started by the double tap, then a set request whose
 * confirmed result updates the stored count. setBlert has to run before any touch reaches the row.
 */
package com.lorveno.common.views;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorveno.common.R;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.fragments.FSBlertMainInterfaces;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.utilities.FSUtil;
import com.lorveno.common.web.FSCredHelper;
import com.lorveno.common.web.FSObjectManager;
import com.lorveno.common.web.FSPictureAPIHelper;

import java.util.Date;

public class FSBlertTextViewCell extends RelativeLayout implements 
        FSPictureAPIHelper.PictureServiceHelperCallback {
    
    /**************************************************
     *                DECLARATIONS  
     **************************************************/

    public class DoubleTapListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            // Only the lifting event of the second tap starts a lookup, and only when
            // promptIfNotAuthenticated returns true. The context must be an Activity for the cast
            // to succeed.
            if (e.getActionMasked() == MotionEvent.ACTION_UP &&
                    FSAuthController.getInstance().promptIfNotAuthenticated((Activity)FSBlertTextViewCell.this.getContext())) {
                // Fetch Cred for the Blert
                mCredGetId = FSCredHelper.getInstance().getValue(mBlert.getId());
            }
            return true;
        }  
        
        @Override  
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Fires only when no second tap follows; the first argument is the listener object,
            // not the cell.
            if (mDelegate != null) {
                mDelegate.BlertMainFragmentCallback_blertSelected(this, FSBlertTextViewCell.this.getBlert());
            }
            return true;
        }
        
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

    }
    
    /**************************************************
     *                PROPERTIES  
     **************************************************/
    
    private GestureDetector mDetector;

    private FSBlertMainInterfaces.BlertMainFragmentCallback mDelegate = null;
    
    private FSObject_Blert mBlert = null;
    private String mUserPhotoId = null;
    /**
     * Fetch ids of the pending lookup and set requests. A broadcast is acted on only when its
     * fetch id equals one of them, and each is cleared once handled.
     */
    private String mCredGetId = null;
    private String mCredSetId = null;
    /**************************************************
     *                METHODS  
     **************************************************/
    
    public FSBlertTextViewCell(Context context) {
        super(context);
    }
    
    public FSBlertTextViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public FSBlertTextViewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**************************************************
     *                BLERT ACCESS  
     **************************************************/

    public FSObject_Blert getBlert() {
        return mBlert;
    }
    
    /**************************************************
     *                TOUCH MONITORING
     **************************************************/

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Pass it on to the detector
        this.mDetector.onTouchEvent(event);
        // Consumes every touch so the row gets the full gesture; mDetector stays null until
        // setBlert has run.
        return true;
    }
    
    /**************************************************
     *                CRED 
     **************************************************/
    
    @Override
    protected void onDetachedFromWindow() {
        // Stops cred broadcasts from reaching a row that is no longer attached.
        FSCredHelper.getInstance().unregisterValueReceiver(mCredValueReceiver);
        super.onDetachedFromWindow(); 
    }
    
    private BroadcastReceiver mCredValueReceiver = new BroadcastReceiver() { 
        @Override 
        public void onReceive(Context context, Intent intent) { 
            // Reads the cred value, the Blert id and the fetch id of the request being answered
            // from the broadcast.
            boolean hasUserGivenCred = FSCredHelper.getInstance().getValue(intent);
            int id = FSCredHelper.getInstance().getId(intent);
            String fetchId = FSCredHelper.getInstance().getFetchId(intent);
            // Reply to the lookup. Without existing cred, a set request is sent for the
            // broadcast's Blert id; otherwise a toast says the Blert was already credded.
            if (mCredGetId != null && 
                    mCredGetId.equals(fetchId)) {
                // Fetched whether the user has given cred
                if (!hasUserGivenCred) {
                    // Give the user cred for this Blert
                    mCredSetId = FSCredHelper.getInstance().setValue(id, true);
                } else {
                    // Alert that it's already been credded
                    Toast toast = Toast.makeText(getContext(), "You have already credded this Blert.", Toast.LENGTH_SHORT);
                    toast.show();
                }
                mCredGetId = null;
            } else if (mCredSetId != null && 
                    mCredSetId.equals(fetchId)) {
                // The user has given cred to the blert
                int newCred = 0;
                // The set reply's value decides the step: true adds one and false removes one, so
                // a count of 7 becomes 8 or 6.
                if (hasUserGivenCred) {
                    newCred = mBlert.getCredCount()+1;
                } else {
                    newCred = mBlert.getCredCount()-1;
                }
                mBlert.setCredCount(newCred);
                mBlert.setUpdatedAt(new Date());
                FSObjectManager.getInstance().updateBlert(mBlert);
                // Success is announced only here, once the set request has been answered.
                FSCredHelper.getInstance().alertUserOfSuccess();
                mCredSetId = null;
                TextView credCountText = (TextView)findViewById(R.id.text_cell_cred);
                credCountText.setText(String.format("%d", getBlert().getCredCount()));
            }
        } 
    };
    
    /**************************************************
     *                IMAGE SERVICE HELPER  
     **************************************************/
    @Override
    public void imageReceived(String id, int resultCode, Bitmap bmp) {
        if (mUserPhotoId != null && 
                mUserPhotoId.equals(id)) {
            ImageView image = (ImageView)this.findViewById(R.id.text_cell_user_image);
            if (image != null) {
                image.setImageBitmap(bmp);
            }
        }
    }

    /**************************************************
     *                BLERT ACCESS  
     **************************************************/

    public void setBlert(FSObject_Blert blert, FSBlertMainInterfaces.BlertMainFragmentCallback delegate, Context context) {

        // The Blert must be non-null. A Blert with the current id is not rebound, leaving the
        // views and pending requests as they are.
        if (mBlert == null || blert.getId() != mBlert.getId()) {
            mDelegate = delegate;
            mBlert = blert;
            
            // Register Double-Tap listener
            DoubleTapListener listener = new DoubleTapListener();
            // A new detector per Blert; setOnDoubleTapListener routes double taps and confirmed
            // single taps to the listener.
            mDetector = new GestureDetector(this.getContext(), listener);
            mDetector.setOnDoubleTapListener(listener);
            
            // Unregistering before registering keeps the receiver held once. Clearing the fetch
            // ids makes replies for the previous Blert fall through.
            FSCredHelper.getInstance().unregisterValueReceiver(mCredValueReceiver);
            mCredGetId = null;
            mCredSetId = null;
            FSCredHelper.getInstance().registerValueReceiver(mBlert.getId(), mCredValueReceiver);
            
            // Detaches from the previous avatar request and blanks the recycled avatar.
            FSPictureAPIHelper.getInstance().removeListener(this, mUserPhotoId);
            ImageView userImage = (ImageView)this.findViewById(R.id.text_cell_user_image);
            userImage.setImageBitmap(null);

            TextView credCountText = (TextView)findViewById(R.id.text_cell_cred);
            credCountText.setText(String.format("%d", getBlert().getCredCount()));
            TextView commentCountText = (TextView)findViewById(R.id.text_cell_comment);
            commentCountText.setText(String.format("%d", getBlert().getCommentCount()));
            
            TextView userNameText = (TextView)findViewById(R.id.text_cell_user_name);
            // The user, and later its avatar, are dereferenced without checks, so each Blert shown
            // here needs both.
            userNameText.setText(this.getBlert().getUser().getName());
            TextView blertAgoText = (TextView)findViewById(R.id.text_cell_time_ago);
            blertAgoText.setText(FSUtil.relativeDateString(this.getBlert().getCreatedAt()));
            
            TextView titleText = (TextView)findViewById(R.id.text_cell_title);
            // The Blert's secondary text is what fills the title line.
            titleText.setText(this.getBlert().getSecondaryText());
            
            TextView bodyText = (TextView)findViewById(R.id.text_cell_body);
            bodyText.setText(this.getBlert().getBody());
            
            // User Image
            Bitmap userPhoto = FSPictureAPIHelper.getInstance().getImageFromCache(this.getBlert().getUser().getAvatar().getStamp());
            // A cached avatar is drawn at once; otherwise the request id is kept so imageReceived
            // can match the reply.
            if (userPhoto != null) {
                ImageView userPhotoImage = (ImageView)this.findViewById(R.id.text_cell_user_image);
                userPhotoImage.setImageBitmap(userPhoto);
            } else {
                mUserPhotoId = FSPictureAPIHelper.getInstance().getImage(context, this, this.getBlert().getUser().getAvatar().getStamp(), true, true);
            }
        }
    }
    
}
