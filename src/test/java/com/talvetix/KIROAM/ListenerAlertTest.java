package com.talvetix.KIROAM;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.TimeZone;

/** Listener alerts: on Live Now, or behind the navigation bar's icon; close, expiry, once, refetch. */
@RunWith(RobolectricTestRunner.class)
public class ListenerAlertTest {
	private static final String MESSAGE =
			"Severe weather warning: high winds expected tonight. Stay tuned for updates.";
	/**
	 * Taken when JUnit creates the instance for each test, before a test changes the zone, and put
	 * back in tearDown.
	 */
	private final TimeZone deviceZone = TimeZone.getDefault();
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		AppHost.startServers();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(deviceZone);
	}

	/**
	 * Kept out of setUp so a test can stop the station or set the zone before MainActivity starts.
	 */
	private void launch() {
		controller = AppHost.launch(new Intent(Intent.ACTION_MAIN));
		activity = controller.get();
		idle(Duration.ofSeconds(4));
	}

	private static void idle(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	/** The alert panel on Live Now is open (animated to its height) with the message. */
	private boolean alertShown() {
		View panel = activity.findViewById(R.id.alertLayout);
		// The panel opens by animating its height, so a height above zero means open; the view is
		// null when Live Now is not on screen.
		return panel != null && panel.getHeight() > 0
				&& MESSAGE.equals(((TextView) activity.findViewById(R.id.alertMessage)).getText().toString());
	}

	private boolean alertHidden() {
		// A closed panel keeps its place at zero height.
		return activity.findViewById(R.id.alertLayout).getHeight() == 0;
	}

	private boolean alertIconShown() {
		return activity.findViewById(R.id.alertIcon).getVisibility() == View.VISIBLE;
	}

	private Loader<?> alertLoader() {
		// A refetch replaces the loader with a new instance, so tests compare identities to count
		// fetches.
		return activity.getSupportLoaderManager().getLoader(2);
	}

	/** The alert loader holds a finished fetch. */
	private boolean fetched(Loader<?> loader) {
		// _items is set once a fetch has delivered its result.
		return ReflectionHelpers.getField(loader, "_items") != null;
	}

	@Test
	public void alertShowsOnLiveNowAndClosesByItsButton() throws Exception {
		// The station is unreachable at start: the alert comes with the refetch five minutes after
		// the failed fetch, when nothing else on Live Now changes.
		((HttpServer) System.getProperties().get("station.server")).stop(0);
		launch();
		// A null mTask means the failed fetch has ended, so the five-minute wait starts from a
		// known point before the servers come back.
		AppHost.idleUntil(() -> ReflectionHelpers.getField(alertLoader(), "mTask") == null);
		AppHost.startServers();
		// Advancing the looper five minutes fires the refetch, which now succeeds.
		idle(Duration.ofMinutes(5));
		AppHost.idleUntil(this::alertShown);
		// On Live Now the panel shows instead of the icon.
		assertFalse(alertIconShown());

		activity.findViewById(R.id.alertCloseButton).performClick();
		// Two seconds let the closing animation bring the height to zero.
		idle(Duration.ofSeconds(2));
		assertTrue(alertHidden());
	}

	@Test
	public void alertHidesAtItsExpiry() {
		// An alert that comes before the schedule is timed in the device's zone: here the same.
		TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
		launch();
		AppHost.idleUntil(this::alertShown);
		// The stand-in's alert expires a day after it is fetched.
		idle(Duration.ofHours(23));
		assertTrue(alertShown());
		// 23 h plus 1 h 1 min puts the clock a minute past the day-long expiry.
		idle(Duration.ofHours(1).plusMinutes(1));
		assertTrue(alertHidden());
	}

	@Test
	public void alertThatExpiresWhilePausedIsHiddenOnReturn() {
		launch();
		AppHost.idleUntil(this::alertShown);
		controller.pause().stop();
		// The device's clock passes the alert's expiry while the app is away.
		KiroAlert alert = ReflectionHelpers.getField(
				activity.getSupportFragmentManager().findFragmentByTag("liveNow"), "_kiroAlert");
		// The expiry is set to a time long past instead of advancing the looper, so no timer can
		// hide the panel; only the check on return can.
		ReflectionHelpers.setField(alert, "_expiration", "2000-01-01 00:00:00");
		controller.start().resume();
		idle(Duration.ofSeconds(2));
		assertTrue(alertHidden());
	}

	@Test
	public void alertElsewhereShowsIconThenLiveNowShowsItOnceAndFetchesEveryFiveMinutes() throws Exception {
		// The station is unreachable at start; the user goes to On Demand.
		((HttpServer) System.getProperties().get("station.server")).stop(0);
		launch();
		// Leaving Live Now before any alert arrives, so a fetched alert can only show as the icon.
		activity.findViewById(R.id.onDemandButton).performClick();
		idle(Duration.ofSeconds(2));
		AppHost.startServers();

		// The next fetch, five minutes after the failed one, brings the alert: the icon shows, not the panel.
		Loader<?> first = alertLoader();
		AppHost.idleUntil(() -> {
			// Each check advances the looper one minute, so the refetch fires within a few checks;
			// idleUntil's real 15 s bounds the wait.
			idle(Duration.ofMinutes(1));
			return alertIconShown();
		});
		// A new loader proves the alert came from a refetch.
		assertNotSame(first, alertLoader());

		activity.findViewById(R.id.liveNowButton).performClick();
		AppHost.idleUntil(this::alertShown);
		// Showing the panel on Live Now also hides the icon.
		assertFalse(alertIconShown());

		// Fetched again five minutes on, the alert already shown is not offered again.
		activity.findViewById(R.id.onDemandButton).performClick();
		Loader<?> second = alertLoader();
		idle(Duration.ofMinutes(5));
		Loader<?> third = alertLoader();
		// Five minutes on, the refetch has replaced the loader again.
		assertNotSame(second, third);
		AppHost.idleUntil(() -> fetched(third));
		// After the fetch is delivered, a second lets its result reach the screen.
		idle(Duration.ofSeconds(1));
		// The alert already shown once does not bring back the icon.
		assertFalse(alertIconShown());

		// Nothing is fetched while the app is not in front.
		controller.pause();
		idle(Duration.ofMinutes(10));
		// Ten minutes paused and still the same loader: no refetch happened while the app was in
		// the background.
		assertSame(third, alertLoader());
	}
}
