/*
 * Lets the user pick a from/to date-time period, either with two date/time picker pairs or by
 * tapping a list of recently accepted periods plus a predefined "Last 30 days" entry. The
 * constructor loads the history from shared preferences, builds the list, and seeds mPeriod from
 * the current period trimmed to minute boundaries. It then wires the two DateTimeInfo helpers so
 * that every picker change re-runs updateFields, which checks the period, enables or disables OK,
 * and ticks the matching history entry. Accepting moves or inserts the period at the head of the
 * history and writes both the period and the history to preferences. Accept and cancel both remove
 * the dialog from the parent's active dialogs and notify the Listener; history deletion goes
 * through a confirmation dialog handled by onDialogConfirm.
 */
package com.fennetro.wmt;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fennetro.wmt.locationData.CurrentPeriod;
import com.fennetro.wmt.locationData.Period;
import com.fennetro.wmt.ui.CustomMenu;
import com.fennetro.wmt.ui.DetachableAlertDialog;
import com.fennetro.wmt.ui.DetachableDialog;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * getParent() is cast to Fennetro in several places, so the dialog must be created with a Fennetro
 * activity as its context.
 */
public class DialogFromTo extends DetachableAlertDialog {
	private static final String LOG_TAG = "MenuFT";

	private Listener mListener = null;
	private View mTopLevelView = null;
	private CheckBox mSetTimeCb = null;
	private View mSetTimeView = null;
	private Period mPeriod = null;
	/**
	 * Makes the "From date is after To date" toast appear once each time the period turns invalid;
	 * it is re-armed as soon as the period is valid again.
	 */
	private boolean mEmitPeriodWarning = true;
	/**
	 * Stays null when the history holds no user entries, because the control bar holding this
	 * button is only inflated then; every use checks for null.
	 */
	private Button mClearHistorySelection = null;

	private DateTimeInfo mFrom = null;
	private DateTimeInfo mTo = null;

	/**
	 * Order is display order: loadHistory puts the predefined entry first, and each newly accepted
	 * period is inserted at index 0.
	 */
	private ArrayList<PeriodInfo> mHistory = null;

	/**
	 * Rebuilt by updateHistoryList; PeriodInfo does not override equals or hashCode, so each entry
	 * object is its own key.
	 */
	private HashMap<PeriodInfo, CheckBox> mHistoryCheckBoxes =
		new HashMap<PeriodInfo, CheckBox>();

	/**
	 * Format Date to UI (short style)
	 */
	private DateFormat mUiDateFormat = DateFormat
			.getDateInstance(DateFormat.SHORT);

	/**
	 * Format Time to UI (short style)
	 */
	private DateFormat mUiTimeFormat = DateFormat
			.getTimeInstance(DateFormat.SHORT);

	/**
	 * Shown only when a history element is pressed, to explain which action 
	 * is achieved by long pressing the element. 
	 */
	private static boolean mEmitLongClickHelp = true;

	/**
	 * historyEmpty is true when the history holds no user-accepted periods, only predefined ones.
	 */
	public static interface Listener {
		public void onAccept(DialogFromTo dialog);
		public void onCancel(DialogFromTo dialog, boolean historyEmpty);
	}

	public DialogFromTo(Context context) {
		this(context, null);
	}

	public DialogFromTo(Context context, Listener listener) {
		super(context);
		setListener(listener);

		Builder bld = new Builder(this);
		bld.setPositiveButton(getParent().getString(R.string.enter_from_to_ok),
			new DetachableDialog.OnClickListener() {
				public void onClick(DetachableDialog dialog, int which) {
					onAccept();
				}
			}
		);
		bld.setNegativeButton(getParent().getString(R.string.enter_from_to_cancel),
			new DetachableDialog.OnClickListener() {
				public void onClick(DetachableDialog dialog, int which) {
					DialogFromTo.this.onCancel();
				}
			}
		);
		bld.setOnCancelListener(
			new DetachableDialog.OnCancelListener() {
				public void onCancel(DetachableDialog dialog) {
					DialogFromTo.this.onCancel();
				}
			}
		);

		// The layout is inflated without a parent so that the builder can attach it through
		// setView.
		mTopLevelView = LayoutInflater.from(getParent()).inflate(R.layout.menu_from_to, null);
		CustomMenu.setSeparatorColors(getParent(), mTopLevelView, R.id.enter_from_to_from_date_desc);

		loadHistory();
		updateHistoryList();

		// A copy, so trimming and later edits do not touch the object returned by CurrentPeriod.
		mPeriod = new Period(CurrentPeriod.getPeriod(true));
		mPeriod.trimBoundaries(60000, true);

		mFrom = new DateTimeInfo(mPeriod.getStart(),
			(DatePicker) mTopLevelView.findViewById(R.id.enter_from_to_from_date_picker),
			(TimePicker) mTopLevelView.findViewById(R.id.enter_from_to_from_time_picker));
		mTo = new DateTimeInfo(mPeriod.getEnd(),
			(DatePicker) mTopLevelView.findViewById(R.id.enter_from_to_to_date_picker),
			(TimePicker) mTopLevelView.findViewById(R.id.enter_from_to_to_time_picker));

		bld.setView(mTopLevelView);
		bld.setTitle(R.string.enter_from_to_title);

		mSetTimeView = mTopLevelView.findViewById(R.id.enter_from_to_time);
		// Time pickers start hidden with the checkbox cleared, so getPeriod snaps to whole days
		// until the user asks for times. Passing false avoids an updateFields call; the
		// constructor makes that call itself at the end.
		mSetTimeView.setVisibility(View.GONE);
		mSetTimeCb = (CheckBox) mTopLevelView.findViewById(R.id.enter_from_to_set_time);
		mSetTimeCb.setChecked(false);
		updateTimePickerVisibility(false);
		mSetTimeCb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updateTimePickerVisibility();
			}
		});

		// Only after create() can getButton return the OK button, which updateFields enables or
		// disables; before that it may be null, hence the null checks.
		bld.create();

		// The listeners are attached only now, because updateFields reads mSetTimeCb and the
		// history views, which must already exist; the DateTimeInfo constructors themselves notify
		// nobody.
		DateTimeInfo.OnChangeListener onDateChangeListener = new DateTimeInfo.OnChangeListener() {
			public void onChangeListener(DateTimeInfo dti) {
				updateFields();
			}
		};
		mFrom.setOnChangeListener(onDateChangeListener);
		mTo.setOnChangeListener(onDateChangeListener);

		updateFields();
	}
	
	/**
	 * Rebuilds the history views from mHistory and resets the checkbox map and the clear-selection
	 * button, so updateFields must run afterwards to restore ticks and button state.
	 */
	private void updateHistoryList() {
		mClearHistorySelection = null;
		mHistoryCheckBoxes.clear();
		LayoutInflater layoutInflater = LayoutInflater.from(getParent());
		final LinearLayout historyList = (LinearLayout) mTopLevelView
				.findViewById(R.id.enter_from_to_history_list);
		historyList.removeAllViews(); 
		if (mHistory.size() != 0) {
			boolean first = true;
			boolean noHistory = true;
			for (PeriodInfo pi : mHistory) {
				final TextView entry;
				final Period p = pi.mPeriod;
				// A period on whole-day boundaries is listed without times, and applying it
				// unchecks the time checkbox.
				final boolean onDayBoundaries = p.isOnBoundaries(Period.MILLIS_IN_A_DAY);
				// A minute-trimmed copy that serves both for display and as the period applied on
				// click, so the stored entry is never modified.
				Period p2 = new Period(p);
				p2.trimBoundaries(60000, true);
				Calendar from = p2.getStart(true);
				Calendar to = p2.getEnd(true);
				View historyEntry;
				if (!pi.mIsPredefined)
					noHistory = false;
				// Only predefined entries carry a label; they show the text instead of dates.
				if (pi.mText != null) {
					historyEntry = layoutInflater.inflate(R.layout.menu_from_to_history_entry_text, null);
					TextView entryText = (TextView)
						historyEntry.findViewById(R.id.menu_from_to_history_entry_text);
					entryText.setText(pi.mText);
					entry = entryText;
				} else if (onDayBoundaries) {
					historyEntry = layoutInflater.inflate(R.layout.menu_from_to_history_entry_no_time, null);
					TextView entryFrom = (TextView)
						historyEntry.findViewById(R.id.menu_from_to_history_entry_from_date);
					entryFrom.setText(mUiDateFormat.format(from.getTime()));

					TextView entryTo = (TextView)
						historyEntry.findViewById(R.id.menu_from_to_history_entry_to_date);
					entryTo.setText(mUiDateFormat.format(to.getTime()));
					entry = entryTo;
				} else {
					historyEntry = layoutInflater.inflate(R.layout.menu_from_to_history_entry, null);
					TextView entryFrom = (TextView)
						historyEntry.findViewById(R.id.menu_from_to_history_entry_from_date);
					entryFrom.setText(mUiDateFormat.format(from.getTime()));
					TextView entryTo = (TextView)
						historyEntry.findViewById(R.id.menu_from_to_history_entry_to_date);
					entryTo.setText(mUiDateFormat.format(to.getTime()));
					TextView entryTimeFrom = (TextView)
						historyEntry.findViewById(R.id.menu_from_to_history_entry_from_time);
					entryTimeFrom.setText(mUiTimeFormat.format(from.getTime()));
					TextView entryTimeTo = (TextView)
						historyEntry.findViewById(R.id.menu_from_to_history_entry_to_time);
					entryTimeTo.setText(mUiTimeFormat.format(to.getTime()));
					entry = entryTimeTo;
				}
				historyEntry.setClickable(true);
				historyEntry.setLongClickable(true);
				// A tap applies the entry 100 ms later from a background thread, posting back to
				// the UI thread; an interrupted sleep drops the tap.
				historyEntry.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Apply the entry after a short delay, on the UI thread.
						(new Thread() {
							public void run() {
								try {
									sleep(100);
								} catch (InterruptedException e) {
									return;
								}
								((Activity)getParent()).runOnUiThread(new Runnable() {
									public void run() {
										// The flag is static, so the long-click hint appears once
										// per process, not once per dialog.
										if (mEmitLongClickHelp) {
											mEmitLongClickHelp = false;
											Toast.makeText(getParent(),
												"Long-click to apply immediately\n(without pressing OK)",
												Toast.LENGTH_SHORT).show();
										}
										updateFields(p2, onDayBoundaries);
									}
								});
							}
						}).start();
					}
				});
				// A long press applies the entry, accepts it as if OK were pressed, and closes the
				// dialog in one step.
				historyEntry.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v) {
						updateFields(p2, onDayBoundaries);
						onAccept();
						dismiss();
						return true;
					}
				});
				// Separators go between entries, never before the first one.
				if (first) {
					first = false;
				} else {
					View historySeparator = layoutInflater.inflate(R.layout.menu_from_to_history_separator, null);
					historyList.addView(historySeparator);
					CustomMenu.setSeparatorColors(getParent(), historySeparator, entry);
				}
				CheckBox cb = (CheckBox)
						historyEntry.findViewById(R.id.menu_from_to_history_entry_cb);
				mHistoryCheckBoxes.put(pi, cb);
				// The checkbox is only an indicator: updateFields shows and ticks it when the
				// entry equals the current period.
				cb.setVisibility(View.INVISIBLE);
				cb.setClickable(false);
				historyList.addView(historyEntry,
					new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT
					)
				);
			}
			// The clear buttons are offered only when user entries exist, since predefined entries
			// cannot be deleted.
			if (!noHistory) {
				View controlBar = layoutInflater.inflate(R.layout.menu_from_to_history_control_bar, null);
				historyList.addView(controlBar,
					new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT
					)
				);
				Button b;
				b = (Button) controlBar.findViewById(R.id.enter_from_to_clear_all);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clearWholeHistory();
					}
				});
				b = mClearHistorySelection =
					(Button) controlBar.findViewById(R.id.enter_from_to_clear_selection);
				// Starts disabled; updateFields enables it when a user entry matches the current
				// period.
				b.setEnabled(false);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clearHistorySelection();
					}
				});
			}
		} else {
			// Placeholder row, disabled and without a visible checkbox, shown when mHistory has no
			// entries at all.
			View historyEntry = layoutInflater.inflate(R.layout.menu_from_to_history_entry_text, null);
			TextView entry = (TextView) historyEntry.findViewById(R.id.menu_from_to_history_entry_text);
			entry.setText("None available");
			historyEntry.setEnabled(false);
			historyEntry.setClickable(false);
			historyEntry.setLongClickable(false);
			CheckBox cb = (CheckBox) historyEntry.findViewById(R.id.menu_from_to_history_entry_cb);
			cb.setVisibility(View.INVISIBLE);
			cb.setClickable(false);
			historyList.addView(historyEntry);
		}
	}

	/**
	 * Validates the edited period and syncs the history ticks. Example: From 10:00 and To 10:00 on
	 * the same day is not strictly before, so OK is disabled and the warning toast is shown once.
	 */
	private void updateFields() {
		Button posButton = getButton(DialogInterface.BUTTON_POSITIVE);
		Period period = getPeriod();
		if (period.getStart().before(period.getEnd())) {
			if (posButton != null)
				getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
			mEmitPeriodWarning = true;
		} else {
			if (posButton != null)
				getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
			if (mEmitPeriodWarning) {
				Toast.makeText(getParent(),
					"From date is after To date", Toast.LENGTH_SHORT).show();
				mEmitPeriodWarning = false;
			}
		}
		boolean enableClearHistorySelection = false;
		for (Map.Entry<PeriodInfo, CheckBox> e : mHistoryCheckBoxes.entrySet()) {
			PeriodInfo pi = e.getKey();
			CheckBox cb = e.getValue();
			// Stored entries are compared with the trimmed period from getPeriod, so an entry is
			// ticked only when the current snapping gives exactly its bounds.
			if (pi.mPeriod.equals(period)) {
				cb.setVisibility(View.VISIBLE);
				cb.setChecked(true);
				// Clear-selection is enabled only by a matching user entry; a match on the
				// predefined entry alone leaves it disabled.
				if (!pi.mIsPredefined)
					enableClearHistorySelection = true;
			} else {
				cb.setChecked(false);
				cb.setVisibility(View.INVISIBLE);
			}
		}
		if (mClearHistorySelection != null)
			mClearHistorySelection.setEnabled(enableClearHistorySelection);
	}

	private void clearWholeHistory() {
		dialogConfirm("Confirm deleting the whole history?",
			ConfirmCommand.CLEAR_WHOLE_HISTORY, null);
	}

	/**
	 * Collects every entry equal to the current period. Predefined matches may be included, but
	 * clearHistory(Period[]) skips them.
	 */
	private void clearHistorySelection() {
		Period period = getPeriod();
		ArrayList<Period> selection = new ArrayList<Period>();
		for (Map.Entry<PeriodInfo, CheckBox> e : mHistoryCheckBoxes.entrySet()) {
			PeriodInfo pi = e.getKey();
			if (pi.mPeriod.equals(period))
				selection.add(pi.mPeriod);
		}
		Period[] selArray = new Period[selection.size()];
		for (int i = 0; i < selection.size(); ++i)
			selArray[i] = selection.get(i);
		dialogConfirm("Confirm deleting the selected history entry?",
			ConfirmCommand.CLEAR_SELECTED_HISTORY, selArray);
	}

	enum ConfirmCommand {
		CLEAR_WHOLE_HISTORY,
		CLEAR_SELECTED_HISTORY
	}

	/**
	 * Runs after the user confirms a deletion. A handled command persists the history, rebuilds
	 * the list and re-syncs ticks and buttons, in that order, because the rebuild discards the old
	 * checkbox map.
	 */
	private void onDialogConfirm(ConfirmCommand command, Object data) {
		boolean updateHistory = false;
		switch (command) {
			case CLEAR_WHOLE_HISTORY:
				clearHistory();
				updateHistory = true;
				break;
			case CLEAR_SELECTED_HISTORY:
				clearHistory((Period[])data);
				updateHistory = true;
				break;
			default:
				Log.e(LOG_TAG, "onDialogConfirm: unhandled command "+command);
				break;
		}
		if (updateHistory) {
			saveHistory();
			updateHistoryList();
			updateFields();
		}
	}

	/**
	 * @param p
	 *            updates the dialog {p} is composed of: e.g. from = (08 Feb
	 *            2011, 13:28), to = (10 Feb 2011, 13:28)
	 * @param onDayBoundaries
	 *            whether from and to begin at 00:00:00.000 and start, end at
	 *            23:59:59.999 - in such case the time will be not included in
	 *            the fields
	 */
	private void updateFields(Period p, boolean onDayBoundaries) {
		// The period and pickers are set before the checkbox, so the updateFields triggered
		// through updateTimePickerVisibility runs last and sees both the new period and the new
		// snapping mode. Picker-driven updateFields calls made earlier may still use the old mode,
		// but they are superseded.
		mPeriod.set(p);
		updateUi();
		mSetTimeCb.setChecked(!onDayBoundaries);
		updateTimePickerVisibility();
	}

	private void updateUi() {
		mFrom.updateUi(mPeriod.getStart());
		mTo.updateUi(mPeriod.getEnd());
	}

	/**
	 * Works on a copy, so the snapping never alters mPeriod and a later check of the time box
	 * restores the minute-level times.
	 */
	public Period getPeriod() {
		Period period = new Period(mPeriod);
		// With time unchecked the period snaps to whole days, otherwise to whole minutes (60000
		// ms).
		period.trimBoundaries(
			mSetTimeCb.isChecked() ? 60000 : Period.MILLIS_IN_A_DAY, false);
		return period;
	}


	private void updateTimePickerVisibility() {
		updateTimePickerVisibility(true);
	}

	/**
	 * The constructor passes false because updateFields must not run until the whole dialog is
	 * built.
	 */
	private void updateTimePickerVisibility(boolean updateFields) {
		boolean visible = mSetTimeCb.isChecked();
		mSetTimeView.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (updateFields)
			updateFields();
	}

	/**
	 * Binds one Calendar to a date picker and a time picker. updateCalendar copies picker changes
	 * into the Calendar, and updateUi pushes the Calendar into the pickers. The listener fires
	 * only when the Calendar's millisecond value actually changes.
	 */
	static class DateTimeInfo {
		public static interface OnChangeListener {
			public void onChangeListener(DateTimeInfo dti);
		}
		OnChangeListener mOnChangeListener = null;
		Calendar mCalendar;
		DatePicker mDatePicker;
		TimePicker mTimePicker;
		boolean mUpdateCalendar = true;

		DateTimeInfo(Calendar c, DatePicker dp, TimePicker tp) {
			this(c, dp, tp, null);
		}

		DateTimeInfo(Calendar c, DatePicker dp, TimePicker tp,
				OnChangeListener onChangeListener) {
			mCalendar = c;
			mDatePicker = dp;
			mTimePicker = tp;
			setOnChangeListener(onChangeListener);

			// init sets the starting date and the change callback in one call; the time picker is
			// synced by updateUi below.
			mDatePicker.init(
				mCalendar.get(Calendar.YEAR),
				mCalendar.get(Calendar.MONTH),
				mCalendar.get(Calendar.DAY_OF_MONTH),
				new DatePicker.OnDateChangedListener() {
					public void onDateChanged(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						updateCalendar();
					}
				}
			);
			mTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
				public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
					updateCalendar();
				}
			});
			updateUi();
		}

		void setOnChangeListener(OnChangeListener onChangeListener) {
			mOnChangeListener = onChangeListener;
		}

		/**
		 * Only year, month, day, hour and minute come from the pickers; seconds and milliseconds
		 * keep their previous values. Example: moving the minute from 28 to 30 changes the millis,
		 * so the listener runs; re-selecting the same value does not.
		 */
		void updateCalendar() {
			if (mUpdateCalendar) {
				long prevMillis = mCalendar.getTimeInMillis();
				mCalendar.set(Calendar.YEAR, mDatePicker.getYear());
				mCalendar.set(Calendar.MONTH, mDatePicker.getMonth());
				mCalendar.set(Calendar.DAY_OF_MONTH,
					mDatePicker.getDayOfMonth());
				mCalendar.set(Calendar.HOUR_OF_DAY,
					mTimePicker.getCurrentHour());
				mCalendar.set(Calendar.MINUTE, mTimePicker.getCurrentMinute());
				notifyOnChangeListener(prevMillis);
			}
		}

		private void notifyOnChangeListener(long prevMillis) {
			notifyOnChangeListener(prevMillis, mCalendar.getTimeInMillis());
		}

		private void notifyOnChangeListener(long prevMillis,
				long currentMillis) {
			// Skipping unchanged values avoids redundant updateFields runs and repeated toasts.
			if (mOnChangeListener != null && currentMillis != prevMillis) {
				mOnChangeListener.onChangeListener(this);
			}
		}

		void updateUi() {
			// Setting the pickers fires their change callbacks; without this guard updateCalendar
			// would read a half-updated state (e.g. new hour, old minute) and overwrite the
			// Calendar.
			mUpdateCalendar = false;
			mDatePicker.updateDate(mCalendar.get(Calendar.YEAR),
				mCalendar.get(Calendar.MONTH),
				mCalendar.get(Calendar.DAY_OF_MONTH));
			mTimePicker.setCurrentHour(mCalendar.get(Calendar.HOUR_OF_DAY));
			mTimePicker.setCurrentMinute(mCalendar.get(Calendar.MINUTE));
			mUpdateCalendar = true;
		}

		/**
		 * Replaces the Calendar reference rather than copying into it, then notifies only if the
		 * new instant differs from the old one.
		 */
		void updateUi(Calendar c) {
			long prevMillis = mCalendar.getTimeInMillis();
			mCalendar = c;
			updateUi();
			notifyOnChangeListener(prevMillis);
		}
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	/**
	 * Call this when the user hits the positive button (OK). Saves
	 * the period (mPeriod) in the preferenes.
	 */
	private void onAccept() {
		// Finds the accepted period in the history. A matching user entry is moved to the front; a
		// matching predefined entry is left in place. Otherwise a new entry is added at the front.
		// Example: [Last 30 days, A, B] after accepting B becomes [B, Last 30 days, A]. The period
		// and the history are then written through one editor and one commit.
		Fennetro wmt = (Fennetro)getParent();
		wmt.mActiveDialogs.remove(this);
		Period period = getPeriod();
		boolean addNew = true;
		Iterator<PeriodInfo> i = mHistory.iterator();
		while (i.hasNext()) {
			PeriodInfo pi = i.next();
			if (pi.mPeriod.equals(period)) {
				if (!pi.mIsPredefined) {
					// always move the field to beginning of the history
					i.remove();
					mHistory.add(0, pi);
				}
				addNew = false;
				break;
			}
		}
		if (addNew) {
			PeriodInfo pi = new PeriodInfo(period);
			mHistory.add(0, pi);
		}
		Preferences.Editor editor = Preferences.edit(getParent());
		editor.putStringV(R.string.pref_from_to_key, period.toString());
		saveHistory(editor);
		editor.commit();
		if (mListener != null)
			mListener.onAccept(this);
	}

	/**
	 * Call this function when the user cancels (hits the negative button or
	 * presses the back button).
	 */
	private void onCancel() {
		// Reports whether any user history exists, so the listener can react to an empty history.
		Fennetro wmt = (Fennetro)getParent();
		wmt.mActiveDialogs.remove(this);
		if (mListener != null)
			mListener.onCancel(this, isHistoryEmpty());
	}

	/**
	 * One history row: mText is set only through the (Period, String) constructor, which also
	 * marks the entry as predefined.
	 */
	private static class PeriodInfo {
		Period mPeriod;
		boolean mIsPredefined;
		String mText;

		PeriodInfo(Period period) {
			this(period, false);
		}

		PeriodInfo(Period period, boolean isPredefined) {
			this(period, isPredefined, null);
		}

		PeriodInfo(Period period, String text) {
			this(period, true, text);
		}

		PeriodInfo(Period period, boolean isPredefined, String text) {
			mPeriod = period;
			mIsPredefined = isPredefined;
			mText = text;
		}
	}

	/**
	 * Resets the in-memory history to just the predefined entry, a day-trimmed span ending now;
	 * nothing is saved until saveHistory runs.
	 */
	void clearHistory() {
		mHistory = new ArrayList<PeriodInfo>();
		Calendar now = Calendar.getInstance();
		Calendar nowMinus30d = Calendar.getInstance();
		nowMinus30d.setTimeInMillis(now.getTimeInMillis() - 29*Period.MILLIS_IN_A_DAY);
		Period p = new Period(nowMinus30d, now);
		p.trimBoundaries(Period.MILLIS_IN_A_DAY, false);
		mHistory.add(new PeriodInfo(p, "Last 30 days"));
	}

	/**
	 * Removes user entries whose period is in the given array, using Period's own equality through
	 * the HashSet; predefined entries are always kept.
	 */
	void clearHistory(Period[] clearedElements) {
		HashSet<Period> ceSet = new HashSet<Period>();
		for (Period p : clearedElements)
			ceSet.add(p);
		Iterator<PeriodInfo> i = mHistory.iterator();
		while (i.hasNext()) {
			PeriodInfo pi = i.next();
			if (!pi.mIsPredefined && ceSet.contains(pi.mPeriod))
				i.remove();
		}
	}

	/**
	 * Starts from the predefined entry, then appends one entry per history key in key order; a
	 * value that Period.valueOf rejects with a ParseException is skipped.
	 */
	void loadHistory() {
		clearHistory();
		String[] historyPrefKeys = getParent().getResources().getStringArray(
			R.array.pref_from_to_history_keys);
		SharedPreferences prefs = Preferences
			.getSharedPreferences(getParent());
		for (String key : historyPrefKeys) {
			String fromToStr = prefs.getString(key, null);
			try {
				Period p = Period.valueOf(fromToStr);
				mHistory.add(new PeriodInfo(p));
			} catch (ParseException e) {}
		}
	}

	void saveHistory() {
		Preferences.Editor editor = Preferences.edit(getParent());
		saveHistory(editor);
		editor.commit();
	}

	/**
	 * Walks the keys and the history in step, skipping predefined entries, so each key gets the
	 * next user entry or "" once they run out. Example: keys k0 to k2 with [Last 30 days, A, B]
	 * gives k0=A, k1=B, k2="". User entries beyond the number of keys are not stored, and the
	 * caller must commit.
	 */
	public void saveHistory(Preferences.Editor editor) {
		String[] historyPrefKeys = getParent().getResources().getStringArray(
			R.array.pref_from_to_history_keys);
		int idx = 0;
		for (String key : historyPrefKeys) {
			String data = "";
			while (idx < mHistory.size()) {
				PeriodInfo pi = mHistory.get(idx++);
				if (!pi.mIsPredefined) {
					data = pi.mPeriod.toString();
					break;
				}
			}
			editor.putString(key, data);
		}
	}

	/**
	 * Whether there are no history items, not counting the predefined ones
	 * (like last 30 days)
	 */
	private boolean isHistoryEmpty() {
		for (PeriodInfo pi : mHistory)
			if (!pi.mIsPredefined)
				return false;
		return true;
	}

	/**
	 * Shows a separate confirmation dialog through the parent's active-dialog manager; each button
	 * removes that dialog, and only OK runs onDialogConfirm with the given command and data.
	 */
	private void dialogConfirm(String txt, final ConfirmCommand command,
			final Object data) {
		Builder bld = new Builder(this);
		bld.setMessage(txt);
		final Fennetro wmt = (Fennetro) getParent();
		bld.setPositiveButton(getParent().getString(android.R.string.ok),
				new DetachableDialog.OnClickListener() {
					public void onClick(DetachableDialog dialog, int which) {
						wmt.mActiveDialogs.remove(dialog);
						onDialogConfirm(command, data);
					}
				});
		bld.setNegativeButton(getParent().getString(android.R.string.cancel),
				new DetachableDialog.OnClickListener() {
					public void onClick(DetachableDialog dialog, int which) {
						wmt.mActiveDialogs.remove(dialog);
					}
				});
		DetachableAlertDialog ad = bld.create();
		wmt.mActiveDialogs.show(ad);
	}
}
