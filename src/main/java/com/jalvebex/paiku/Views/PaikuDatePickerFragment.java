/*
 * Shows a date picker dialog seeded from a date string and reports the chosen date back through a
 * listener. The constructor parses the string into year, month and day fields, and onCreateDialog
 * opens the picker on them. When the user confirms, onDateSet rejects dates after now with a
 * toast. Otherwise it sends the formatted date and then a sign computed from month and day to the
 * listener. No listener must be set before the user confirms; without one, an accepted date is
 * dropped.
 */
package com.jalvebex.paiku.Views;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.Toast;

import com.jalvebex.paiku.PaikuApplication;
import com.jalvebex.paiku.R;
import com.jalvebex.paiku.Utils.PaikuUtils;

import java.util.Date;

/**
 * 
 * @ClassName: PaikuDatePickerFragment
 * @Description: 日期选择器类
 * 
 */
public class PaikuDatePickerFragment extends DialogFragment implements
		DatePickerDialog.OnDateSetListener {

	/**
	 * Input date string, expected in year-month-day form such as "1990-01-01".
	 */
	private String mDate = null;
	private int mYear = 0;
	/**
	 * Month kept 1-based, as parsed from the string.
	 */
	private int mMonth = 0;
	private int mDay = 0;

	private DateChangedListener mDateChangedListener = null;

	public interface DateChangedListener {
		public void onDateChanged(String strNewDate);

		public void onSignChanged(String newSign);
	}

	/**
	 * For the framework, which rebuilds the fragment without arguments after a rotation or a
	 * process restore; the dialog then shows the date it saved.
	 */
	public PaikuDatePickerFragment() {
		// With null, the dialog opens on the default date below.
		this(null);
	}

	public PaikuDatePickerFragment(String date) {
		this.mDate = date;

		// 当前未设过生日时设默认日期为1990.01.01
		if (this.mDate == null) {
			this.mDate = "1990-01-01";
		}

		int[] currentDateDigits = PaikuUtils.transferDateStrToInts(this.mDate);
		// Slots 0, 1 and 2 of the parsed array are taken as year, month and day.
		this.mYear = currentDateDigits[0];
		this.mMonth = currentDateDigits[1];
		this.mDay = currentDateDigits[2];
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// DatePickerDialog counts months from 0, so the stored 1-based month is lowered by one.
		return new DatePickerDialog(getActivity(), this, mYear, mMonth - 1,
				mDay);

	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		Date currentDate = new Date();
		// This Date constructor takes years since 1900 and a 0-based month, so 1990 becomes 90;
		// the time is midnight, so picking today is not later than now and is accepted.
		Date birthDate = new Date(year - 1900, monthOfYear,
				dayOfMonth);

		// 当前用户生日不能超过当前日期
		if (currentDate.before(birthDate)) {
			Toast.makeText(getActivity(),
					PaikuApplication.getContext()
							.getString(R.string.str_birth_error_hint),
					Toast.LENGTH_SHORT).show();
		} else {
			if (null != mDateChangedListener) {

				// Example: year 2001, monthOfYear 2, dayOfMonth 5 gives "2001-03-05".
				String strBirthday = transferDateIntsToStr(year, monthOfYear,
						dayOfMonth);
				mDateChangedListener.onDateChanged(strBirthday);

				// A day of 0 keeps the stored day.
				int month = monthOfYear + 1;
				int day = (dayOfMonth == 0) ? mDay : dayOfMonth;
				// The sign is computed from the 1-based month.
				String sign = PaikuUtils.transferDateIntsToSign(month, day);
				mDateChangedListener.onSignChanged(sign);

			}
		}
	}

	/**
	 * Builds "year-MM-dd", turning the 0-based month into 1-based and padding month and day below
	 * 10 with a leading zero; the year is not padded.
	 */
	private static String transferDateIntsToStr(int year, int monthOfYear,
			int dayOfMonth) {
		StringBuilder newDate = new StringBuilder(Integer.toString(year));
		newDate.append('-');
		if (monthOfYear + 1 < 10) {
			newDate.append("0");
		}
		newDate.append(Integer.toString(monthOfYear + 1));
		newDate.append('-');
		if (dayOfMonth < 10) {
			newDate.append("0");
		}
		newDate.append(Integer.toString(dayOfMonth));

		return newDate.toString();
	}

	public void setDateChangedListener(DateChangedListener listener) {
		mDateChangedListener = listener;
	}

}
