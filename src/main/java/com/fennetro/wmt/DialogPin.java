/*
 * Shows a PIN dialog that either defines a new PIN with two fields that must match, or checks the
 * entry against the stored value to log in or clear it. The constructor loads the stored value
 * into mPin. NEW mode discards it, and the confirmation row is hidden whenever a stored value
 * remains. Each field gets a PinHandler whose editor action goes to processEnteredPin and then
 * checkPin. On success the dialog is dismissed before the listener's onPinAccepted runs.
 * Cancelling reaches onCancel only when a listener was given.
 */
package com.fennetro.wmt;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.fennetro.wmt.ui.DetachableAlertDialog;
import com.fennetro.wmt.ui.DetachableDialog;
import com.fennetro.wmt.util.Sha1sum;

public class DialogPin extends DetachableAlertDialog {

	private static String LOG_TAG = "PinDia";

	/**
	 * mPinHandler wraps the first field; mPinHandler2 wraps the confirmation field, which is only
	 * checked when mPin is null.
	 */
	private PinHandler mPinHandler;
	private PinHandler mPinHandler2;

	public interface Listener {
		void onPinAccepted(DialogPin dialog);
		void onCancel(DialogPin dialog);
	}

	public enum Mode {
		NEW,
		LOGIN,
		CLEAR
	}

	/**
	 * PIN value read from preferences; null means a new PIN is being defined, which changes both
	 * the visible fields and the branch taken in checkPin.
	 */
	private String mPin = null;
	private Listener mListener;

	/**
	 * One handler per EditText; it selects all text on click or focus so that a retry overwrites
	 * the previous entry.
	 */
	private class PinHandler implements TextView.OnEditorActionListener, View.OnClickListener, View.OnFocusChangeListener {

		public EditText mWidget;

		public PinHandler(EditText pinWidget) {
			mWidget = pinWidget;
			pinWidget.setOnEditorActionListener(this);
			pinWidget.setOnClickListener(this);
			pinWidget.setOnFocusChangeListener(this);
		}

		@Override
		public boolean onEditorAction (TextView v, int actionId, KeyEvent event) {
			processEnteredPin(this);
			// Returning false leaves the action unconsumed, so the keyboard's default handling
			// still runs after the check.
			return false;
		}

		@Override
		public void onClick(View v) {
			mWidget.selectAll();
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				mWidget.selectAll();
			}
		}

		/**
		 * Checks and storage always use this transformed value, never the raw text, so both mPin
		 * and the saved preference hold Sha1sum output.
		 */
		public String getPin() {
			String txt = mWidget.getText().toString();
			return Sha1sum.toString(txt);
		}
	}



	public DialogPin(Context context, DialogPin.Mode mode, DialogPin.Listener listener) {
		super(context);

		DetachableAlertDialog.Builder builder =
				new Builder(this);
		builder.setIcon(android.R.drawable.ic_lock_lock);

		mListener = listener;

		// Read in every mode; NEW then discards it so a new PIN is asked for even when one already
		// exists.
		mPin = Preferences.getStringDI(getParent(), R.string.pref_pin_key, R.string.pref_pin_def);

		switch(mode) {
		case NEW:
			builder.setTitle(R.string.enter_pin_title_new);
			mPin = null;
			break;
		case LOGIN:
			builder.setTitle(R.string.enter_pin_title_login);
			break;
		case CLEAR:
			builder.setTitle(R.string.enter_pin_title_clear);
			break;
		}

		builder.setCancelable(true);

		View v = LayoutInflater.from(getParent()).inflate(
				R.layout.enter_pin, null);
		builder.setView(v);

		EditText pin = (EditText) v.findViewById(R.id.enter_pin_text);
		EditText pin2 = (EditText) v.findViewById(R.id.enter_pin2_text);

		if (mPin != null) {
			TableRow row = (TableRow) v.findViewById(R.id.enter_pin2);
			// INVISIBLE keeps the row's space in the layout, unlike GONE.
			row.setVisibility(View.INVISIBLE);
		}

		mPinHandler = new PinHandler(pin);
		mPinHandler2 = new PinHandler(pin2);

		// Without a listener no cancel callback is registered at all.
		if (mListener != null) {
			builder.setOnCancelListener(new DetachableDialog.OnCancelListener() {

				@Override
				public void onCancel(DetachableDialog dialog) {
					mListener.onCancel((DialogPin)dialog);

				}

			});
		}

		builder.create();
	}

	@Override
	public void show() {
		super.show();

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

	}

	private void checkPin() {

		// LOGIN and CLEAR both take the first branch: the entry must equal mPin, and nothing is
		// written.
		String pin = mPinHandler.getPin();

		if (mPin != null) {
			if (! pin.equals(mPin)) {
				Toast.makeText(getParent(), "Invalid PIN!", Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			String pin2 = mPinHandler2.getPin();

			if (! pin.equals(pin2)) {
				Toast.makeText(getParent(), "PINs do not match!", Toast.LENGTH_LONG).show();
				return;
			} else {
				// Only the NEW path, and only after both fields match, commits the value under
				// pref_pin_key.
				Preferences.edit(getParent())
				.putStringV(R.string.pref_pin_key, pin)
				.commit();
			}
		}

		// Reached only after a successful check; failures return early with a toast and leave the
		// dialog open for another try.
		dismiss();
		if (mListener != null) {
			mListener.onPinAccepted(this);
		}
	}

	private void processEnteredPin(PinHandler pinHandler) {
		// With a stored PIN, the action on either field triggers the check at once.
		if (mPin != null) {
			checkPin();
		} else {
			if (pinHandler == mPinHandler2) {
				// in NEW mode the PIN is checked only once the confirmation field is done
				checkPin();
			}
		}
	}

}
