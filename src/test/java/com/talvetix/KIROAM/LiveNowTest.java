package com.talvetix.KIROAM;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talvetix.media.MediaService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.TimeZone;

/** Live Now: the live stream through MediaService, the current show, volume, bookmark, contact, video. */
@RunWith(RobolectricTestRunner.class)
public class LiveNowTest {
	private final TimeZone deviceZone = TimeZone.getDefault();
	private MainActivity activity;
	private TextView label;
	private View play;

	@Before
	public void setUp() throws Exception {
		AppHost.startServers();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(deviceZone);
	}

	private void launch() {
		activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
		// Four seconds of looper time run the startup work before the views are read.
		idle(4);
		label = activity.findViewById(R.id.showLabel);
		play = activity.findViewById(R.id.playButton);
		// Autoplay: the live stream plays and the label shows the show.
		AppHost.idleUntil(() -> label.getText().length() > 0 && play.isSelected()
				&& !getString(R.string.buffering).equals(label.getText().toString()));
	}

	private static void idle(long seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static String getString(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private DialogFragment dialog(String tag) {
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** The bookmarks the station holds for the user. */
	private static int bookmarks(String user) {
		try (InputStream in = new URL("http://127.0.0.1:8642/api/bookmark_user.php?user=" + user).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).split("<file>").length - 1;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The show on air now by the stand-in's lineup, in the station's zone. */
	private static String showOnAirNow() {
		// The station's zone, not the device default, so the answer is the same wherever the test
		// runs.
		ZonedDateTime now = ZonedDateTime.now(ZoneId.of("America/Los_Angeles"));
		int hour = now.getHour();
		boolean weekend = now.getDayOfWeek() == DayOfWeek.SATURDAY || now.getDayOfWeek() == DayOfWeek.SUNDAY;
		// Each end is the exclusive end hour of a slot; at 13 on a weekday, 5, 9 and 12 are passed
		// and 15 stops the loop at i = 3, "Noon Report". Hours run to 23, below the last end of
		// 24, so the loop always stops.
		int[] ends = weekend ? new int[] {6, 10, 14, 19, 24} : new int[] {5, 9, 12, 15, 19, 24};
		String[] names = weekend
				? new String[] {"Night Line", "The Garden Hour", "Money Matters", "Sports Line", "Night Line"}
				: new String[] {"Night Line", "Morning News", "Midday Talk", "Noon Report", "Afternoon Drive", "Sports Line"};
		int i = 0;
		while (hour >= ends[i]) {
			i++;
		}
		return names[i];
	}

	@Test
	public void playStartsLiveStreamAndStopStopsIt() {
		launch();
		MediaService service = AppHost.mediaService;
		assertEquals(getString(R.string.streamUrl), service.getStreamUrl());

		// Autoplay already has the stream playing, so this first press stops it.
		play.performClick();
		idle(1);
		assertFalse(service.isPlaying());
		assertFalse(play.isSelected());

		play.performClick();
		// The label leaves the buffering text once the stream is prepared and playing.
		AppHost.idleUntil(() -> !getString(R.string.buffering).equals(label.getText().toString()));
		assertTrue(service.isPlaying());
		assertEquals(MediaService.StreamType.LIVE_STREAM, service.getStreamType());
		assertEquals(getString(R.string.streamUrl), service.getStreamUrl());
		assertTrue(play.isSelected());
		assertEquals(showOnAirNow(), label.getText().toString());
	}

	@Test
	public void rewindIsEnabledAfter30SecondsAndSeeksBack30Seconds() {
		launch();
		View rewind = activity.findViewById(R.id.rewindButton);
		idle(20);
		// At 20 s of playing rewind is still off; by 35 s it has been on since the 30 s mark.
		assertFalse(rewind.isEnabled());
		idle(15);
		assertTrue(rewind.isEnabled());

		int before = AppHost.mediaService.getCurrentPosition();
		rewind.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		int after = AppHost.mediaService.getCurrentPosition();
		// Rewind moves the position back 30,000 ms, within 100 ms, and then turns itself off
		// again.
		assertEquals(before - 30000, after, 100);
		assertFalse(rewind.isEnabled());
	}

	@Test
	public void showsCurrentShowAndImageInScheduleTimeZone() {
		// The device is half a world away from the station.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		launch();
		assertEquals(showOnAirNow(), label.getText().toString());

		ImageView image = activity.findViewById(R.id.liveImage);
		// The placeholder's intrinsic width marks the image as not yet loaded.
		int placeholder = ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.empty_image)).getIntrinsicWidth();
		AppHost.idleUntil(() -> image.getDrawable() instanceof BitmapDrawable
				&& image.getDrawable().getIntrinsicWidth() != placeholder);
		// The tag holds the requested link: a show image named by a numeric id.
		assertTrue(image.getTag().toString().matches("http://127.0.0.1:8642/images/show-\\d+\\.png"));
	}

	@Test
	public void volumeSliderSetsMusicStreamVolume() {
		launch();
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		SeekBar slider = activity.findViewById(R.id.volumeSlider);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), slider.getMax());
		// A third of the maximum, checked to differ from the current volume so a change can only
		// come from the slider.
		int volume = slider.getMax() / 3;
		assertNotEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		Bundle drag = new Bundle();
		drag.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, volume);
		// The accessibility set-progress action moves the slider as a user would, so its change
		// listener runs.
		assertTrue(slider.performAccessibilityAction(android.R.id.accessibilityActionSetProgress, drag));
		assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void bookmarkAfterSignInAddsBookmarkAndShowsSavedOnce() {
		launch();
		View bookmark = activity.findViewById(R.id.bookmarkButton);
		assertTrue(bookmark.isEnabled());
		// Bookmarking before signing in opens the log-in choices instead of saving.
		bookmark.performClick();
		idle(1);
		dialog("logInChoices").getView().findViewById(R.id.haveAccountButton).performClick();
		idle(1);
		View account = dialog("logInAccount").getView();
		((TextView) account.findViewById(R.id.emailField)).setText("pat@example.com");
		((TextView) account.findViewById(R.id.passwordField)).setText("listen123");
		// Signing in carries on with the pending bookmark.
		account.findViewById(R.id.signInButton).performClick();

		AppHost.idleUntil(() -> dialog("alert") != null);
		AlertDialog saved = (AlertDialog) dialog("alert").getDialog();
		assertEquals(getString(R.string.bookmarkSavedMessage), shadowOf(saved).getMessage().toString());
		AppHost.idleUntil(() -> bookmarks("1001") == 1);
		saved.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(1);

		bookmark.performClick();
		// Signed in, a second press saves directly, with no log-in and no saved message again.
		AppHost.idleUntil(() -> bookmarks("1001") == 2);
		assertNull(dialog("alert"));
		assertNull(dialog("logInChoices"));
	}

	@Test
	public void contactShowOpensTalkBackForCurrentShow() {
		launch();
		activity.findViewById(R.id.contactShowButton).performClick();
		idle(1);
		// Contact opens the talkBack screen, titled with and showing the show on air.
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("talkBack"));
		assertEquals(showOnAirNow(), activity.getTitle().toString());
		assertTrue(AppHost.visibleText(activity.findViewById(R.id.contentHolder)).contains(showOnAirNow()));
	}

	@Test
	public void inStudioVideoOpensChromeOrOffersIt() {
		launch();
		View video = activity.findViewById(R.id.inStudioVideoButton);
		// Without Chrome: the alert, whose OK opens the page about getting Chrome.
		video.performClick();
		idle(1);
		AlertDialog alert = (AlertDialog) dialog("alert").getDialog();
		assertEquals(getString(R.string.inStudioVideoRequiresChromeMessage), shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(1);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(getString(R.string.inStudioVideoRequiresChromeUrl), opened.getDataString());
		// By now the live stream is no longer playing.
		assertFalse(AppHost.mediaService.isPlaying());

		// With Chrome installed: Chrome's launch intent on the video.
		ComponentName chrome = new ComponentName("com.android.chrome", "com.google.android.apps.chrome.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// Registering Chrome's launcher activity makes the package manager report Chrome as
		// installed.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(chrome);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(chrome, launcher);
		play.performClick();
		// Playback is started again so the next check shows opening the video stops it.
		AppHost.idleUntil(() -> AppHost.mediaService.isPlaying());
		video.performClick();
		idle(1);
		opened = shadowOf(activity).getNextStartedActivity();
		// The intent is aimed at Chrome's component, with the video page as its data.
		assertEquals(chrome, opened.getComponent());
		assertEquals(getString(R.string.inStudioVideoUrl), opened.getDataString());
		assertFalse(AppHost.mediaService.isPlaying());
	}
}
