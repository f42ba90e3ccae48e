package com.fennetro.wmt.ui;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * See documentation of DetachableDialog.
 * This class implements a thin layer around android.app.ProgressDialog, which
 * is a very common type of dialog boxes in Android.
 * Note that we only implemented all API methods from the standard progress 
 * dialog that are currently needed, but it is very easy to extend this so that 
 * the parent dialog is called for the methods we use in our code.
 */
public class DetachableProgressDialog extends DetachableDialog {
    private static final String LOG_TAG="DAD";

    public DetachableProgressDialog(Context parent) {
        // The ProgressDialog is created immediately with the given context, so this wrapper always
        // holds a dialog.
        super(parent, new ProgressDialog(parent));
    }

    @Override
    public void setTitle(CharSequence title) {
        // Routed through the typed ProgressDialog. It is the same object the base class would use.
        getParentDialog().setTitle(title);
    }

    @Override
    public void setTitle(int titleId) {
        getParentDialog().setTitle(titleId);
    }

    public void setMessage(CharSequence message) {
        getParentDialog().setMessage(message);
    }

    public void setIndeterminate(boolean indeterminate) {
        getParentDialog().setIndeterminate(indeterminate);
    }

    /**
     * Despite the name, these factories only build and configure the dialog and never call show().
     * The caller has to show it, e.g. through ActiveDialogs.show().
     */
    public static DetachableProgressDialog show(Context context, CharSequence title,
            CharSequence message) {
        DetachableProgressDialog res = new DetachableProgressDialog(context);
        res.setTitle(title);
        res.setMessage(message);
        return res;
    }
    
    public static DetachableProgressDialog show(Context context, CharSequence title,
            CharSequence message, boolean indeterminate, boolean cancelable) {
        DetachableProgressDialog res = new DetachableProgressDialog(context);
        res.setTitle(title);
        res.setMessage(message);
        res.setIndeterminate(indeterminate);
        res.setCancelable(cancelable);
        return res;
    }

    public static DetachableProgressDialog show(Context context, CharSequence title,
            CharSequence message, boolean indeterminate, boolean cancelable,
            OnCancelListener cancelListener) {
        // Reuses the five-argument factory, then adds the bridged cancel listener.
        DetachableProgressDialog res = show(context, title, message, indeterminate, cancelable);
        res.setOnCancelListener(cancelListener);
        return res;
    }
    
    public static DetachableProgressDialog show(Context context, CharSequence title,
            CharSequence message, boolean indeterminate) {
        DetachableProgressDialog res = new DetachableProgressDialog(context);
        res.setTitle(title);
        res.setMessage(message);
        res.setIndeterminate(indeterminate);
        return res;
    }
    
    private ProgressDialog getParentDialog() {
        // The cast holds because the constructor always passes a ProgressDialog.
        return (ProgressDialog)getDialog();
    }
}
