/*
 * Shows one blert as a list cell with its text, cred and comment counts and the author's avatar,
 * and lets a double tap give cred. setBlert rebinds only when the blert id changes, building a new
 * gesture detector and re-registering the cred receiver for that id. A confirmed single tap
 * selects the blert through the delegate. A double tap asks FSCredHelper whether cred was already
 * given; the receiver matches replies by fetch id, sends a set request, and on that reply adjusts
 * the count, saves the blert and updates the label. The avatar comes from the picture cache or
 * from an asynchronous request answered in imageReceived.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorveno.common.R;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.fragments.FSBlertMainInterfaces;
import com.lorveno.common.objects.FSObject_Blert;
import com.lorveno.common.web.FSCredHelper;
import com.lorveno.common.web.FSObjectManager;
import com.lorveno.common.web.FSPictureAPIHelper;

import java.util.Date;

public class FSLocationTipViewCell extends RelativeLayout implements FSPictureAPIHelper.PictureServiceHelperCallback
{
	// ----------------------------------------------------------------------------
	//
	// Public Properties
	//
	// ----------------------------------------------------------------------------
	
	public FSObject_Blert getBlert()
	{
		return mBlert;
	}

	public void setBlert(FSObject_Blert blert, FSBlertMainInterfaces.BlertMainFragmentCallback delegate, Context context)
	{
		// blert must not be null. When its id matches the current blert, nothing is rebound,
		// including the delegate and context passed in.
		if (mBlert == null || blert.getId() != mBlert.getId())
		{
			mDelegate = delegate;
			mBlert = blert;
			
			// --------------------
			// Gesture Events
			// --------------------
			
			// Configure double tap
			DoubleTapListener listener = new DoubleTapListener ();
			// Touch handling needs this detector, so onTouchEvent must not run before the first
			// setBlert.
			mDetector = new GestureDetector(this.getContext(), listener);
			mDetector.setOnDoubleTapListener(listener);
			
			// --------------------
			// Cred
			//
			// Always re-check whenever blert
			// object changes.
			// --------------------
			
			FSCredHelper.getInstance().unregisterValueReceiver(mCredValueReceiver);
			// Clearing both request ids makes the receiver ignore any cred reply still pending for
			// the previous blert, since it acts only on matching fetch ids.
			mCredGetId = null;
			mCredSetId = null;
			FSCredHelper.getInstance().registerValueReceiver(mBlert.getId(), mCredValueReceiver);
		
			// --------------------
			// User image
			// --------------------
			
			FSPictureAPIHelper.getInstance().removeListener(this, mUserPhotoId);
			RoundImageView userImage = (RoundImageView)this.findViewById(R.id.location_tip_cell_user_image);
			userImage.setImageBitmap(null);
			
			// --------------------
			// Labels
			// --------------------
			
			TextView credCount = (TextView)this.findViewById(R.id.location_tip_cell_cred);
			credCount.setText(String.format("%d", this.getBlert().getCredCount()));
			
			TextView commentCount = (TextView)this.findViewById(R.id.location_tip_cell_comment);
			commentCount.setText(String.format("%d", this.getBlert().getCommentCount()));
			
			// --------------------
			// Title
			// --------------------
			
			TextView title = (TextView)this.findViewById(R.id.location_tip_cell_title);
			title.setText(this.getBlert().getSecondaryText());
		
			// --------------------
			// Cached Images
			// --------------------
			
			Bitmap userPhoto = FSPictureAPIHelper.getInstance().getImageFromCache(this.getBlert().getUser().getAvatar().getStamp());
			
			if (userPhoto != null)
			{
				userImage = (RoundImageView)this.findViewById(R.id.location_tip_cell_user_image);
				userImage.setImageBitmap(userPhoto);
			}
			else
			{
				// The returned id is kept so imageReceived accepts only the answer to this
				// request.
				mUserPhotoId = FSPictureAPIHelper.getInstance().getImage(context, this, this.getBlert().getUser().getAvatar().getStamp(), true, true);
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returning true consumes every event, the first down included, so the detector sees the
		// whole sequence it needs to tell single taps from double taps.
		mDetector.onTouchEvent(event);
		return true;
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		FSCredHelper.getInstance().unregisterValueReceiver(mCredValueReceiver);
		super.onDetachedFromWindow();
	}
	
	@Override
	public void imageReceived(String id, int resultCode, Bitmap bmp) 
	{
		// Replies carrying any other id, such as those for earlier blerts, are ignored.
		if (mUserPhotoId != null && mUserPhotoId.equals(id) )
		{
			RoundImageView image = (RoundImageView)this.findViewById(R.id.location_tip_cell_user_image);
			if (image != null)
			{
				image.setImageBitmap(bmp);
			}
		}
	}
	
	// ----------------------------------------------------------------------------
	//
	// Private Properties & methods
	//
	// ----------------------------------------------------------------------------

	private FSBlertMainInterfaces.BlertMainFragmentCallback 	mDelegate = null;
	private FSObject_Blert 					mBlert = null;
	private GestureDetector 				mDetector;
	private String							mUserPhotoId = null;
	private String							mCredGetId = null;
	private String							mCredSetId = null;
	
	public class DoubleTapListener extends GestureDetector.SimpleOnGestureListener
	{

		@Override 
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			if (mDelegate != null)
			{
				// Single taps arrive only after the double-tap timeout passes with no second tap,
				// so a double tap never also selects the blert.
				mDelegate.BlertMainFragmentCallback_blertSelected(this, FSLocationTipViewCell.this.getBlert());
			}
			
		    return true;
		}
		
		@Override 
		public boolean onDoubleTapEvent(MotionEvent e)
		{
			
			// onDoubleTapEvent sees the down, moves and up of the second tap; acting only on
			// ACTION_UP sends one request per double tap. The cell's context must be an Activity,
			// and the request goes out only when promptIfNotAuthenticated returns true.
			if (e.getActionMasked() == MotionEvent.ACTION_UP && FSAuthController.getInstance().promptIfNotAuthenticated((Activity)FSLocationTipViewCell.this.getContext()))
			{
				mCredGetId = FSCredHelper.getInstance().getValue(mBlert.getId());
			}
			
			return true;
		}
		
		@Override 
		public boolean onDown(MotionEvent e)
		{
			// Claiming the down event is what lets the detector go on to recognise the taps.
			return true;
		}
		
		
		
	}
	
	private BroadcastReceiver mCredValueReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			boolean hasUserGivenCred = FSCredHelper.getInstance().getValue(intent);
			int credId = FSCredHelper.getInstance().getId(intent);
			String fetchId = FSCredHelper.getInstance().getFetchId(intent);
			
			// A reply to the get request: with no cred yet, a set request is sent and its fetch id
			// stored; otherwise a toast is shown and nothing is sent.
			if ( mCredGetId != null && mCredGetId.equals(fetchId) )
			{
				if (!hasUserGivenCred)
				{
					mCredSetId = FSCredHelper.getInstance().setValue(credId, true);
				}
				else
				{
					Toast toast = Toast.makeText(FSLocationTipViewCell.this.getContext(), "You have already credded this Blert.", Toast.LENGTH_SHORT);
					toast.show();
				}
				
				mCredGetId = null;
			}
			else if ( mCredSetId != null && mCredSetId.equals (fetchId))
			{
				// The set reply reports the new state: with a count of 4, true makes it 5 and
				// false makes it 3. The blert is stamped with the current time before
				// FSObjectManager saves it.
				int count;
				if (hasUserGivenCred)
				{
					count = FSLocationTipViewCell.this.mBlert.getCredCount() + 1;
				}
				else
				{
					count = FSLocationTipViewCell.this.mBlert.getCredCount() - 1;
				}

				FSLocationTipViewCell.this.mBlert.setCredCount(count);
				FSLocationTipViewCell.this.mBlert.setUpdatedAt(new Date());
				FSObjectManager.getInstance().updateBlert(FSLocationTipViewCell.this.mBlert);
				FSCredHelper.getInstance().alertUserOfSuccess();
				mCredSetId = null;
				
				// --------------------
				// Update cell's cred count label.
				// --------------------
				
				TextView credCount = (TextView)FSLocationTipViewCell.this.findViewById(R.id.location_tip_cell_cred);
				credCount.setText(String.format("%d", FSLocationTipViewCell.this.getBlert().getCredCount()));
			}
		}
	};
	
	// ----------------------------------------------------------------------------
	//
	// Initializers
	//
	// ----------------------------------------------------------------------------
	
	public FSLocationTipViewCell(Context context) 
	{
		super(context);
	}

	public FSLocationTipViewCell(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public FSLocationTipViewCell(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}	
}
