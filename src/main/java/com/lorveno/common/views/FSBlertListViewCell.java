/*
 * Binds one Blert to a full-width list row with photo, avatar, place, species, counters and
 * badges, and turns a double tap into giving cred. setBlert fills the views and starts image
 * requests that imageReceived completes. It also registers mCredValueReceiver for the Blert and
 * builds the gesture detector that onTouchEvent feeds. Giving cred takes two broadcasts: a double
 * tap asks FSCredHelper whether cred was given; if not, the receiver asks to set it and then
 * applies the confirmed change to the stored count. setBlert must run before touches arrive, and
 * onDetachedFromWindow drops the receiver.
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
import android.view.View;
import android.widget.Button;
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

public class FSBlertListViewCell extends RelativeLayout implements 
        FSPictureAPIHelper.PictureServiceHelperCallback {
    
    /**************************************************
     *                DECLARATIONS  
     **************************************************/

    public class DoubleTapListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            // onDoubleTapEvent is called for every event of the second tap, so checking ACTION_UP
            // starts one cred lookup per double tap, and only when promptIfNotAuthenticated
            // returns true. The context is cast to Activity, so the row must be inflated with an
            // Activity context. The returned fetch id is matched later in mCredValueReceiver.
            if (e.getActionMasked() == MotionEvent.ACTION_UP &&
                    FSAuthController.getInstance().promptIfNotAuthenticated((Activity)FSBlertListViewCell.this.getContext())) {
                // Fetch Cred for the Blert
                mCredGetId = FSCredHelper.getInstance().getValue(mBlert.getId());
            }
            return true;
        }  
        
        @Override  
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A single tap is confirmed only when no second tap follows, so selection never fires
            // on a double tap. The first argument passed here is the listener object, not the
            // cell.
            if (mDelegate != null) {
                mDelegate.BlertMainFragmentCallback_blertSelected(this, FSBlertListViewCell.this.getBlert());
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
    /**
     * Request ids for the main photo and the avatar; imageReceived routes each bitmap by comparing
     * against them.
     */
    private String mBlertPhotoId = null;
    private String mUserPhotoId = null;
    /**
     * Fetch id of the pending has-the-user-given-cred lookup; cleared once its answer arrives.
     */
    private String mCredGetId = null;
    /**
     * Fetch id of the pending request that sets cred; cleared once its result has been applied.
     */
    private String mCredSetId = null;
    /**************************************************
     *                METHODS  
     **************************************************/
    
    public FSBlertListViewCell(Context context) {
        super(context);
    }
    
    public FSBlertListViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public FSBlertListViewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * mDetector is created in setBlert, so a touch before the first setBlert would reach a null
     * detector.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Pass it on to the detector
        this.mDetector.onTouchEvent(event);
        // Returning true consumes every touch, so the row receives the whole gesture; the
        // detector's own result is ignored.
        return true;
    }
    
    @Override
    protected void onDetachedFromWindow() {
        // Unregistering before the view goes away keeps cred broadcasts from reaching a detached
        // row.
        FSCredHelper.getInstance().unregisterValueReceiver(mCredValueReceiver);
        super.onDetachedFromWindow(); 
    }

    /**************************************************
     *                CRED 
     **************************************************/
    
    private BroadcastReceiver mCredValueReceiver = new BroadcastReceiver() { 
        @Override 
        public void onReceive(Context context, Intent intent) { 
            // Each broadcast carries the cred value, the Blert id and the fetch id of the request
            // it answers; only fetch ids this row issued are acted on.
            boolean hasUserGivenCred = FSCredHelper.getInstance().getValue(intent);
            int id = FSCredHelper.getInstance().getId(intent);
            String fetchId = FSCredHelper.getInstance().getFetchId(intent);
            // Reply to the lookup. If no cred was given yet, a set request is sent for the Blert
            // id from the broadcast, and success is announced at once, before that request is
            // answered. Otherwise a toast says the Blert was already credded.
            if (mCredGetId != null && 
                    mCredGetId.equals(fetchId)) {
                // Fetched whether the user has given cred
                if (!hasUserGivenCred) {
                    // Give the user cred for this Blert
                    mCredSetId = FSCredHelper.getInstance().setValue(id, true);
                    FSCredHelper.getInstance().alertUserOfSuccess();
                } else {
                    // Alert that it's already been credded
                    Toast toast = Toast.makeText(getContext(), "You have already credded this Blert.", Toast.LENGTH_SHORT);
                    toast.show();
                }
                // Clearing the id makes any repeated reply to the same lookup fall through both
                // branches.
                mCredGetId = null;
            } else if (mCredSetId != null && 
                    mCredSetId.equals(fetchId)) {
                // The user has given cred to the blert
                int newCred = 0;
                // The reply to the set request carries the resulting value: true adds one and
                // false takes one away, so a count of 4 becomes 5 or 3.
                if (hasUserGivenCred) {
                    newCred = mBlert.getCredCount()+1;
                } else {
                    newCred = mBlert.getCredCount()-1;
                }
                mBlert.setCredCount(newCred);
                mBlert.setUpdatedAt(new Date());
                // The changed Blert, with a fresh updated time, is handed to the object manager
                // before the label is redrawn from it.
                FSObjectManager.getInstance().updateBlert(mBlert);
                mCredSetId = null;
                TextView credCountText = (TextView)findViewById(R.id.text_cred_count);
                credCountText.setText(String.format("%d", getBlert().getCredCount()));
            }
        } 
    };
    
    /**************************************************
     *                IMAGE SERVICE HELPER  
     **************************************************/
    @Override
    public void imageReceived(String id, int resultCode, Bitmap bmp) {
        // Each id is checked on its own, so the photo and avatar requests can finish in any order,
        // and replies for a previous binding are ignored.
        if (mBlertPhotoId != null && 
                mBlertPhotoId.equals(id)) {
            ImageView image = (ImageView)this.findViewById(R.id.image_main);
            if (image != null) {
                image.setImageBitmap(bmp);
            }
        } else if (mUserPhotoId != null && 
                mUserPhotoId.equals(id)) {
            ImageView image = (ImageView)this.findViewById(R.id.image_user);
            if (image != null) {
                image.setImageBitmap(bmp);
            }
        }
    }
    /**************************************************
     *                BLERT ACCESS  
     **************************************************/

    public void setBlert(FSObject_Blert blert, FSBlertMainInterfaces.BlertMainFragmentCallback delegate, Context context) {

        // The new Blert is dereferenced here, so callers pass a non-null Blert. Rebinding a Blert
        // with the current id leaves the row untouched.
        if (mBlert == null || blert.getId() != mBlert.getId()) {
            mDelegate = delegate;
            mBlert = blert;
            
            // Unregistering first keeps the receiver from being registered twice. Clearing both
            // fetch ids drops replies meant for the previous Blert.
            FSCredHelper.getInstance().unregisterValueReceiver(mCredValueReceiver);
            mCredGetId = null;
            mCredSetId = null;
            FSCredHelper.getInstance().registerValueReceiver(mBlert.getId(), mCredValueReceiver);
            
            // Register Double-Tap listener
            DoubleTapListener listener = new DoubleTapListener();
            // A fresh detector is built for each new Blert; setOnDoubleTapListener is what routes
            // double taps and confirmed single taps to the listener.
            mDetector = new GestureDetector(this.getContext(), listener);
            mDetector.setOnDoubleTapListener(listener);
            
            // Clear images
            FSPictureAPIHelper.getInstance().removeListener(this, mUserPhotoId);
            // Detaches from the previous image requests and blanks both images, so a recycled row
            // never shows the last Blert's pictures.
            ImageView userImage = (ImageView)this.findViewById(R.id.image_user);
            userImage.setImageBitmap(null);
            FSPictureAPIHelper.getInstance().removeListener(this, mBlertPhotoId);
            ImageView blertImage = (ImageView)this.findViewById(R.id.image_main);
            blertImage.setImageBitmap(null);
            
            TextView cityStateText = (TextView)findViewById(R.id.text_city_state);
            String cityStateString = "";
            // Builds "name, state". With only a name the text ends in ", "; with only a state it
            // is the state alone; without a waterbody it is empty.
            if (this.getBlert().getWaterbody() != null) {
                if (this.getBlert().getWaterbody().getName() != null) {
                    cityStateString += this.getBlert().getWaterbody().getName() + ", ";
                }
                if (this.getBlert().getWaterbody().getState() != null) {
                    cityStateString += this.getBlert().getWaterbody().getState();
                }
            }
            cityStateText.setText(cityStateString);
            
            TextView fishText = (TextView)findViewById(R.id.text_fish_type);
            if (this.getBlert().getSpecie() != null) {
                fishText.setText(this.getBlert().getSpecie().getName());
            } else {
                fishText.setText("");
            }
            
            TextView credCountText = (TextView)findViewById(R.id.text_cred_count);
            // Counts are formatted with the default locale.
            credCountText.setText(String.format("%d", getBlert().getCredCount()));
            TextView commentCountText = (TextView)findViewById(R.id.text_comment_count);
            commentCountText.setText(String.format("%d", getBlert().getCommentCount()));
            
            // Assign user info
            TextView userNameText = (TextView)findViewById(R.id.text_user_name);
            // The user, and below it the avatar, are dereferenced without checks, so every Blert
            // shown here needs both.
            userNameText.setText(this.getBlert().getUser().getName());
            TextView blertAgoText = (TextView)findViewById(R.id.text_time_ago);
            blertAgoText.setText(FSUtil.relativeDateString(this.getBlert().getCreatedAt()));
            
            // Assign display items
            int numberOfItemsHidden = 0;
            // Each false flag hides its badge and bumps numberOfItemsHidden, which decides below
            // whether the container shows at all.
            ImageView hasIntelImage = (ImageView)this.findViewById(R.id.img_top_intel);
            if (mBlert.getHasIntel()) {
                hasIntelImage.setVisibility(View.VISIBLE);
            } else {
                hasIntelImage.setVisibility(View.INVISIBLE);
                numberOfItemsHidden++;
            }
            
            ImageView completeImage = (ImageView)this.findViewById(R.id.img_top_complete);
            if (mBlert.getIsComplete()) {
                completeImage.setVisibility(View.VISIBLE);
            } else {
                completeImage.setVisibility(View.INVISIBLE);
                numberOfItemsHidden++;
            }
            
            ImageView locationPublicImage = (ImageView)this.findViewById(R.id.img_top_location_shared);
            if (mBlert.getLocationPublic()) {
                locationPublicImage.setVisibility(View.VISIBLE);
            } else {
                locationPublicImage.setVisibility(View.INVISIBLE);
                numberOfItemsHidden++;
            }
            
            RelativeLayout detailsContainerView = (RelativeLayout)findViewById(R.id.view_details_container);
            // With all three flags false the whole details container is hidden; a single true flag
            // keeps it visible.
            if (numberOfItemsHidden == 3) {
                detailsContainerView.setVisibility(View.INVISIBLE);
            } else {
                detailsContainerView.setVisibility(View.VISIBLE);
            }

            // Set the details button for delegate calls
            Button detailsButton = (Button)findViewById(R.id.button_see_details);
            // The listener reads mDelegate at click time, so a null delegate makes the button do
            // nothing. The first argument passed is the listener object.
            detailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mDelegate != null) {
                        mDelegate.BlertMainFragmentCallback_blertSelected(this, FSBlertListViewCell.this.getBlert());
                    }
                }
                
            });
            
            // User image
            Bitmap userPhoto = FSPictureAPIHelper.getInstance().getImageFromCache(this.getBlert().getUser().getAvatar().getStamp());
            if (userPhoto != null) {
                ImageView userPhotoImage = (ImageView)this.findViewById(R.id.image_user);
                userPhotoImage.setImageBitmap(userPhoto);
            } else {
                mUserPhotoId = FSPictureAPIHelper.getInstance().getImage(context, this, this.getBlert().getUser().getAvatar().getStamp(), true, true);
            }

            // Load the image
            String blertImagePath = null;
            // A tip image for location tips, else the first photo, else nothing. The row uses each
            // image's full-size url.
            if (this.getBlert().isLocationTip() &&
                    this.getBlert().getWaterbody() != null && 
                    this.getBlert().getWaterbody().getTipImage() != null) {
                blertImagePath = this.getBlert().getWaterbody().getTipImage().getUrl(); 
            } else if (this.getBlert().getPhotos().size() > 0) {
                blertImagePath = this.getBlert().getPhotos().get(0).getUrl(); 
            }
            if (blertImagePath != null) {
                // A cache hit is drawn immediately; otherwise the request id is kept so
                // imageReceived can match the reply.
                Bitmap blertPhoto = FSPictureAPIHelper.getInstance().getImageFromCache(blertImagePath);
                if (blertPhoto != null) {
                    ImageView blertPhotoImage = (ImageView)this.findViewById(R.id.image_main);
                    blertPhotoImage.setImageBitmap(blertPhoto);
                } else {
                    mBlertPhotoId = FSPictureAPIHelper.getInstance().getImage(context, this, blertImagePath, true, true);
                }
            }

        }
    }

    public FSObject_Blert getBlert() {
        return mBlert;
    }

}
