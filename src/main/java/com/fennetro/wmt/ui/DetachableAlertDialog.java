/*
 * Wraps android.app.AlertDialog in a DetachableDialog so it can be detached from and reattached to
 * an Activity context. The wrapper may start with no underlying dialog; the nested Builder mirrors
 * AlertDialog.Builder, and its create() fills in the real AlertDialog. Button and cancel listeners
 * pass through bridges, so callbacks receive the DetachableDialog instead of the platform
 * DialogInterface.
 */
package com.fennetro.wmt.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;

/**
 * See documentation of DetachableDialog.
 * This class implements a thin layer around android.app.AlertDialog, which is
 * a very common type of dialog boxes in Android.
 */

public class DetachableAlertDialog extends DetachableDialog {
    private static final String LOG_TAG="DAD";

    public DetachableAlertDialog(Context parent) {
        this(parent, false);
    }

    /**
     * With createNow false no AlertDialog exists until Builder.create runs, so calls that reach
     * the underlying dialog before then have nothing to act on.
     */
    public DetachableAlertDialog(Context parent, boolean createNow) {
        // Note that we do not want to directly show the dialog if createNow 
        // was set to true, but use the builder to create it (i.e. assume 
        // AlertDialog.Builder.show() does something else than 
        // AlertDialog.Builder.create()).
        super(parent, createNow ? new AlertDialog.Builder(parent).create() : null);
    }
    
    /**
     * whichButton takes the AlertDialog button constants; the cast holds because only AlertDialogs
     * are set here.
     */
    public Button getButton(int whichButton) {
        return ((AlertDialog)getDialog()).getButton(whichButton);
    }    

    /**
     * Configures a platform AlertDialog.Builder and binds its result to one DetachableAlertDialog.
     */
    public static class Builder {

        private DetachableAlertDialog mParentDialog;
        private AlertDialog.Builder mBuilder;
        
        /**
         * Creates a fresh wrapper with no underlying dialog yet, for use when no
         * DetachableAlertDialog exists beforehand.
         */
        public Builder(Context parent) {
            this(new DetachableAlertDialog(parent));
        }
        
        public Builder(DetachableAlertDialog parent) {
            mParentDialog = parent;
            // Takes the context the parent dialog holds when the builder is made, not when
            // create() is called.
            mBuilder = new AlertDialog.Builder(mParentDialog.getParent());
        }
        
        /**
         * Returns the same wrapper each time; a second call builds a new AlertDialog and replaces
         * the stored one.
         */
        public DetachableAlertDialog create() {
            mParentDialog.setDialog(mBuilder.create());
            return mParentDialog;
        }    
        
        public Builder setView(View view) {
            mBuilder.setView(view);
            return this;
        }
        
        public Builder setIcon(Drawable icon) {
            mBuilder.setIcon(icon);
            return this;            
        }

        public Builder setIcon(int resId) {
            mBuilder.setIcon(resId);
            return this;            
        }
        
        /**
         * Unlike most setters here, this and the setMessage methods return void, so they end a
         * call chain.
         */
        public void setTitle(CharSequence title) {
            mBuilder.setTitle(title);
        }

        public void setTitle(int titleId) {
            mBuilder.setTitle(titleId);

        }

        public void setMessage(CharSequence title) {
            mBuilder.setMessage(title);
        }

        public void setMessage(int titleId) {
            mBuilder.setMessage(titleId);
        }

        public Builder setCancelable(boolean flag) {
            mBuilder.setCancelable(flag);
            return this;            
        }

        public Builder setPositiveButton(CharSequence text,
                OnClickListener listener) {
            // The bridge forwards the which index unchanged and passes the DetachableDialog in
            // place of the platform dialog.
            mBuilder.setPositiveButton(text, mParentDialog.getOnClickListenerBridge(listener));
            return this;            
        }

        public Builder setPositiveButton(int textId, OnClickListener listener) {
            mBuilder.setPositiveButton(textId, mParentDialog.getOnClickListenerBridge(listener));
            return this;            
        }

        public Builder setNegativeButton(CharSequence text,
                OnClickListener listener) {
            mBuilder.setNegativeButton(text, mParentDialog.getOnClickListenerBridge(listener));
            return this;            
        }

        public Builder setNegativeButton(int textId, OnClickListener listener) {
            mBuilder.setNegativeButton(textId, mParentDialog.getOnClickListenerBridge(listener));
            return this;            
        }

        public Builder setNeutralButton(CharSequence text,
                OnClickListener listener) {
            mBuilder.setNeutralButton(text, mParentDialog.getOnClickListenerBridge(listener));
            return this;            
        }

        public Builder setNeutralButton(int textId, OnClickListener listener) {
            mBuilder.setNeutralButton(textId, mParentDialog.getOnClickListenerBridge(listener));
            return this;            
        }
        
        /**
         * Only the listener is bridged; the builder's cancelable flag still decides whether
         * cancelling can happen.
         */
        public Builder setOnCancelListener(OnCancelListener listener)
        {
            mBuilder.setOnCancelListener(mParentDialog.getOnCancelListenerBridge(listener));
            return this;            
        }
    }    
}
