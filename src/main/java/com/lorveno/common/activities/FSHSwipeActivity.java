/*
 * Turns horizontal flings into calls to the abstract next and previous methods, so subclasses only
 * supply the page change. Every touch reaches the gesture detector through dispatchTouchEvent
 * before the views see it, and only a fling that counts as a swipe is consumed.
 */
package com.lorveno.common.activities;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

public abstract class FSHSwipeActivity extends FSBaseActivity {

    /**
     * These distances are in pixels, because MotionEvent coordinates are raw pixels.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private GestureDetector gestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        gestureDetector = new GestureDetector(this, new SwipeDetector());
	}

	protected abstract void next();
	protected abstract void previous();

    /**
     * Only a true result from the detector stops the event here; SimpleOnGestureListener returns
     * false for taps, so taps still reach the views.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(gestureDetector != null) {
            if (gestureDetector.onTouchEvent(ev))
                // The only case we want to return true here
                // is if a move or fling happened.  Taps should
                // be sent on to the activity.
                return true;
        }
        // Otherwise fall through to the parent
        return super.dispatchTouchEvent(ev);
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}


    private class SwipeDetector extends GestureDetector.SimpleOnGestureListener {
    	
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        	boolean result = false;
        	
            if(e1 != null && e2 != null) {            
	            // A vertical drift of more than 250 px rejects the gesture. For example, a fling
	            // from x=400 to x=250 with 30 px of vertical drift and an X velocity of -800
	            // passes every check and calls next.
	            if(Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
	                return false;
	            }
	            else if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	            	next();
	            	result = true;
	            }
	            else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	            	// A rightward fling, where the end X exceeds the start X by more than 120 px
	            	// at the same speed, calls previous.
	            	previous();
	            	result = true;
	            }
            }
            return result;
        }
    }
}
