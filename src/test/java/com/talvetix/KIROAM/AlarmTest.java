/*
 * Drives MainActivity under Robolectric through a whole alarm cycle: stop the stream started at
 * launch, pick a date a year ahead and 6:30 AM, switch the alarm on and check the scheduled
 * RTC_WAKEUP time, reopen the screen, switch it off and on, then fire the saved broadcast by hand.
 * AppHost supplies the launch, the bound media service and waiting helpers; StartNavigationTest
 * supplies taps and content lookups. The main looper is advanced only by the test, so delayed
 * steps run only when it idles for them.
 */
package com.talvetix.KIROAM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talvetix.media.MediaService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** More > Alarm schedules the wake-up broadcast, which opens Live Now playing. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

	@Before
	public void setUp() throws Exception {
		// AppHost's servers start before every test, ahead of any launch.
		AppHost.startServers();
	}

	@Test
	public void alarmSetOnScheduledAndWhenFiredPlaysLiveNow() {
		ActivityController<MainActivity> controller = AppHost.launch(new Intent(Intent.ACTION_MAIN));
		MainActivity activity = controller.get();
		// Four seconds of looper time lets the splash's timed dismissal run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		// Playback starts on launch; waiting for it first makes the tap below a stop.
		AppHost.idleUntil(() -> AppHost.mediaService.isPlaying());
		StartNavigationTest.tap(activity, R.id.playButton);
		assertFalse(AppHost.mediaService.isPlaying());
		// Next year keeps the chosen date in the future on whatever day the test runs.
		int year = Calendar.getInstance().get(Calendar.YEAR) + 1;

		openAlarm(activity);
		StartNavigationTest.tap(activity, R.id.setDateButton);
		DatePickerDialog date = (DatePickerDialog) picker(activity);
		date.updateDate(year, Calendar.JANUARY, 15);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartNavigationTest.tap(activity, R.id.timeLabel);
		TimePickerDialog time = (TimePickerDialog) picker(activity);
		time.updateTime(6, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Gray labels mean the alarm is off, and nothing is scheduled until the toggle.
		assertLabels(activity, "January 15, " + year, "6:30 AM", Color.GRAY);
		assertTrue(alarms(activity).getScheduledAlarms().isEmpty());

		StartNavigationTest.tap(activity, R.id.alarmToggle);
		assertLabels(activity, "January 15, " + year, "6:30 AM", Color.RED);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms(activity).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// Built in the default time zone, so the alarm is expected at local 6:30 on January 15 of
		// next year.
		assertEquals(new GregorianCalendar(year, Calendar.JANUARY, 15, 6, 30).getTimeInMillis(),
				alarm.triggerAtTime);

		// The picker opens on the alarm's date, January included.
		StartNavigationTest.tap(activity, R.id.dateLabel);
		date = (DatePickerDialog) picker(activity);
		assertEquals(Calendar.JANUARY, date.getDatePicker().getMonth());
		assertEquals(15, date.getDatePicker().getDayOfMonth());
		// Cancel leaves the alarm as it was.
		date.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// Leaving the screen and coming back keeps it on; off cancels it.
		StartNavigationTest.up(activity);
		openAlarm(activity);
		assertTrue(((ToggleButton) activity.findViewById(R.id.alarmToggle)).isChecked());
		assertLabels(activity, "January 15, " + year, "6:30 AM", Color.RED);
		StartNavigationTest.tap(activity, R.id.alarmToggle);
		assertLabels(activity, "January 15, " + year, "6:30 AM", Color.GRAY);
		assertTrue(alarms(activity).getScheduledAlarms().isEmpty());
		StartNavigationTest.tap(activity, R.id.alarmToggle);
		// Switched on again so there is a scheduled alarm to fire.
		alarm = alarms(activity).peekNextScheduledAlarm();

		// The broadcast fires: it wakes the CPU and brings the running activity to Live Now.
		Application app = activity.getApplication();
		// The PendingIntent's saved intent is what the system would broadcast; resolving it shows
		// the manifest routes it to AlarmReceiver.
		Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmReceiver.class.getName(), app.getPackageManager()
				.queryBroadcastReceivers(broadcast, 0).get(0).activityInfo.name);
		// onReceive is called directly with that intent in place of the system's delivery.
		new AlarmReceiver().onReceive(app, broadcast);
		// The latest wake lock is the one acquireCpuLock has just made.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		// pause, newIntent and resume deliver the started intent to the running activity, as
		// SINGLE_TOP does.
		controller.pause().newIntent(started).resume();
		shadowOf(Looper.getMainLooper()).idle();
		AppHost.idleUntil(() -> AppHost.mediaService.isPlaying());
		assertEquals(MediaService.StreamType.LIVE_STREAM, AppHost.mediaService.getStreamType());
		assertTrue(StartNavigationTest.content(activity) instanceof LiveNowFragment);
		assertTrue(activity.findViewById(R.id.liveNowButton).isSelected());
		assertTrue(activity.findViewById(R.id.playButton).isSelected());
		// Ten seconds of looper time lets MainActivity's delayed release run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertFalse(lock.isHeld());
	}

	private static void openAlarm(MainActivity activity) {
		StartNavigationTest.tap(activity, R.id.moreButton);
		StartNavigationTest.tap(activity, R.id.alarmButton);
		assertTrue(StartNavigationTest.content(activity) instanceof MoreAlarmFragment);
		assertEquals("Alarm", activity.getTitle().toString());
	}

	/**
	 * Both pickers are shown under the tag "picker"; getDialog gives the platform dialog whose
	 * buttons the test clicks.
	 */
	private static android.app.Dialog picker(MainActivity activity) {
		return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("picker"))
				.getDialog();
	}

	private static void assertLabels(MainActivity activity, String date, String time, int color) {
		TextView dateLabel = activity.findViewById(R.id.dateLabel);
		TextView timeLabel = activity.findViewById(R.id.timeLabel);
		// Compared joined, so a failure shows both labels at once.
		assertEquals(date + " " + time, dateLabel.getText() + " " + timeLabel.getText());
		assertEquals(color, dateLabel.getCurrentTextColor());
		assertEquals(color, timeLabel.getCurrentTextColor());
	}

	private static ShadowAlarmManager alarms(MainActivity activity) {
		// The shadow records scheduled alarms instead of firing them, so the test can inspect and
		// cancel-check them.
		return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
	}
}
