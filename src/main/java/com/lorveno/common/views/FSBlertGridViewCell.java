/*
 * Binds one Blert to a grid tile. setBlert fills the main thumbnail and four status badges and
 * wires the select button. imageReceived fills the thumbnail later when it was not already cached.
 * The two share mBlertPhotoId, the request id returned by FSPictureAPIHelper.getImage, so an image
 * for an earlier Blert is dropped. setEnableFeatured has to be called before setBlert to affect
 * the featured badge, because the flag is read only while a new Blert is bound.
 */
package com.lorveno.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorveno.common.R;
import com.lorveno.common.fragments.FSBlertMainInterfaces;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.web.FSPictureAPIHelper;

public class FSBlertGridViewCell extends RelativeLayout implements 
        FSPictureAPIHelper.PictureServiceHelperCallback {
    
    /**************************************************
     *                PROPERTIES  
     **************************************************/

    FSObject_Blert mBlert = null;

    /**
     * Id of the pending thumbnail request; imageReceived accepts only a bitmap whose id equals it.
     * It is left unchanged when the thumbnail comes straight from the cache.
     */
    String mBlertPhotoId = null;
    
    FSBlertMainInterfaces.BlertMainFragmentCallback mDelegate = null;
    
    /**
     * Lets a host hide the featured badge even for featured Blerts; by default the badge is shown.
     */
    boolean mEnableFeatured = true;

    /**************************************************
     *                METHODS  
     **************************************************/
    
    public FSBlertGridViewCell(Context context) {
        super(context);
    }
    
    public FSBlertGridViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public FSBlertGridViewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setEnableFeatured(boolean enable) {
        mEnableFeatured = enable;
    }

    /**************************************************
     *                IMAGE SERVICE HELPER  
     **************************************************/

    @Override
    public void imageReceived(String id, int resultCode, Bitmap bmp) {
        // Comparing ids keeps a callback for a request made by an earlier binding of this recycled
        // tile from overwriting the current thumbnail.
        if (mBlertPhotoId != null && 
                mBlertPhotoId.equals(id)) {
            ImageView image = (ImageView)this.findViewById(R.id.image_main);
            if (image != null) {
                image.setImageBitmap(bmp);
            }
        }
    }
    
    /**************************************************
     *                BLERT ACCESS  
     **************************************************/
    
    public void setBlert(FSObject_Blert blert, FSBlertMainInterfaces.BlertMainFragmentCallback delegate, Context context) {

        // Binding null, or a Blert with the current id, changes nothing, so the views, listeners
        // and any pending request stay as they were.
        if (blert != null && (mBlert == null || blert.getId() != mBlert.getId())) {
            mDelegate = delegate;
            mBlert = blert;
            
            // Stops listening for the previous request and blanks the recycled thumbnail before
            // the new one is chosen.
            FSPictureAPIHelper.getInstance().removeListener(this, mBlertPhotoId);
            ImageView image = (ImageView)this.findViewById(R.id.image_main);
            image.setImageBitmap(null);
            
            // Assign display items
            ImageView hasIntelImage = (ImageView)this.findViewById(R.id.image_intel);
            if (mBlert.getHasIntel()) {
                hasIntelImage.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps each badge's space, so the tile layout does not
                // shift between Blerts.
                hasIntelImage.setVisibility(View.INVISIBLE);
            }
            
            ImageView featuredImage = (ImageView)this.findViewById(R.id.image_featured);
            if (mBlert.getFeatured() && mEnableFeatured) {
                featuredImage.setVisibility(View.VISIBLE);
            } else {
                featuredImage.setVisibility(View.INVISIBLE);
            }
            
            ImageView completeImage = (ImageView)this.findViewById(R.id.image_complete);
            if (mBlert.getIsComplete()) {
                completeImage.setVisibility(View.VISIBLE);
            } else {
                completeImage.setVisibility(View.INVISIBLE);
            }
            
            ImageView locationPublicImage = (ImageView)this.findViewById(R.id.image_location_shared);
            if (mBlert.getLocationPublic()) {
                locationPublicImage.setVisibility(View.VISIBLE);
            } else {
                locationPublicImage.setVisibility(View.INVISIBLE);
            }

            // Load the image
            String blertImage = null;
            // A location tip whose waterbody has a tip image shows that image; otherwise the first
            // photo is used. With neither, no request is made and the thumbnail stays blank. The
            // grid uses the thumb-sized variant.
            if (this.getBlert().isLocationTip() &&
                    this.getBlert().getWaterbody() != null && 
                    this.getBlert().getWaterbody().getTipImage() != null) {
                blertImage = this.getBlert().getWaterbody().getTipImage().getThumb(); 
            } else if (this.getBlert().getPhotos().size() > 0) {
                blertImage = this.getBlert().getPhotos().get(0).getThumb(); 
            }
            if (blertImage != null) {
                // A cache hit is drawn at once; a miss starts a fetch whose bitmap later arrives
                // through imageReceived.
                Bitmap blertPhoto = FSPictureAPIHelper.getInstance().getImageFromCache(blertImage);
                if (blertPhoto != null) {
                    ImageView blertPhotoImage = (ImageView)this.findViewById(R.id.image_main);
                    blertPhotoImage.setImageBitmap(blertPhoto);
                } else {
                    mBlertPhotoId = FSPictureAPIHelper.getInstance().getImage(context, this, blertImage, true, true);
                }
            }
            
            // Without a delegate no click listener is set, so the select button has nothing to
            // report to.
            if (mDelegate != null) {
                // Connect selection button
                Button userSelected = (Button)this.findViewById(R.id.select_button);
                userSelected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        userSelectedCell();
                    }
                });
            }

        }
    }
    /**
     * Reports this cell and its Blert to the delegate, and does nothing when no delegate was
     * given.
     */
    public void userSelectedCell() {
        if (mDelegate != null) {
            mDelegate.BlertMainFragmentCallback_blertSelected(this, this.getBlert());
        }
    }

    public FSObject_Blert getBlert() {
        return mBlert;
    }

}
