/*
 * Keeps at most one of a set of RadioButtons checked, even when the buttons have no common parent
 * view, and identifies the checked one by its position in the order of add calls. add hooks each
 * button's click and check-change events, and both lead to buttonChecked. buttonChecked unchecks
 * every other button, updates mCheckedButtonIdx and mPrevCheckedButtonIdx, and calls the change
 * listener only when the index moves. A click then also reports the resulting index to the click
 * listener.
 */
package com.fennetro.wmt.ui;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import java.util.ArrayList;

public class VirtualRadioGroup {
	
	private ArrayList<RadioButton> mChildren = new ArrayList<RadioButton>();
	/**
	 * -1 means no button is checked; other values are positions in mChildren.
	 */
	private int mCheckedButtonIdx = -1;
	private int mPrevCheckedButtonIdx = -1;
	private OnCheckedChangeListener mOnCheckedChangeListener = null;
	private OnClickListener mOnClickListener = null;
	
	public void add(RadioButton child) {
		// The first checked button added wins. For example, adding checked buttons A then B leaves
		// index 0 and forces B unchecked.
		if (mCheckedButtonIdx >= 0) {
			child.setChecked(false);
		} else if (child.isChecked()) {
			mCheckedButtonIdx = mChildren.size();
		}
		mChildren.add(child);
		
		child.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonClicked((RadioButton) v);
			}
		});

		child.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
		            boolean isChecked)
			{
				// Unchecking the other buttons also fires this callback, with false, and that case
				// is ignored.
				if (isChecked) {
					buttonChecked((RadioButton) buttonView);
				}
			}});
	}
	
	private void buttonClicked(RadioButton rb) {
		// If the check-change callback already handled this button, the index has not moved here,
		// so only the click listener hears about it.
		int checkedChildIdx = buttonChecked(rb);
		if (mOnClickListener != null) {
			mOnClickListener.onClick(this, checkedChildIdx);
		}
	}
	
	private int buttonChecked(RadioButton rb) {
		int prevCheckedButtonIdx = mCheckedButtonIdx;
		int checkedButtonIdx = -1;
		
		for (int idx = 0; idx < mChildren.size(); idx++) {
			RadioButton child = mChildren.get(idx);

			if (child == rb) {
				if (!child.isChecked()) {
					child.setChecked(true);
				}
				checkedButtonIdx = idx;
			} else if (child.isChecked()) {
				child.setChecked(false);
			}
		}
		// A button that is not in mChildren leaves the index as it was, while the other buttons
		// are still unchecked.
		if (checkedButtonIdx >= 0) {
			mCheckedButtonIdx = checkedButtonIdx;
		}
		if (mCheckedButtonIdx != prevCheckedButtonIdx) {
			mPrevCheckedButtonIdx = prevCheckedButtonIdx;
			if (mOnCheckedChangeListener != null) {
				mOnCheckedChangeListener.onCheckedChanged(this,
														  mCheckedButtonIdx);
			}
		}
		return mCheckedButtonIdx;
	}
	
	public int getCheckedRadioButtonId() {
		return mCheckedButtonIdx;
	}
	
	public int getPrevCheckedRadioButtonId() {
		return mPrevCheckedButtonIdx;
	}

	public RadioButton getCheckedRadioButton() {
		// Throws IndexOutOfBoundsException while nothing is checked, because the index is then -1.
		return getRadioButton(getCheckedRadioButtonId());
	}
	
	public RadioButton getRadioButton(int idx) {
		return mChildren.get(idx);
	}
	
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		mOnCheckedChangeListener = listener;
	}

	public void setOnClickListener(OnClickListener listener) {
		mOnClickListener = listener;
	}
	
	public interface OnCheckedChangeListener {
		void onCheckedChanged(VirtualRadioGroup group, int checkedIdx);
	}
	
	public interface OnClickListener {
		void onClick(VirtualRadioGroup group, int checkedIdx);
	}
	
}
