/*
 * Shows a time picker dialog seeded from the hour and minute arguments, using the current time for
 * any value given as -1, and passes the chosen time to a listener set by the caller. The listener
 * is a plain field outside the arguments, so a recreated fragment has none until it is set again.
 */
package com.talvetix.KIROAM;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener
{
	private TimePickerFragmentListener _listener;

	public static TimePickerFragment newInstance(final int titleResource,
											     final int hour, final int minute)
	{
		final TimePickerFragment fragment = new TimePickerFragment();
		final Bundle arguments = new Bundle(3);
		arguments.putInt("titleResource", titleResource);
		arguments.putInt("hour", hour);
		arguments.putInt("minute", minute);
		fragment.setArguments(arguments);
		return fragment;
	}
	
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		final Bundle arguments = getArguments();
		final int titleResource = arguments.getInt("titleResource");
		// -1 stands for unset; newInstance always stores both keys, so only a -1 argument falls
		// back to the clock, e.g. hour -1 and minute 30 at 14:05 shows 14:30.
		int hour = -1;
		if (arguments.containsKey("hour"))
		{
			hour = arguments.getInt("hour");
		}
		int minute = -1;
		if (arguments.containsKey("minute"))
		{
			minute = arguments.getInt("minute");
		}
		// Use the current time as the default values for the picker
		final Calendar calendar = Calendar.getInstance();
		if (hour == -1)
		{
			hour = calendar.get(Calendar.HOUR_OF_DAY);
		}
		if (minute == -1)
		{
			minute = calendar.get(Calendar.MINUTE);
		}
		
		// Create a new instance of TimePickerDialog and return it
		final TimePickerDialog dialog = new TimePickerDialog(getActivity(), this, hour, minute,
						DateFormat.is24HourFormat(getActivity()));
		// A title resource of 0 means no title is set.
		if (titleResource != 0)
		{
			dialog.setTitle(titleResource);
		}
		return dialog;
	}
	
	@Override
	public void onTimeSet(final TimePicker view, final int hourOfDay, final int minute)
	{
		// The dialog is dismissed before the listener runs; with no listener set the chosen time
		// is dropped.
		dismiss();
		if (_listener != null)
		{
			_listener.onTimeSet(hourOfDay, minute);
		}
	}

	public void setTimePickerFragmentListener(TimePickerFragmentListener listener)
	{
		_listener = listener;
	}
	
	public static interface TimePickerFragmentListener
	{
		public void onTimeSet(int hourOfDay, int minute);
	}
}
