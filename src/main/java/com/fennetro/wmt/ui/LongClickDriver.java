/*
 * Turns a long press on a view into repeated callbacks on a background thread until the finger
 * lifts or the gesture is cancelled. A long click starts a RepeatThread that calls
 * onLongClickStart, then calls onLongClickRepeat and sleeps in turn, and finally calls
 * onLongClickStop. Subclasses override these three hooks, which run on that thread, not the UI
 * thread.
 */
package com.fennetro.wmt.ui;

import android.view.MotionEvent;
import android.view.View;

/*
 * This class ensures that on a long press of a view,
 * repeated presses are "simulated".
 */

public abstract class LongClickDriver implements View.OnLongClickListener, View.OnTouchListener {
    private long mDelayMillis = 0;
    private long mRepeatMillis = 0;
    private RepeatThread mRepeatThread = null;
    
    private class RepeatThread extends Thread {
        /**
         * Volatile because onTouch clears it from the UI thread while the repeat thread reads it.
         */
        public volatile boolean mRunning = true;
        private boolean mFirst = true;
        
        public RepeatThread() {
            super("LongClickDriver.RepeatThread");
            start();
        }
        
        /**
         * onLongClickStop runs however run2 ends, including when onLongClickStart returns false.
         */
        public void run() {
            run2();
            mRunning = false;
            onLongClickStop();
        }

        private void run2() {
            if (!onLongClickStart()) {
                return;
            }
            // A repeat fires before each sleep, so with delay 500 and repeat 100 the calls come at
            // about 0, 500, 600 and 700 ms.
            while (mRunning && onLongClickRepeat()) {
                long sleepTime;
                if (mFirst) {
                    mFirst = false;
                    sleepTime = mDelayMillis;
                } else {
                    sleepTime = mRepeatMillis;
                }
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    };

    /**
     * Registers itself as both the long-click and touch listener of v, replacing any listeners set
     * there before.
     */
    public LongClickDriver(View v, long delayMillis, long repeatMillis) {
        mDelayMillis = delayMillis;
        mRepeatMillis = repeatMillis;
        v.setOnLongClickListener(this);
        v.setOnTouchListener(this);
    }
    
    /**
     * Uses repeatMillis for the first wait as well.
     */
    public LongClickDriver(View v, long repeatMillis) {
        this(v, repeatMillis, repeatMillis);
    }

    public boolean onLongClickStart() {
        return true;
    }

    public boolean onLongClickRepeat() {
        return true;
    }

    public void onLongClickStop() {}
    
    @Override
    public boolean onLongClick(View v) {
        boolean r = false;
        // Returns true only when a new thread starts, telling the view that the long click was
        // consumed.
        if (mRepeatThread == null) {
            mRepeatThread = new RepeatThread();
            r = true;
        }
        return r;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Clearing the reference lets the next long click start a new thread. The old one stops
        // after its current sleep. A cancelled gesture ends the press as a release does.
        if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && (mRepeatThread != null)) {
            mRepeatThread.mRunning = false;
            mRepeatThread = null;
        }
        // Returning false leaves the touch event to the view's own handling, which is what still
        // detects the long click.
        return false;
    }
}
