/*
 * Stand-in for the ywl5320 pickaddress library's date dialog (com.ywl5320.pickaddress): a Dialog
 * with year / month / day NumberPickers built in code and an OK button that hands the picked values
 * (as plain numbers, month 1-12) to the OnBirthListener and dismisses.
 */
package com.ywl5320.pickaddress;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

public class ChangeBirthDialog extends Dialog {

	public interface OnBirthListener {
		void onClick(String year, String month, String day);
	}

	private static final int MIN_YEAR = 1900;
	private static final int MAX_YEAR = 2100;
	private static final String TEXT_OK = "\u786e\u5b9a"; // "OK"

	private int mYear, mMonth, mDay;
	private OnBirthListener mListener;
	private NumberPicker mYearPicker, mMonthPicker, mDayPicker;

	public ChangeBirthDialog(Context context) {
		super(context);
		Calendar now = Calendar.getInstance();
		mYear = now.get(Calendar.YEAR);
		mMonth = now.get(Calendar.MONTH) + 1;
		mDay = now.get(Calendar.DAY_OF_MONTH);
	}

	/** month is 1-12 */
	public void setDate(int year, int month, int day) {
		mYear = Math.max(MIN_YEAR, Math.min(MAX_YEAR, year));
		mMonth = Math.max(1, Math.min(12, month));
		mDay = Math.max(1, Math.min(daysIn(mYear, mMonth), day));
		if (mYearPicker != null) {
			mYearPicker.setValue(mYear);
			mMonthPicker.setValue(mMonth);
			updateDays();
			mDayPicker.setValue(mDay);
		}
	}

	public void setBirthdayListener(OnBirthListener listener) {
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Context context = getContext();

		mYearPicker = createPicker(context, MIN_YEAR, MAX_YEAR, mYear);
		mMonthPicker = createPicker(context, 1, 12, mMonth);
		mDayPicker = createPicker(context, 1, daysIn(mYear, mMonth), mDay);
		NumberPicker.OnValueChangeListener onChange = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				updateDays();
			}
		};
		mYearPicker.setOnValueChangedListener(onChange);
		mMonthPicker.setOnValueChangedListener(onChange);

		LinearLayout pickers = new LinearLayout(context);
		pickers.setOrientation(LinearLayout.HORIZONTAL);
		pickers.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		pickers.addView(mYearPicker, plp);
		pickers.addView(mMonthPicker, new LinearLayout.LayoutParams(plp));
		pickers.addView(mDayPicker, new LinearLayout.LayoutParams(plp));

		Button ok = new Button(context);
		ok.setText(TEXT_OK);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mYear = mYearPicker.getValue();
				mMonth = mMonthPicker.getValue();
				mDay = mDayPicker.getValue();
				if (mListener != null) {
					mListener.onClick(String.valueOf(mYear), String.valueOf(mMonth), String.valueOf(mDay));
				}
				dismiss();
			}
		});

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density + 0.5f);
		root.setPadding(pad, pad, pad, pad);
		root.addView(pickers, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(ok, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(root);
	}

	private void updateDays() {
		int max = daysIn(mYearPicker.getValue(), mMonthPicker.getValue());
		int day = Math.min(mDayPicker.getValue(), max);
		mDayPicker.setMaxValue(max);
		mDayPicker.setValue(day);
	}

	private static NumberPicker createPicker(Context context, int min, int max, int value) {
		NumberPicker picker = new NumberPicker(context);
		picker.setMinValue(min);
		picker.setMaxValue(max);
		picker.setValue(value);
		picker.setWrapSelectorWheel(false);
		// pick by scrolling only, no keyboard
		picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		return picker;
	}

	private static int daysIn(int year, int month) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, 1);
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
}
