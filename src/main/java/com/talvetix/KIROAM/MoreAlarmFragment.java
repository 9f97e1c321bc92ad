/*
 * Lets the user pick a date and time for a wake-up alarm and switch it on or off, scheduling or
 * cancelling a broadcast to AlarmReceiver through AlarmManager. One Calendar, _alarmTime, is
 * shared by the pickers, the labels and the scheduler. Picker callbacks edit it, updateViews
 * redraws it, and updateAlarm saves or cancels it. The time of an active alarm is kept in the
 * "alarm" preferences under "alarmTime", so reopening the screen restores it while it is still in
 * the future.
 */
package com.talvetix.KIROAM;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talvetix.KIROAM.DatePickerFragment.DatePickerFragmentListener;
import com.talvetix.KIROAM.TimePickerFragment.TimePickerFragmentListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class MoreAlarmFragment extends Fragment implements
		OnClickListener,
		OnCheckedChangeListener,
		DatePickerFragmentListener,
		TimePickerFragmentListener {

	/**
	 * Formats as full month name, unpadded day and four-digit year, and as 12-hour time with
	 * minutes and an AM/PM marker.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMMM d, yyyy");
	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("h:mm a");
	
	private Button _setDateButton;
	private Button _setTimeButton;
	private ToggleButton _alarmToggle;
	private TextView _dateLabel;
	private TextView _timeLabel;
	/**
	 * Drives the label colour and decides whether a picker edit reschedules the alarm.
	 */
	private boolean _isAlarmOn = false;
	private Calendar _alarmTime;
	private AlarmManager _alarmManager;
	private PendingIntent _alarmIntent;
	private SharedPreferences _sharedPreferences;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        _alarmManager = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
        Intent broadcastIntent = new Intent(getActivity(), AlarmReceiver.class);
        // With request code 0 and FLAG_UPDATE_CURRENT, every getBroadcast here gives the same
        // PendingIntent, so set replaces the earlier alarm and cancel removes it.
        _alarmIntent = PendingIntent.getBroadcast(getActivity(), 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		_sharedPreferences = getActivity().getSharedPreferences("alarm", Context.MODE_PRIVATE);
		// 0 means nothing was saved; it is always earlier than now, so it takes the else branch.
		long alarmMillis = _sharedPreferences.getLong("alarmTime", 0);
		_alarmTime = Calendar.getInstance();
		// A saved time still ahead of now means the alarm is pending; a time that has passed is
		// dropped and a fresh default is built.
		if (alarmMillis > _alarmTime.getTimeInMillis()) {
			_alarmTime.setTimeInMillis(alarmMillis);
			_isAlarmOn = true;
		} else {
			// The default is the next whole minute: 7:42:30.500 becomes 7:42:00.000, then
			// 7:43:00.000.
			_alarmTime.set(Calendar.MILLISECOND, 0);
			_alarmTime.set(Calendar.SECOND, 0);
			_alarmTime.add(Calendar.MINUTE, 1);
			_isAlarmOn = false;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.more_alarm, container, false);
		view.setOnClickListener(this);
		// Adding a click listener makes the root clickable, and a disabled clickable view takes
		// touches without firing a click, so taps on empty space do nothing.
		view.setEnabled(false);
		View v = view.findViewById(R.id.backButton);
		// backButton and showName may be missing from the inflated layout, so each is
		// null-checked.
		if (v != null) {
			v.setOnClickListener(this);
		}
		v = view.findViewById(R.id.showName);
		if (v != null) {
			((TextView)v).setText(R.string.alarmTitle);
		}
		_setDateButton = (Button)view.findViewById(R.id.setDateButton);
		_setDateButton.setOnClickListener(this);
		_setTimeButton = (Button)view.findViewById(R.id.setTimeButton);
		_setTimeButton.setOnClickListener(this);
		_dateLabel = (TextView)view.findViewById(R.id.dateLabel);
		_dateLabel.setOnClickListener(this);
		_timeLabel = (TextView)view.findViewById(R.id.timeLabel);
		_timeLabel.setOnClickListener(this);
		_alarmToggle = (ToggleButton)view.findViewById(R.id.alarmToggle);
		_alarmToggle.setOnCheckedChangeListener(this);
		// Passing true makes the toggle show the restored state; when that state is on, setChecked
		// fires onCheckedChanged, which saves and schedules the same time again.
		updateViews(true);
		return view;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		_isAlarmOn = isChecked;
		// Passing false avoids setting the toggle again from inside its own change callback.
		updateViews(false);
		updateAlarm();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			getFragmentManager().popBackStack();
			break;
		case R.id.setDateButton:
		case R.id.dateLabel:
			doSetDate();
			break;
		case R.id.setTimeButton:
		case R.id.timeLabel:
			doSetTime();
			break;
		}
	}

	@Override
	public void onTimeSet(int hourOfDay, int minute) {
		// Seconds and milliseconds keep whatever value they already had; only the hour and minute
		// change.
		_alarmTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
		_alarmTime.set(Calendar.MINUTE, minute);
		updateViews(false);
		if (_isAlarmOn) {
			updateAlarm();
		}
	}

	@Override
	public void onDateSet(int year, int month, int day) {
		// This three-field set keeps the hour and minute; month is zero-based, matching the
		// Calendar.MONTH value handed to the picker.
		_alarmTime.set(year, month, day);
		updateViews(false);
		if (_isAlarmOn) {
			updateAlarm();
		}
	}

	private void doSetDate() {
		DatePickerFragment picker = DatePickerFragment.newInstance(0,
				_alarmTime.get(Calendar.YEAR), _alarmTime.get(Calendar.MONTH), _alarmTime.get(Calendar.DAY_OF_MONTH));
		picker.setDatePickerFragmentListener(this);
		picker.show(getFragmentManager(), "picker");
	}
	
	private void doSetTime() {
		TimePickerFragment picker = TimePickerFragment.newInstance(0,
				_alarmTime.get(Calendar.HOUR_OF_DAY), _alarmTime.get(Calendar.MINUTE));
		picker.setTimePickerFragmentListener(this);
		picker.show(getFragmentManager(), "picker");
	}

	private void updateViews(boolean updateToggle) {
		if (updateToggle) {
			_alarmToggle.setChecked(_isAlarmOn);
		}
		Date alarmDate = _alarmTime.getTime();
		_dateLabel.setText(DATE_FORMAT.format(alarmDate));
		_timeLabel.setText(TIME_FORMAT.format(alarmDate));
		if (_isAlarmOn) {
			_dateLabel.setTextColor(Color.RED);
			_timeLabel.setTextColor(Color.RED);
		} else {
			_dateLabel.setTextColor(Color.GRAY);
			_timeLabel.setTextColor(Color.GRAY);
		}
	}
	
	private void updateAlarm() {
		if (_isAlarmOn) {
			// The saved millisecond value is what onCreate compares with now on the next visit.
			_sharedPreferences.edit().putLong("alarmTime", _alarmTime.getTimeInMillis()).apply();
			_alarmManager.set(AlarmManager.RTC_WAKEUP, _alarmTime.getTimeInMillis(), _alarmIntent);
		} else {
			// clear() removes every key in the "alarm" preferences file, not just alarmTime.
			_sharedPreferences.edit().clear().apply();
			_alarmManager.cancel(_alarmIntent);
		}
	}
	
}
