package com.fennetro.wmt.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fennetro.wmt.R;
import com.fennetro.wmt.Fennetro;

/*
 * This is an abstract class that deals with the management of the 
 * display of an upper half of the screen for use as a 
 * ScrollView. A derived class should 
 * populate the ScrollView with focusable objects. The derived class
 * should have a refresh() and an isEmpty() method.
 */

public abstract class HalfScreenScrollView {

    public interface UiInterface {
        void notifyNoNetworkConnection();
        void notifyEmptyList();
        void onEnable();
        void onDisable();
        boolean forceEmptyList();
    };

    protected LinearLayout mLinearLayout;
    protected Fennetro mParent;
    protected ScrollView mScrollView;
    protected UiInterface mHalfScreenScrollViewListener = null;
    private boolean mIsEnabled = false;

    /**
     * The TextView must sit directly inside a LinearLayout. The click listener goes on that
     * parent, so the whole row is clickable. A null color keeps the current color.
     */
    protected void setText(View view, int id, String msg, View.OnClickListener listener,
            Integer color) {
        TextView tv = (TextView) view.findViewById(id);
        tv.setText(msg);
        if (color != null) {
            tv.setTextColor(color);
        }
        LinearLayout l = (LinearLayout) tv.getParent();
        l.setClickable(true);
        l.setOnClickListener(listener);
    }

    public HalfScreenScrollView(Fennetro parent, ScrollView scrollView,
            UiInterface listener) {
        mParent = parent;
        mScrollView = scrollView;
        mHalfScreenScrollViewListener = listener;
        // The scroll view's first child must be the LinearLayout that rows are placed in.
        mLinearLayout = (LinearLayout) mScrollView.getChildAt(0);
    }
    
    /**
     * Does nothing while disabled. When the listener forces an empty list, rows are cleared and
     * the listener is notified instead of calling refresh().
     */
    public void update() {
        if (!isDisabled()) {
            if (mHalfScreenScrollViewListener != null
                    && mHalfScreenScrollViewListener.forceEmptyList()) {
                mLinearLayout.removeAllViews();
                mHalfScreenScrollViewListener.notifyEmptyList();
            } else {
                refresh();
            }
        }
    }
    
    public void enable() {
        // An empty list leaves the view disabled and its visibility unchanged. Only the listener
        // is notified.
        if (isEmpty()) {
            if (mHalfScreenScrollViewListener != null) {
                mHalfScreenScrollViewListener.notifyEmptyList();
            }
        } else {
            // Set before update(), which would otherwise skip refresh() as disabled.
            mIsEnabled = true;
            update();
            if (mHalfScreenScrollViewListener != null) {
                mHalfScreenScrollViewListener.onEnable();
            }
            // Shown only after the rows have been refreshed.
            mScrollView.setVisibility(View.VISIBLE);
        }
    }
    
    public boolean isEnabled() {
        return mIsEnabled;
    }

    public boolean isDisabled() {
        return !isEnabled();
    }

    public void disable() {
        // onDisable() and hiding happen even if the view was already disabled.
        mIsEnabled = false;
        if (mHalfScreenScrollViewListener != null) {
            mHalfScreenScrollViewListener.onDisable();
        }
        mScrollView.setVisibility(View.GONE);
    }

    public void toggle() {
        if (isEnabled()) {
            disable();
        } else {
            enable();
        }
    }

    protected void addSeparator(LinearLayout addTo,
            LayoutInflater layoutInflater, TextView refTextView, boolean shaded) {
        // Inflated without a parent and then appended, so each call adds one more separator.
        View v = layoutInflater.inflate(
                R.layout.menu_from_to_history_separator, null);
        addTo.addView(v);
        if (shaded) {
            CustomMenu.setSeparatorColors(mParent, v, refTextView);
        }
    }

    /* 
     * isEmpty() should be true if the list is empty. It is used when enabling
     * the widget.
     */
    public abstract boolean isEmpty();
    
    /* 
     * refresh() is called by update() while the widget is enabled.
     * It should update the ScrollView to contain a focusable list.
     */
    public abstract void refresh();
}
