/*
 * Makes a view flash by dimming its alpha and fading it back, with a pause before each flash,
 * repeating a set number of times or until stopped. start builds the two linked animations once,
 * and the fade-out's end handler plans the next cycle through startIdlePause. That pause sleeps on
 * its own thread, then posts the next fade-in to the UI thread. stop only sets a flag, which is
 * checked after each pause and each fade-out; dismiss then clears the animations so start can run
 * again. All shared state is guarded by the instance lock.
 */
package com.fennetro.wmt;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class WelcomeButtonAnimation {

	/**
	 * Passed to start, this keeps the flashing going until stop; a positive count is reduced by
	 * one after each flash.
	 */
	public final static int INFINITE = -1; 	// constant to use for Repeat Count parameter
	
	private static final float DEFAULT_FLASH_OFF_ALPHA = 1;
	private static final float DEFAULT_FLASH_ON_ALPHA  = (float)0.25;
	
	private static final long DEFAULT_FLASH_ON_MILLIS   = 100;
	private static final long DEFAULT_FLASH_OFF_MILLIS  = 800;
	private static final long DEFAULT_IDLE_MILLIS       = 3000;
	/**
	 * Length of the pause before the first flash only; later pauses use mIdleMillis.
	 */
	private static final long DEFAULT_FIRST_IDLE_MILLIS = 3000;
	
	private float mFlashOnAlpha      = DEFAULT_FLASH_ON_ALPHA;
	private float mFlashOffAlpha     = DEFAULT_FLASH_OFF_ALPHA;
	private long mFlashOnMillis     = DEFAULT_FLASH_ON_MILLIS;
	private long mFlashOffMillis    = DEFAULT_FLASH_OFF_MILLIS;
	private long mIdleMillis        = DEFAULT_IDLE_MILLIS;
	private long mFirstIdleMillis   = DEFAULT_FIRST_IDLE_MILLIS;
	
	private Animation mFlashOnAnimation   = null;
	private Animation mFlashOffAnimation  = null;

	private Activity      mActivity;
	private View          mParent;
	
	private Drawable      mOriginalBackground;
	private int           mRepeatCount      = 0;
	/**
	 * Starts at mFirstIdleMillis and is switched to mIdleMillis as each flash begins.
	 */
	private long          mNextIdleMillis;
	private boolean       mStopRequested  = false;
	
	public WelcomeButtonAnimation(Activity activity, View parent) { 
		mActivity = activity;
		mParent   = parent;
		
	}	

	public synchronized void start(int repeatCount) {
	  // A non-null mFlashOffAnimation marks a running cycle, so repeated start calls do nothing
	  // until dismiss nulls it.
	  if (mFlashOffAnimation == null) {   // fill out mAnimations in not yet initialized.
		  mOriginalBackground = mParent.getBackground();
		  
		  // defines fade-in animation
	      mFlashOnAnimation = new AlphaAnimation(mFlashOffAlpha, mFlashOnAlpha);
		  mFlashOnAnimation.setDuration(mFlashOnMillis);
		  // Fill-after keeps the dimmed alpha in place so the fade-out begins from it.
		  mFlashOnAnimation.setFillAfter(true);
		  mFlashOnAnimation.setAnimationListener(new Animation.AnimationListener() {
	            public void onAnimationStart(Animation animation) { }

	            public void onAnimationRepeat(Animation animation) { }

		        public void onAnimationEnd(Animation animation) {		        	
		        	mParent.startAnimation(mFlashOffAnimation);
		        }
		      });
		  
	      // defines fade-out animation
		  mFlashOffAnimation = new AlphaAnimation(mFlashOnAlpha, mFlashOffAlpha);
		  mFlashOffAnimation.setDuration(mFlashOffMillis);
		  // With no fill-after, the view goes back to its normal look once the fade-out ends.
		  mFlashOffAnimation.setFillAfter(false);
		  mFlashOffAnimation.setAnimationListener(new Animation.AnimationListener() {
	            public void onAnimationStart(Animation animation) { }

	            public void onAnimationRepeat(Animation animation) { }

		        public void onAnimationEnd(Animation animation) {
		          synchronized (WelcomeButtonAnimation.this) {
		        	mParent.setBackgroundDrawable(mOriginalBackground);
		        	
		        	if (!tryDismiss()) {
		        		// Example: start(2) gives three flashes, since the count goes 2 to 1, then
		        		// 1 to 0, and at 0 the cycle is dismissed.
		        		if (mRepeatCount > 0 || mRepeatCount == INFINITE) {
		        			  if (mRepeatCount > 0) {
		        				  mRepeatCount--;
		        			  }
		    			      startIdlePause();   // keep Animation cycling to keep things flashy!
		            	}
		        		else {
		    			    dismiss();
		        		}
		        	}
		          }
		        }
		      });
		  mRepeatCount        = repeatCount;
		  mNextIdleMillis     = mFirstIdleMillis;
		  startIdlePause();    // kick start Animation
	  }
	}
	
	/**
	 * Stops button from flashing periodically.
	 * 
	 * Note: has no effect if there is currently no flashing being done. 
	 */
	public synchronized void stop() {
		// Ignored when nothing is running, so an early stop cannot leave a flag that would cancel
		// the first flash of a later start.
		if (mFlashOffAnimation != null && mStopRequested == false) {
			mStopRequested = true;
		}
	}

	private void startIdlePause() {
	    Runnable idleTask = new Runnable() {
	        public void run() {
	        	// The sleep runs off the UI thread so it does not block it, while the animation
	        	// itself is started back on the UI thread.
	        	try { Thread.sleep(mNextIdleMillis); } catch (InterruptedException e) { return; }
	        	mActivity.runOnUiThread(
	        			 new Runnable() {
	        				    public void run() {
	        				    	synchronized (WelcomeButtonAnimation.this) {
		        					    if (!WelcomeButtonAnimation.this.tryDismiss()) {
		        						   mNextIdleMillis = mIdleMillis;	
		        						   // Kickoff animation of button
		        					       mParent.startAnimation(mFlashOnAnimation);	
	        					        }
	        				    	}
	        				    }
	        			 });
	        }
	    };
	    new Thread(idleTask, "WBA:Idle").start();        // spawns a new thread that waits for mNextIdleMillis
	}

	/**
	 * Returns true and clears the cycle when stop was requested, and both callers then skip their
	 * next step.
	 */
	synchronized private boolean tryDismiss() {
		boolean dismissed = false;
		if (mStopRequested) {
			dismiss();    
			dismissed = true;
		}	
		return dismissed;
	}
	
	/**
	 * Nulling both animations lets a later start rebuild them and begin a fresh cycle.
	 */
	synchronized private void dismiss() {
		mFlashOnAnimation  = null;
		mFlashOffAnimation = null;
		
		mStopRequested = false;
	}

}
