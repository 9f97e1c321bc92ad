/*
 * Shows a date picker built from arguments that newInstance sets, and reports the chosen date to
 * an optional listener. A year or day of zero means today's value.
 */
package com.talvetix.KIROAM;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment
		implements
			DatePickerDialog.OnDateSetListener {

	private DatePickerFragmentListener _listener = null;
	
	/**
	 * month is zero-based, as in Calendar and DatePickerDialog.
	 */
	public static DatePickerFragment newInstance(int titleResource, int year,
			int month, int day) {
		DatePickerFragment picker = new DatePickerFragment();
		Bundle args = new Bundle(4);
		args.putInt("titleResource", titleResource);
		args.putInt("year", year);
		args.putInt("month", month);
		args.putInt("day", day);
		picker.setArguments(args);

		return picker;
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Bundle args = getArguments();
		int titleResource = args.getInt("titleResource");

		int year = args.getInt("year");
		int month = args.getInt("month");
		int day = args.getInt("day");

		// Use the current date for any unset value in the picker
		final Calendar calendar = Calendar.getInstance();
		// Month has no zero check because 0 is January. Example: newInstance(0, 0, 5, 0) opens on
		// the current year, June (month 5), and today's day of month, with no title.
		if (year == 0) {
			year = calendar.get(Calendar.YEAR);
		}
		if (day == 0) {
			day = calendar.get(Calendar.DAY_OF_MONTH);
		}

		// Create a new instance of DatePickerDialog and return it
		DatePickerDialog dialog = new DatePickerDialog(getActivity(), this,
				year, month, day);
		if (titleResource != 0) {
			dialog.setTitle(titleResource);
		}

		return dialog;
	}

	public void onDateSet(DatePicker view, int year, int month, int day) {
		// The fragment is dismissed before the listener runs. With no listener set, for example
		// after the system recreates the fragment, the picked date goes nowhere.
		this.dismiss();
		
		if (_listener != null) {
			_listener.onDateSet(year, month, day);
		}
	}
	
	public interface DatePickerFragmentListener {
		public void onDateSet(int year, int month, int day);
	}
	
	public void setDatePickerFragmentListener(DatePickerFragmentListener listener) {
		this._listener = listener;
	}
}
