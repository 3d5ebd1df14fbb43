/*
 * Renders one private message as a chat-style row. It uses the left layout when the sender is
 * someone other than the signed-in user, and the right layout when the sender is that user.
 * setPrivateMessage fills the chosen side's body, relative time, sender name and avatar. The
 * avatar comes from the picture helper's cache, or from a request whose id is kept so that
 * imageReceived can match the later callback. Touches pass through a GestureDetector built in
 * setPrivateMessage: a confirmed single tap reports selection to the delegate, and a double tap
 * toggles the delete or flag button, whose clicks also go to the delegate.
 */
package com.lorveno.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorveno.common.R;
import com.lorveno.common.controllers.FSAuthController;
import com.lorveno.common.objects.FSObject_PrivateMessage;
import com.lorveno.common.utilities.FSUtil;
import com.lorveno.common.web.FSPictureAPIHelper;

public class FSPrivateMessageViewCell extends RelativeLayout implements FSPictureAPIHelper.PictureServiceHelperCallback {

	/*
	 * Interface
	 */
	public interface FSPrivateMessageViewCellInterface {
		public void FSPrivateMessageViewCell_useDidSelectPrivateMessage(FSObject_PrivateMessage pm);
		public void FSPrivateMessageViewCell_useDidSelectDeletePrivateMessage(FSObject_PrivateMessage pm);
		public void FSPrivateMessageViewCell_useDidSelectFlagPrivateMessage(FSObject_PrivateMessage pm);
	}

	
	
	/**
	 * Message currently bound; its id decides in setPrivateMessage whether the row must be
	 * rebuilt.
	 */
	private FSObject_PrivateMessage mPrivateMessage;
	/**
	 * Id of the pending avatar request, returned by getImage. imageReceived compares it against
	 * incoming replies, and the next bind passes it to removeListener.
	 */
	private String mUserPhotoId = null;
	private GestureDetector mDetector;
	/**
	 * Permission flags set from outside (mIsDeleteable, mIsFlaggable) are kept apart from the
	 * Shown flags, which track whether the button is visible right now.
	 */
	private boolean mIsDeleteable = false;
	private boolean mIsDeleteShown = false;
	private boolean mIsFlaggable = false;
	private boolean mIsFlagShown = false;
	private FSPrivateMessageViewCellInterface mDelegate = null;
		
	public FSPrivateMessageViewCell(Context context) {
		super(context);	
	}
	public FSPrivateMessageViewCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public FSPrivateMessageViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * mDetector is assigned only in setPrivateMessage, so this expects a message to be bound
	 * before touches arrive. Returning true consumes the down event, so the rest of the gesture is
	 * still delivered and taps can be detected.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event){ 
	    mDetector.onTouchEvent(event);
	    return true;
	}

	/**
	 * Rebuilds the row only when no message is held yet or the new message's id differs. Binding
	 * the same id again leaves the text, the avatar and any shown delete or flag button untouched.
	 */
	public void setPrivateMessage(FSObject_PrivateMessage privateMessage, Context context, FSPrivateMessageViewCellInterface delegate) {
		
		if ((mPrivateMessage == null) || (mPrivateMessage.getId() != privateMessage.getId())) {
			
			if (privateMessage != null) {
				mPrivateMessage = privateMessage;
				mDelegate = delegate;
				
				// A fresh listener and detector are made on each rebind. Registering the listener
				// as the double-tap listener too is what lets onDoubleTap and onSingleTapConfirmed
				// fire.
				SwipeListener listener = new SwipeListener();
				mDetector = new GestureDetector(this.getContext(), listener);
				mDetector.setOnDoubleTapListener(listener);
				
				RelativeLayout leftContainer = (RelativeLayout) findViewById(R.id.left_user_layout);
				RelativeLayout rightContainer = (RelativeLayout) findViewById(R.id.right_user_layout);
				if (privateMessage.getFromUser().getId() != FSAuthController.getInstance().getUserId()) {
					leftContainer.setVisibility(View.VISIBLE);
					rightContainer.setVisibility(View.INVISIBLE);
					
					// remove old listener and clear the image
					FSPictureAPIHelper.getInstance().removeListener(this, mUserPhotoId);
					ImageView userImage = (ImageView) findViewById(R.id.left_private_message_image_user);
					userImage.setImageBitmap(null);
					
					
					// setup
					// body
					TextView txtBody = (TextView) findViewById(R.id.left_private_message_txt_body);
					txtBody.setText(getPrivateMessage().getBody());
		
					// time
					TextView txtTime = (TextView) findViewById(R.id.left_private_message_txt_time_ago);
					txtTime.setText(FSUtil.relativeDateString(getPrivateMessage().getCreatedAt()));
					
					// username
					TextView txtUsername = (TextView) findViewById(R.id.left_private_message_txt_username);
					txtUsername.setText(getPrivateMessage().getFromUser().getName());
					
					// user image
					Bitmap bmp = FSPictureAPIHelper.getInstance().getImageFromCache(getPrivateMessage().getFromUser().getAvatar().getUrl());
					if (bmp != null) {
						ImageView imageView = (ImageView) findViewById(R.id.left_private_message_image_user);
						imageView.setImageBitmap(bmp);
					} else {
						// On a cache miss, the request id returned here is what imageReceived
						// later waits for. The two boolean arguments are passed through to the
						// helper unchanged.
						mUserPhotoId = FSPictureAPIHelper.getInstance().getImage(context, this, getPrivateMessage().getFromUser().getAvatar().getUrl(), true, true);
					}
				} else {
					leftContainer.setVisibility(View.INVISIBLE);
					rightContainer.setVisibility(View.VISIBLE);	
					
					// remove old listener and clear the image
					FSPictureAPIHelper.getInstance().removeListener(this, mUserPhotoId);
					ImageView userImage = (ImageView) findViewById(R.id.right_private_message_image_user);
					userImage.setImageBitmap(null);
					
					
					// setup
					// body
					TextView txtBody = (TextView) findViewById(R.id.right_private_message_txt_body);
					txtBody.setText(getPrivateMessage().getBody());
		
					// time
					TextView txtTime = (TextView) findViewById(R.id.right_private_message_txt_time_ago);
					txtTime.setText(FSUtil.relativeDateString(getPrivateMessage().getCreatedAt()));
					
					// username
					TextView txtUsername = (TextView) findViewById(R.id.right_private_message_txt_username);
					txtUsername.setText(getPrivateMessage().getFromUser().getName());
					
					// user image
					Bitmap bmp = FSPictureAPIHelper.getInstance().getImageFromCache(getPrivateMessage().getFromUser().getAvatar().getUrl());
					if (bmp != null) {
						ImageView imageView = (ImageView) findViewById(R.id.right_private_message_image_user);
						imageView.setImageBitmap(bmp);
					} else {
						mUserPhotoId = FSPictureAPIHelper.getInstance().getImage(context, this, getPrivateMessage().getFromUser().getAvatar().getUrl(), true, true);
					}
				}
				
				// Every rebind starts with both buttons hidden. A recycled row therefore never
				// shows a delete or flag button left over from another message.
				setDeleteable(false);
				setFlaggable(false);
			}
		}
	}
	public FSObject_PrivateMessage getPrivateMessage() {
		return mPrivateMessage;
	}
	
	/**
	 * Ignores replies whose id is not the latest request. It picks the left or right image by the
	 * same sender check used in setPrivateMessage.
	 */
	@Override
	public void imageReceived(String requestId, int resultType, Bitmap bmp) {
		if (mUserPhotoId != null)
			if (mUserPhotoId.equals(requestId)) {
				ImageView imageView;
				if (getPrivateMessage().getFromUser().getId() != FSAuthController.getInstance().getUserId()) {
					imageView = (ImageView) findViewById(R.id.left_private_message_image_user);
				} else {
					imageView = (ImageView) findViewById(R.id.right_private_message_image_user);
				}
				if (imageView != null) {
					imageView.setImageBitmap(bmp);
				}
			}
	}
	
	/**
	 * Shows or hides the close button and records the result in mIsDeleteShown, which onDoubleTap
	 * reads to toggle. The click handler is attached only when showing.
	 */
	private void setDeleteable(boolean deleteable) {
		final Button closeButton = (Button) findViewById(R.id.close_button);
		if (deleteable) {
			closeButton.setVisibility(View.VISIBLE);
			closeButton.setOnClickListener(new OnClickListener() {
			    public void onClick(View v) {
			    	if (mDelegate != null) {
			    		mDelegate.FSPrivateMessageViewCell_useDidSelectDeletePrivateMessage(getPrivateMessage());	
			    	}
			    }	
			});
			
		} else {
			closeButton.setVisibility(View.INVISIBLE);
		}
		mIsDeleteShown = deleteable;
	}
	
	private void setFlaggable(boolean flaggable) {
		final Button flagButton = (Button) findViewById(R.id.flag_button);
		if (flaggable) {
			flagButton.setVisibility(View.VISIBLE);
			flagButton.setOnClickListener(new OnClickListener() {
			    public void onClick(View v) {
			    	if (mDelegate != null) {
			    		mDelegate.FSPrivateMessageViewCell_useDidSelectFlagPrivateMessage(getPrivateMessage());	
			    	}
			    }	
			});
			
		} else {
			flagButton.setVisibility(View.INVISIBLE);
		}
		mIsFlagShown = flaggable;
	}
		
	/**
	 * Only records permission; the button itself appears on a later double tap.
	 */
	public void setIsDeleteable(boolean isDeletable) {
		mIsDeleteable = isDeletable;
	}

	public void setIsFlaggable(boolean isFlaggable) {
		mIsFlaggable = isFlaggable;
	}
			
		
	public class SwipeListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (mDelegate != null)
				mDelegate.FSPrivateMessageViewCell_useDidSelectPrivateMessage(getPrivateMessage());
			
			return true;
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent event) {
			if (mIsDeleteable) {
				// Toggles the delete button: it becomes visible only if it was hidden and the
				// signed-in user can delete this message. For example, hidden and deletable gives
				// shown; shown gives hidden.
				mIsDeleteShown = ((mIsDeleteShown == false) && (mPrivateMessage.canAuthedUserDelete()));
				setDeleteable(mIsDeleteShown);
			} else {
				setDeleteable(false);
			}
			
			// flag
			if (mIsFlaggable) {
				// The flag button can appear only when the user cannot delete the message. So with
				// both permissions on, a double tap shows at most one of the two buttons.
				mIsFlagShown = ((mIsFlagShown == false) && ((mPrivateMessage.canAuthedUserDelete()) == false));
				setFlaggable(mIsFlagShown);
			} else {
				setFlaggable(false);
			}
		    return true;
		}
	}
}
