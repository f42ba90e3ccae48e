package com.fennetro.wmt.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;

/**
 * Extension of an Android dialog for consistency. 
 * This detachable dialog can be seen as a thin layer around a standard Android 
 * dialog and offers additional mechanisms for detachement of dialogs for 
 * orientation changes. This is in Android not possible for standard dialogs, 
 * since standard dialogs do not survive orientation changes in Android and can
 * thus not be reused easily by attaching them to a new context (i.e. here the 
 * activity to reattach to). Within Android's Activity life cycle mechanism, 
 * dialogs must be cleared on onPause() of an activity as well as reinstantiated
 * on the onCreate() upon orientation change. 
 * <p>
 * This thin layer solves the problem of instantiating/removing dialogs in 
 * order to transfer it to a new context.
 */

public abstract class DetachableDialog {
    private static final String LOG_TAG="DD";
    
    private Context mParent = null;
    private Dialog mDialog = null;
    
    public DetachableDialog(Context parent) {
        this(parent,null);
    }

    /**
     * attach() runs before setDialog(). The dialog may be null, in which case show(), isShowing()
     * and the other delegating methods need setDialog() first.
     */
    public DetachableDialog(Context parent, Dialog dialog) {
        attach(parent);
        setDialog(dialog);
    }

    protected void setDialog(Dialog dialog) {
        mDialog = dialog;
    }

    protected Dialog getDialog() {
        return mDialog;
    }
    
    /**
     * Only the stored context changes. The wrapped Dialog keeps the context it was created with.
     */
    public void attach(Context parent) {
        mParent = parent;
    }

    /**
     * getParent() returns null until the next attach().
     */
    public void detach() {
        mParent = null;
    }

    public Context getParent() {
        return mParent;
    }
    
    public boolean isShowing()
    {
        return mDialog.isShowing();
    }    
    
    public void show()
    {
        mDialog.show();
    }
    
    public void dismiss()
    {
        mDialog.dismiss();
    }
    
    public void setCancelable(boolean flag) {
        mDialog.setCancelable(flag);
    }

    public void setTitle(CharSequence title) {
        mDialog.setTitle(title);
    }

    public void setTitle(int titleId) {
        mDialog.setTitle(titleId);
    }

    public Window getWindow() {
        return mDialog.getWindow();
    }

    public void setOnCancelListener(OnCancelListener listener) {
        mDialog.setOnCancelListener(getOnCancelListenerBridge(listener));
    }    
    
    public Dialog getRealDialog() {
        return mDialog;
    }
    
    //
    // Onclick listener
    //
    
    public static interface OnClickListener {
        public void onClick(DetachableDialog dialog, int which);
    }

    //
    // on cancel listener 
    //

    public static interface OnCancelListener {
        public void onCancel(DetachableDialog dialog);
    }

    //
    // Listener bridge in order to propagate correct user interface object
    //
    
    protected DialogInterface.OnCancelListener getOnCancelListenerBridge(
            final OnCancelListener listener) {
        // Callbacks report this DetachableDialog, not the underlying DialogInterface. The listener
        // must be non-null when the event fires.
        return new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                listener.onCancel(DetachableDialog.this);
            }            
        };
    }
        
    protected DialogInterface.OnClickListener getOnClickListenerBridge(final OnClickListener listener) {
        return new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                listener.onClick(DetachableDialog.this, which);                
            }            
        };
    }  
}
