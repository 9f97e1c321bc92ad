/*
 * Robolectric tests of MainActivity from launch: the splash and its timer, the navigation bar and
 * the screen each button puts in the content holder, the title and up arrow that follow the back
 * stack, the tagged analytics events, Quit and a rotation. The main looper runs posted work only
 * when a test calls idle or idleFor, so the splash delay and other timers advance only as far as
 * each test moves the clock. Analytics are read back as log lines under the LocalyticsSession tag.
 * The package-visible static helpers launch, click and look up screens, and tap and up idle after
 * clicking so the tests see the finished fragment transactions.
 */
package com.talvetix.KIROAM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.stream.Collectors;

/** Start, the navigation bar and the back stack titles; Quit. */
@RunWith(RobolectricTestRunner.class)
public class StartNavigationTest {
	/**
	 * Whole-string pattern for the show label and the title: matches() accepts only exactly one of
	 * these names, so an empty or still-loading label fails. The names hold no regex
	 * metacharacters, so each alternative matches literally.
	 */
	private static final String SHOWS = "Night Line|Morning News|Midday Talk|Noon Report|"
			+ "Afternoon Drive|Sports Line|The Garden Hour|Money Matters";

	@Before
	public void setUp() throws Exception {
		AppHost.startServers();
	}

	@Test
	public void startShowsSplashThenLiveNowWithScheduleAlertAndAnalytics() {
		MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
		FragmentManager fm = activity.getSupportFragmentManager();
		// Runs only the work the launch already posted; the clock doesn't move, so the splash's
		// timer hasn't fired yet.
		shadowOf(Looper.getMainLooper()).idle();
		SplashDialogFragment splash = (SplashDialogFragment) fm.findFragmentByTag("splash");
		assertTrue(splash.getDialog().isShowing());
		// The expected text is the app name and a single newline, so the splash shows no other
		// visible text.
		assertEquals(activity.getString(R.string.app_name) + "\n", AppHost.visibleText(splash.getView()));

		// Back while the splash is up neither finishes the activity nor closes the splash: at 2 s
		// it still shows and 2 s later it is gone, so its timer ends between 2 and 4 seconds.
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(activity.isFinishing());
		assertTrue(splash.getDialog().isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(fm.findFragmentByTag("splash"));

		// Once the splash is gone, Live Now is the default: the navigation fragment reports it,
		// its button is selected and its fragment fills the content holder.
		NavigationFragment nav = (NavigationFragment) fm.findFragmentById(R.id.navigationBar);
		assertEquals(NavigationFragment.NavigationItem.LIVENOW, nav.getSelectedNavigationItem());
		assertTrue(activity.findViewById(R.id.liveNowButton).isSelected());
		assertTrue(fm.findFragmentById(R.id.contentHolder) instanceof LiveNowFragment);

		TextView showLabel = activity.findViewById(R.id.showLabel);
		TextView alert = activity.findViewById(R.id.alertMessage);
		// Waits until the label holds exactly one known show name and the alert message is not
		// empty, since the test can't know how long either takes.
		AppHost.idleUntil(() -> showLabel.getText().toString().matches(SHOWS)
				&& alert.getText().length() > 0);
		assertEquals("Severe weather warning: high winds expected tonight. Stay tuned for updates.",
				alert.getText().toString());
		// The first LocalyticsSession line must be the session's open, which the stub logs as
		// "open " and the key, so the session opens before any event is tagged.
		assertTrue(analytics().startsWith("open "));
		// With the splash gone, back on Live Now does finish the activity, unlike the back pressed
		// during the splash.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void splashTimerRunningInTheBackgroundStillDismissesIt() {
		ActivityController<MainActivity> controller = AppHost.launch(new Intent(Intent.ACTION_MAIN));
		shadowOf(Looper.getMainLooper()).idle();
		// Saving state before stop follows the platform's order; support fragment transactions
		// committed after it throw unless they allow state loss, so this path checks the splash
		// timer while the activity is stopped.
		controller.pause().saveInstanceState(new Bundle()).stop();
		// Four seconds while stopped outlasts the splash timer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		controller.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		// After the return the splash must be gone and Live Now shown, so the timer's dismissal
		// isn't lost while the activity is stopped.
		assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("splash"));
		assertTrue(content(controller.get()) instanceof LiveNowFragment);
	}

	@Test
	public void navigationBarSwitchesScreensTagsEventsAndTitlesFollowBackStack() {
		MainActivity activity = started();
		FragmentManager fm = activity.getSupportFragmentManager();
		String appName = activity.getString(R.string.app_name);
		// Clears the launch's log lines so only this test's taps are compared at the end.
		ShadowLog.clear();
		tap(activity, R.id.liveNowButton); // already selected: no event

		tap(activity, R.id.onDemandButton);
		assertTrue(content(activity) instanceof OnDemandFragment);
		tap(activity, R.id.playlistButton);
		assertTrue(content(activity) instanceof PlaylistFragment);
		tap(activity, R.id.talkBackButton);
		assertTrue(content(activity) instanceof TalkBackFragment);
		// On Talk Back the title is the current show's name; it is kept to compare after up.
		String live = activity.getTitle().toString();
		assertTrue(live.matches(SHOWS));
		assertFalse(upShown(activity));
		// All Shows goes on the back stack: the title changes and the up arrow appears, and up
		// pops it, restoring the show's title and hiding up again.
		tap(activity, R.id.allShowsButton);
		assertEquals("Select a Show", activity.getTitle().toString());
		assertTrue(upShown(activity));
		up(activity);
		assertEquals(live, activity.getTitle().toString());
		assertFalse(upShown(activity));
		tap(activity, R.id.moreButton);
		assertTrue(content(activity) instanceof MoreFragment);
		assertEquals(appName, activity.getTitle().toString());
		// Switching tabs leaves no back stack entries behind, the popped All Shows included.
		assertEquals(0, fm.getBackStackEntryCount());

		tap(activity, R.id.onAirScheduleButton);
		assertTrue(content(activity) instanceof MoreOnAirScheduleFragment);
		assertEquals("On-Air Schedule", activity.getTitle().toString());
		assertTrue(upShown(activity));
		up(activity); // before its scroll to today, posted for 0.5 s later, runs
		// One second passes the 0.5 s delay, so the posted scroll runs after the schedule screen
		// is popped and before the checks below.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(content(activity) instanceof MoreFragment);
		assertEquals(appName, activity.getTitle().toString());
		assertFalse(upShown(activity));

		tap(activity, R.id.liveNowButton);
		assertTrue(content(activity) instanceof LiveNowFragment);
		// Six events in tap order: the first Live Now tap, All Shows and up log none, the schedule
		// screen logs More_OnAirSchedule, and the last Live Now tap logs because More was selected
		// then.
		assertEquals("tagEvent OnDemand\ntagEvent Playlist\ntagEvent Talk Back\ntagEvent More\n"
				+ "tagEvent More_OnAirSchedule\ntagEvent Live Now",
				ShadowLog.getLogsForTag("LocalyticsSession").stream().map(l -> l.msg)
						.filter(m -> m.startsWith("tagEvent")).collect(Collectors.joining("\n")));
	}

	@Test
	public void quitStopsTheStreamAndFinishes() {
		MainActivity activity = started();
		// Waits for the stream to play, then forgets the services started so far, so the next
		// started service is Quit's command.
		AppHost.idleUntil(() -> AppHost.mediaService.isPlaying());
		shadowOf(activity.getApplication()).clearStartedServices();

		// Runs the Quit item as if chosen from the options menu; true means the window handled it.
		assertTrue(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_quit, 0));
		Intent command = shadowOf(activity.getApplication()).getNextStartedService();
		// 0 is what getIntExtra returns when streamCommand is absent, so this also fails for a
		// missing extra.
		assertEquals(1, command.getIntExtra("streamCommand", 0));
		// Robolectric records started services without running them, so the command is handed to
		// the service here.
		AppHost.mediaService.onStartCommand(command, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(AppHost.mediaService.isPlaying());
		// The play button follows the stopped stream, and the activity finishes.
		assertFalse(activity.findViewById(R.id.playButton).isSelected());
		assertTrue(activity.isFinishing());
	}

	/** Launches the app, lets the splash go and the schedule load. */
	@Test
	public void turningTheDeviceKeepsTheScreen() {
		ActivityController<MainActivity> controller = AppHost.launch(new Intent(Intent.ACTION_MAIN));
		MainActivity activity = controller.get();
		// Four seconds outlasts the splash, which the first test shows ends between 2 and 4
		// seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		tap(activity, R.id.playlistButton);
		Fragment playlist = content(activity);

		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		shadowOf(Looper.getMainLooper()).idle();
		// The same activity and fragment instances mean no recreation: Robolectric's
		// configurationChange recreates an activity only when its declared configuration changes
		// don't cover the change, and otherwise calls onConfigurationChanged.
		assertSame(activity, controller.get());
		assertSame(playlist, content(activity));
	}

	/**
	 * Launches, idles past the splash and waits until the show label names a known show, so
	 * callers start on Live Now with the schedule loaded.
	 */
	static MainActivity started() {
		MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		TextView showLabel = activity.findViewById(R.id.showLabel);
		AppHost.idleUntil(() -> showLabel.getText().toString().matches(SHOWS));
		return activity;
	}

	static void tap(MainActivity activity, int id) {
		// Idling after the click lets any fragment transaction it commits, which runs
		// asynchronously, finish before the caller looks at the content holder.
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the action bar's up (its home view's clickable parent). */
	static void up(MainActivity activity) {
		View home = activity.getWindow().getDecorView().findViewById(android.R.id.home);
		// performClick returns true only when a click listener ran, so this fails if that view has
		// none.
		assertTrue(((View) home.getParent().getParent()).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Fragment content(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.contentHolder);
	}

	private static boolean upShown(MainActivity activity) {
		// Reads the DISPLAY_HOME_AS_UP bit of the platform action bar's display options; a cleared
		// bit means no up arrow.
		return (activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
	}

	private static String analytics() {
		// Only the first line is returned; with no line under the tag, get(0) throws.
		return ShadowLog.getLogsForTag("LocalyticsSession").get(0).msg;
	}
}
