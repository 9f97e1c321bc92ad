/*
 * Robolectric tests of the Talk Back tab: the current show's page, the All Shows list and a show's
 * page, reached through the options menu or buttons and left through back buttons, plus the record
 * screen with its 30-second countdown, preview through the app's media service and sending through
 * an email chooser. Every test starts from a launched activity past its splash with the talk-back
 * shows loaded, and keeps the LiveSchedule the activity hands to a registered listener. Time moves
 * only through idle and seconds, so the countdown advances one tick per simulated second. Two
 * shadows make MediaRecorder fail on prepare or on stop for the tests that install them with
 * @Config, and the last test parses a feed directly to check sorting.
 */
package com.talvetix.KIROAM;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.talvetix.view.BrowserLarge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TalkBackTest {
	private MainActivity activity;
	private LiveSchedule schedule;

	@Before
	public void setUp() throws Exception {
		AppHost.startServers();
		activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
		// Four seconds outlasts the splash; then it waits until the talk-back shows are loaded.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		AppHost.idleUntil(() -> activity.getTalkbackShows() != null);
		// The tests read schedule straight away, so they rely on the listener being called during
		// registration once a schedule is loaded.
		activity.registerLiveScheduleListener(s -> schedule = s);
	}

	@Test
	public void tabShowsCurrentShowAndAllShowsOpenAShow() {
		RadioShow current = schedule.getCurrentRadioShow();
		activity.findViewById(R.id.navigationBar).findViewById(R.id.talkBackButton).performClick();
		idle();
		View page = fragment("talkBack").getView();
		assertEquals(current.getName(), text(page, R.id.showName));
		// INVISIBLE keeps the back button's space on the tab's page, while a show opened from All
		// Shows hides its All Shows button with GONE, which frees the space.
		assertEquals(View.INVISIBLE, page.findViewById(R.id.backButton).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.allShowsButton).getVisibility());

		// All Shows is offered on the tab, not while its list or a show opened from it is up, and
		// again once the list is left.
		MenuItem allShows = menu().findItem(R.id.all_shows);
		assertNotNull(allShows);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, allShows);
		idle();
		assertNull(menu().findItem(R.id.all_shows));
		ListView list = (ListView) fragment("allShows").getView().findViewById(android.R.id.list);
		// Five talk-back shows, sorted by full name, so The Garden Hour comes last under T.
		assertEquals("Afternoon Drive\nMidday Talk\nMoney Matters\nMorning News\nThe Garden Hour\n",
				AppHost.visibleText(list));

		// Position 1 of that list is Midday Talk; with a null view the app's item listener has to
		// work from the position alone.
		list.performItemClick(null, 1, 1);
		idle();
		View show = fragment("show2").getView();
		assertEquals("Midday Talk", text(show, R.id.showName));
		assertEquals(View.VISIBLE, show.findViewById(R.id.backButton).getVisibility());
		assertEquals(View.GONE, show.findViewById(R.id.allShowsButton).getVisibility());

		// Each back button pops one level: the show first, leaving the list up and no All Shows
		// item, then the list, which brings the item back.
		show.findViewById(R.id.backButton).performClick();
		idle();
		assertNull(fragment("show2"));
		assertNull(menu().findItem(R.id.all_shows));
		fragment("allShows").getView().findViewById(R.id.backButton).performClick();
		idle();
		assertNull(fragment("allShows"));
		assertNotNull(menu().findItem(R.id.all_shows));
	}

	@Test
	public void recordStopsEarlyPreviewTogglesAndBackEndsAll() {
		View record = openRecord("Morning News");
		ViewFlipper flipper = (ViewFlipper) record.findViewById(R.id.countdownFlipper);
		record.findViewById(R.id.recordButton).performClick();
		// The private recorder field is read once; the later checks on this object show it is
		// reused for the second recording and released at the end.
		MediaRecorder recorder = ReflectionHelpers.getField(fragment("record"), "_mediaRecorder");
		// Stopping after 3 seconds hides the countdown on child 3; child i shows 30 − i, as the
		// next test checks, so it stopped showing 27.
		seconds(3);
		record.findViewById(R.id.recordButton).performClick();
		assertEquals(View.INVISIBLE, flipper.getVisibility());
		assertEquals(3, flipper.getDisplayedChild());
		assertTrue(shadowOf(recorder).getState() != ShadowMediaRecorder.STATE_RECORDING);
		// Five more seconds leave the child at 3, so no tick runs after a stop.
		seconds(5);
		assertEquals(3, flipper.getDisplayedChild());

		// The preview button toggles playback of the recording in the media service.
		record.findViewById(R.id.previewButton).performClick();
		idle();
		assertTrue(AppHost.mediaService.isPlaying());
		record.findViewById(R.id.previewButton).performClick();
		idle();
		assertFalse(AppHost.mediaService.isPlaying());

		// Preview pressed during a recording hides the countdown and starts playback.
		record.findViewById(R.id.recordButton).performClick();
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
		record.findViewById(R.id.previewButton).performClick();
		idle();
		assertEquals(View.INVISIBLE, flipper.getVisibility());
		assertTrue(AppHost.mediaService.isPlaying());
		// Back from the record screen removes it, stops playback and releases the recorder.
		record.findViewById(R.id.backButton).performClick();
		idle();
		assertNull(fragment("record"));
		assertFalse(AppHost.mediaService.isPlaying());
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
	}

	@Test
	public void emailAndLinksOfAShow() {
		View morning = openShow("Morning News");
		morning.findViewById(R.id.emailButton).performClick();
		// Morning News has two addresses and gets ACTION_SEND with both in EXTRA_EMAIL, inside a
		// chooser titled Email the Show.
		Intent send = chosen("Email the Show");
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] {"morning@example.com", "newsdesk@example.com"},
				send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("A message from a listener", send.getStringExtra(Intent.EXTRA_SUBJECT));

		morning.findViewById(R.id.facebookButton).performClick();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(BrowserLarge.class.getName(), browser.getComponent().getClassName());
		// The link has the form StationServer writes into its schedule feed: the base address,
		// /shows/, the show id, then /facebook; 8642 is StationServer.PORT.
		assertEquals("http://127.0.0.1:8642/shows/102/facebook", browser.getStringExtra("link"));
		assertEquals("Morning News", browser.getStringExtra("title"));
		morning.findViewById(R.id.twitterButton).performClick();
		assertEquals("http://127.0.0.1:8642/shows/102/twitter",
				shadowOf(activity).getNextStartedActivity().getStringExtra("link"));

		morning.findViewById(R.id.backButton).performClick();
		idle();
		View midday = openShow("Midday Talk");
		midday.findViewById(R.id.emailButton).performClick();
		// Midday Talk, with one address, gets ACTION_SENDTO and a mailto address instead, its
		// subject in the query with spaces as %20.
		Intent sendTo = chosen("Email the Show");
		assertEquals(Intent.ACTION_SENDTO, sendTo.getAction());
		assertEquals("mailto:midday@example.com?subject=A%20message%20from%20a%20listener",
				sendTo.getDataString());
	}

	@Test
	public void recordCountsDownThenPreviewAndSend() {
		View record = openRecord("Midday Talk");
		ViewFlipper flipper = (ViewFlipper) record.findViewById(R.id.countdownFlipper);
		// Preview stays off until something has been recorded.
		assertFalse(record.findViewById(R.id.previewButton).isEnabled());
		record.findViewById(R.id.recordButton).performClick();
		MediaRecorder recorder = ReflectionHelpers.getField(fragment("record"), "_mediaRecorder");
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
		// Output goes to a file named VoiceMessage.3gp, whose path later becomes the preview's
		// stream URL and the mail attachment.
		assertTrue(shadowOf(recorder).getOutputPath().endsWith("VoiceMessage.3gp"));
		assertEquals(View.VISIBLE, flipper.getVisibility());
		// 31 children show 30 down to 0, one per second, starting on 30.
		assertEquals(31, flipper.getChildCount());
		assertEquals("30", ((TextView) flipper.getCurrentView()).getText().toString());
		seconds(1);
		assertEquals("29", ((TextView) flipper.getCurrentView()).getText().toString());
		// After 29 s in all the countdown still shows; the 30th second lands on child 30, hides it
		// and enables preview and send.
		seconds(28);
		assertEquals(View.VISIBLE, flipper.getVisibility());
		seconds(1);
		assertEquals(30, flipper.getDisplayedChild());
		assertEquals(View.INVISIBLE, flipper.getVisibility());
		assertTrue(record.findViewById(R.id.previewButton).isEnabled());
		assertTrue(record.findViewById(R.id.sendButton).isEnabled());

		record.findViewById(R.id.previewButton).performClick();
		idle();
		assertTrue(AppHost.mediaService.isPlaying());
		// Preview plays the recorder's own output path through the media service.
		assertEquals(shadowOf(recorder).getOutputPath(), AppHost.mediaService.getStreamUrl());

		record.findViewById(R.id.sendButton).performClick();
		Intent send = chosen("Email the Show");
		// The voice message goes as audio/3gpp, addressed to the show's one address, with the
		// recorded file as EXTRA_STREAM.
		assertEquals("audio/3gpp", send.getType());
		assertArrayEquals(new String[] {"midday@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(Uri.fromFile(new File(shadowOf(recorder).getOutputPath())),
				send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	@Config(shadows = FailingRecorder.class)
	public void recorderThatCannotPrepareShowsError() {
		View record = openRecord("Midday Talk");
		record.findViewById(R.id.recordButton).performClick();
		idle();
		AlertDialog alert = (AlertDialog) ((DialogFragment) fragment("alert")).getDialog();
		// The failure surfaces as a dialog fragment tagged alert, and the countdown never shows.
		assertEquals("The recording could not be started.", shadowOf(alert).getMessage().toString());
		assertEquals(View.INVISIBLE, record.findViewById(R.id.countdownFlipper).getVisibility());
	}

	@Test
	@Config(shadows = EmptyRecorder.class)
	public void stopBeforeAnyAudioKeepsPreviewAndSendOff() {
		View record = openRecord("Midday Talk");
		record.findViewById(R.id.recordButton).performClick();
		// The second tap stops at once, before any simulated time, so the throwing stop is hit and
		// neither preview nor send is enabled.
		record.findViewById(R.id.recordButton).performClick();
		assertEquals(View.INVISIBLE, record.findViewById(R.id.countdownFlipper).getVisibility());
		assertFalse(record.findViewById(R.id.previewButton).isEnabled());
		assertFalse(record.findViewById(R.id.sendButton).isEnabled());
	}

	@Test
	public void sendForAShowWithoutAContactLeavesTheRecipientOpen() {
		// The first talk-back show's bundle without its email builds a show with no contact,
		// opened straight on the record screen.
		Bundle info = schedule.getTalkbackShows().get(0).toBundle();
		info.remove("email");
		activity.recordMessageForRadioShow(new RadioShow(info));
		idle();
		View record = fragment("record").getView();
		record.findViewById(R.id.recordButton).performClick();
		// Two seconds of recording, then a stop, leaves a file to send.
		seconds(2);
		record.findViewById(R.id.recordButton).performClick();
		record.findViewById(R.id.sendButton).performClick();
		Intent send = chosen("Email the Show");
		// No EXTRA_EMAIL at all leaves the recipient to the user, while the attachment is still
		// there.
		assertNull(send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void talkbackShowWithoutANameSortsFirst() {
		// A feed parsed directly: show 2 has no name, and the three appear in id order.
		LiveSchedule feed = new LiveSchedule("<schedule zone=\"PST\"><day value=\"Monday\">"
				+ "<show id=\"1\" name=\"Midday Talk\" talkback=\"1\" startms=\"0\" endms=\"1\"/>"
				+ "<show id=\"2\" talkback=\"1\" startms=\"1\" endms=\"2\"/>"
				+ "<show id=\"3\" name=\"Garden Hour\" talkback=\"1\" startms=\"2\" endms=\"3\"/>"
				+ "</day></schedule>");
		List<String> names = new ArrayList<>();
		for (RadioShow show : feed.getTalkbackShows()) {
			names.add(show.getName());
		}
		// Talk-back shows come back sorted by name, with the nameless one first as null.
		assertEquals(Arrays.asList(null, "Garden Hour", "Midday Talk"), names);
	}

	/** The device's recorder fails a stop that comes before any audio. */
	@Implements(MediaRecorder.class)
	public static class EmptyRecorder extends ShadowMediaRecorder {
		@Implementation
		protected void stop() {
			// Every stop throws while this shadow is installed, so the record screen has to
			// survive a failed stop.
			throw new RuntimeException("stop failed");
		}
	}

	@Implements(MediaRecorder.class)
	public static class FailingRecorder extends ShadowMediaRecorder {
		@Implementation
		protected void prepare() {
			// Every prepare throws here, which the record button must turn into the alert checked
			// above.
			throw new IllegalStateException("no microphone");
		}
	}

	private View openShow(String name) {
		activity.findViewById(R.id.navigationBar).findViewById(R.id.talkBackButton).performClick();
		idle();
		fragment("talkBack").getView().findViewById(R.id.allShowsButton).performClick();
		idle();
		ListView list = (ListView) fragment("allShows").getView().findViewById(android.R.id.list);
		// Finds the item by name rather than by position, since positions follow the sort.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((RadioShow) list.getAdapter().getItem(i)).getName().equals(name)) {
				list.performItemClick(null, i, i);
			}
		}
		idle();
		return fragment("show2").getView();
	}

	private View openRecord(String name) {
		// Opens the show's page and taps its record button.
		openShow(name).findViewById(R.id.recordButton).performClick();
		idle();
		return fragment("record").getView();
	}

	private Intent chosen(String title) {
		// Unwraps the chooser: checks its action and title, and returns the intent inside it.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(title, chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private RoboMenu menu() {
		RoboMenu menu = new RoboMenu(activity);
		// onCreatePanelMenu fills a new RoboMenu, so each call reflects the menu for the screen
		// shown at that moment.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	private Fragment fragment(String tag) {
		return activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** One second at a time: the countdown reposts itself a second after each tick. */
	private static void seconds(int count) {
		for (int i = 0; i < count; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
