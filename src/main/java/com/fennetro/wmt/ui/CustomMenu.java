/*
 * A menu dialog built on DetachableAlertDialog whose subclass supplies the layout through setView
 * and then calls createDialog, which builds the underlying AlertDialog into this same object and
 * shades the layout's separator views. Closing goes through dismiss, which reports the chosen
 * ActionRequest to an optional listener once and then removes the menu from the parent's
 * ActiveDialogs after a short delay. setSeparatorColors is also public and static, so other views
 * can reuse it.
 */
package com.fennetro.wmt.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import com.fennetro.wmt.R;
import com.fennetro.wmt.Fennetro;
import com.fennetro.wmt.Fennetro.ActionRequest;
import com.fennetro.wmt.util.Util;

import java.util.ArrayList;

/**
 * This file contains a default Menu where all items shown are in the same style
 * as in the starting menu. This menu can be used for all kinds of purposes and 
 * should be reused for different contexts of this application.
 * 
 */

public abstract class CustomMenu extends DetachableAlertDialog {
    /**
     * Built around this object itself, so its create() stores the real AlertDialog in this menu
     * rather than in a new wrapper.
     */
    private DetachableAlertDialog.Builder mDialogBuilder = null;
    private View mTopView = null;
    private OnCloseListener mOnCloseListener = null;
    /**
     * Stays true once set and is never reset, so the close listener fires at most once per menu,
     * even if a cancel and a later dismiss both occur.
     */
    private boolean mOnCloseListenerNotified = false;
    
    public interface OnCloseListener {
        public void onClose(CustomMenu customMenu, ActionRequest actionRequest, Object userData);
    }

    public CustomMenu(Fennetro parent) {
        this(parent, null);
    }

    public CustomMenu(Fennetro parent, OnCloseListener onCloseListener) {
        super(parent);
        setOnCloseListener(onCloseListener);
        mDialogBuilder = new DetachableAlertDialog.Builder(this);
    }
    
    /**
     * Must be called before createDialog, which looks up separators and the reference TextView
     * inside this view.
     */
    protected void setView(View topView) {
        mTopView = topView;
        mDialogBuilder.setView(mTopView);
    }
    
    /**
     * anyTextViewId must name a TextView inside the view given to setView; its text colour sets
     * the separator shade.
     */
    protected void createDialog(int anyTextViewId) {
        // A back press or outside touch reports NO_ACTION to the close listener and then goes
        // through the same delayed dismissal.
        mDialogBuilder.setOnCancelListener(new DetachableDialog.OnCancelListener() {
            public void onCancel(DetachableDialog dialog) {
                dismiss(ActionRequest.NO_ACTION);
            }
        });
        setSeparatorColors(getParent(),mTopView,anyTextViewId); 
        mDialogBuilder.create();
    }

    void setOnCloseListener(OnCloseListener onCloseListener) {
        mOnCloseListener = onCloseListener;
    }
    
    private void notifyOnCloseListener(ActionRequest actionRequest, Object userData) {
        if (!mOnCloseListenerNotified) {
            mOnCloseListenerNotified = true;
            if (mOnCloseListener != null) {
                mOnCloseListener.onClose(this, actionRequest, userData);
            }
        }
    }
    
    public void dismiss(ActionRequest actionRequest) {
        dismiss(actionRequest, null);
    }    
    
    /**
     * The listener is told first, on the calling thread; the dialog closes only later on a
     * separate thread.
     */
    public void dismiss(ActionRequest actionRequest, Object userData) {
        notifyOnCloseListener(actionRequest, userData);

        // Dismiss the menu after a short delay on a separate thread.
        final Thread dismissingThread = new Thread(new Runnable() {
            public void run() {                           
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // ignore
                }
                ((ActiveDialogs.Provider)getParent()).getActiveDialogs().dismiss(CustomMenu.this);
            }
        }, "DismissingThread");
        dismissingThread.start();        	
    }
    
    public static void setSeparatorColors(Context context, View topLevelView, int anyChildTextViewId) {
        TextView refTextView = (TextView)topLevelView.findViewById(anyChildTextViewId);
        setSeparatorColors(context, topLevelView, refTextView);
    }
    
    public static void setSeparatorColors(Context context, View topLevelView, TextView refTextView) {
        // Builds a three-stop gradient in the text's RGB: transparent, alpha 100, transparent. For
        // white text (0xFFFFFFFF) the stops are 0x00FFFFFF, 0x64FFFFFF, 0x00FFFFFF, so each
        // separator fades out at both ends.
        int borderCol = refTextView.getTextColors().getDefaultColor();
        int[] sepCols = { Color.argb(0, Color.red(borderCol), Color.green(borderCol),
                Color.blue(borderCol)),
                Color.argb(100, Color.red(borderCol), Color.green(borderCol), Color
                        .blue(borderCol)),
                Color.argb(0, Color.red(borderCol), Color.green(borderCol),
                        Color.blue(borderCol)) };
        // Separators are found by content description matching the string resources, not by id or
        // type.
        ArrayList<View> separators = Util.findViewsWithContentDescription(topLevelView, context
                .getString(R.string.menu_h_separator_desc));
        for (View separator : separators) {
            // Each separator gets its own new drawable; horizontal ones fade left to right,
            // vertical ones top to bottom.
            GradientDrawable toBackground = new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT, sepCols);
            separator.setBackgroundDrawable(toBackground);
        }
        separators = Util.findViewsWithContentDescription(topLevelView, context
                .getString(R.string.menu_v_separator_desc));
        for (View separator : separators) {
            GradientDrawable toBackground = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM, sepCols);
            separator.setBackgroundDrawable(toBackground);
        }
    }  
}
