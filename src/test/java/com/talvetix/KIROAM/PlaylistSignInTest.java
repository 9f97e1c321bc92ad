/*
 * Drives MainActivity under Robolectric against a local HTTP server at STATION, covering the
 * log-in dialogs, the account browser, the Settings sign-in label, and the playlist and bookmark
 * screen with its playback controls. Each test acts through real view clicks and then pumps the
 * main looper, because dialog fragments, server replies and list refreshes arrive as posted work.
 * Server state is both seeded and checked with plain GET requests through station, so a test sees
 * the same playlist and bookmark data the app loads. The helpers chain together: start launches
 * and lets the splash finish, openPlaylist and signIn walk the screens and dialogs, and awaitRows
 * waits for the list to settle.
 */
package com.talvetix.KIROAM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.talvetix.media.MediaService;
import com.talvetix.view.BrowserLarge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Sign-in, Playlist and Bookmarks, and playlist playback. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistSignInTest {
	/**
	 * Every app URL asserted below starts with this origin, and station() puts it in front of each
	 * path it requests.
	 */
	private static final String STATION = "http://127.0.0.1:8642";
	/**
	 * Kept so a test can pause, stop, restart and resume MainActivity around a BrowserLarge it
	 * builds, as happens on a device while another activity covers it.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// Runs before each test, so the station() calls that seed playlists before start() already
		// reach a running server.
		AppHost.startServers();
	}

	// ---------------------------------------------------------------- Sign-in

	@Test
	public void bookmarkSignsInThenSavesTheBookmark() {
		start();
		activity.findViewById(R.id.bookmarkButton).performClick();
		// signIn goes through the choices dialog and then the account dialog; the bookmark tap
		// that opened them is saved once the login succeeds.
		signIn("pat@example.com", "listen123");
		AppHost.idleUntil(() -> alertText().contains(activity.getString(R.string.bookmarkSavedMessage)));
		// The dialog shows at once; the bookmark is sent in the background.
		AppHost.idleUntil(() -> station("/api/bookmark_user.php?user=1001").contains("<id>1</id>"));
		// The "Talk Radio" preferences hold the login, so the asserted id and email outlast the
		// activity's in-memory state.
		SharedPreferences preferences = activity.getSharedPreferences("Talk Radio", 0);
		assertEquals("1001", preferences.getString("loggedInUserId", null));
		assertEquals("pat@example.com", preferences.getString("loggedInUserEmail", null));
	}

	@Test
	public void accountDialogRejectsEmptyMalformedAndWrongEntries() {
		start();
		activity.findViewById(R.id.bookmarkButton).performClick();
		click(dialogView("logInChoices"), R.id.haveAccountButton);
		submit("pat@example.com", "");
		assertTrue(alertText().contains(activity.getString(R.string.loginIncompleteAccountInfo)));
		submit("pat@example", "listen123");
		assertTrue(alertText().contains(activity.getString(R.string.loginInvalidEmail)));
		submit("pat@example.com", "wrong");
		AppHost.idleUntil(() -> alertText().contains(activity.getString(R.string.authInvalidLoginMessage)));
		// While the failed-login alert is up, the account dialog is gone; pressing the positive
		// button brings it back.
		assertNull(fragment("logInAccount"));
		alertButton(DialogInterface.BUTTON_POSITIVE);
		assertNotNull(fragment("logInAccount"));
		click(dialogView("logInAccount"), R.id.backButton);
		assertNotNull(fragment("logInChoices"));
		assertNull(activity.getLoggedInUserId());
		// No bookmark exists for user 1001 because no login succeeded.
		assertFalse(station("/api/bookmark_user.php?user=1001").contains("<id>"));
	}

	@Test
	public void notNowAndBackCancelTheWaitingLogIn() {
		start();
		List<String> heard = new ArrayList<>();
		// The callbacks are passed to userLogIn directly, not through the bookmark button, so that
		// each cancellation can be counted.
		AppInfoProvider.UserLogInCallbacks callbacks = new AppInfoProvider.UserLogInCallbacks() {
			@Override public void onUserLoggedIn(String userId) { heard.add("in " + userId); }
			@Override public void onUserLogInCancelled() { heard.add("cancelled"); }
		};
		activity.userLogIn(callbacks);
		click(dialogView("logInChoices"), R.id.dontWantToRegisterButton);
		activity.userLogIn(callbacks);
		// Lets the second choices dialog commit before it is looked up by tag.
		idle();
		((DialogFragment) fragment("logInChoices")).getDialog().onBackPressed();
		idle();
		// Exactly two "cancelled" entries mean the "not now" button and the system back press each
		// report one cancellation and no login.
		assertEquals(List.of("cancelled", "cancelled"), heard);
		assertNull(fragment("logInChoices"));
		assertNull(activity.getLoggedInUserId());
	}

	@Test
	public void newAccountBrowserClosesOnMatchAndOpensAccountDialog() {
		start();
		activity.findViewById(R.id.bookmarkButton).performClick();
		click(dialogView("logInChoices"), R.id.newAccountButton);
		// The new-account button starts BrowserLarge for a result; pausing and stopping the
		// controller then matches MainActivity going behind it.
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BrowserLarge.class.getName(), request.intent.getComponent().getClassName());
		controller.pause().stop();
		BrowserLarge browser = Robolectric.buildActivity(BrowserLarge.class, request.intent).setup().get();
		WebView web = browser.findViewById(R.id.browserWeb);
		assertEquals(activity.getString(R.string.authNewAccountUrl), shadowOf(web).getLastLoadedUrl());
		// The form the page posts: the stand-in makes the account and sends the browser on.
		station("/account/create?email=new%40example.com&password=pw1");
		// Finishing on the created-account URL is what makes the browser close with
		// RESULT_MATCHED, which then opens the account dialog for the new credentials.
		shadowOf(web).getWebViewClient().onPageFinished(web, STATION + "/account/created?email=new%40example.com");
		assertTrue(browser.isFinishing());
		assertEquals(BrowserLarge.RESULT_MATCHED, shadowOf(browser).getResultCode());
		backFromBrowser(request, browser);
		submit("new@example.com", "pw1");
		AppHost.idleUntil(() -> activity.getLoggedInUserId() != null);
		assertEquals("new@example.com", activity.getUserEmail());
	}

	@Test
	public void browserBackReturnsToTheDialogs() {
		start();
		activity.findViewById(R.id.bookmarkButton).performClick();
		click(dialogView("logInChoices"), R.id.haveAccountButton);
		click(dialogView("logInAccount"), R.id.forgotPasswordButton);
		IntentForResult forgot = shadowOf(activity).getNextStartedActivityForResult();
		// The forgot-password page is passed to the browser as the "link" extra.
		assertEquals(activity.getString(R.string.authForgotPasswordUrl), forgot.intent.getStringExtra("link"));
		controller.pause().stop();
		BrowserLarge browser = Robolectric.buildActivity(BrowserLarge.class, forgot.intent).setup().get();
		browser.onBackPressed();
		backFromBrowser(forgot, browser);
		assertNotNull(fragment("logInAccount"));
		// Back out of the new-account browser: the choices again.
		click(dialogView("logInAccount"), R.id.backButton);
		click(dialogView("logInChoices"), R.id.newAccountButton);
		IntentForResult newAccount = shadowOf(activity).getNextStartedActivityForResult();
		controller.pause().stop();
		browser = Robolectric.buildActivity(BrowserLarge.class, newAccount.intent).setup().get();
		browser.onBackPressed();
		backFromBrowser(newAccount, browser);
		assertNotNull(fragment("logInChoices"));
		assertNull(fragment("logInAccount"));
	}

	@Test
	public void settingsShowsTheUserAndSignsOutAndIn() {
		start();
		activity.findViewById(R.id.navigationBar).findViewById(R.id.moreButton).performClick();
		idle();
		// More opens a fragment with a Settings button, and Settings shows under the tag
		// "shownFragment".
		fragment("more").getView().findViewById(R.id.settingsButton).performClick();
		idle();
		View settings = fragment("shownFragment").getView();
		// The trailing newline is part of the asserted visibleText output.
		assertEquals("Not signed in\nSign In\n", AppHost.visibleText(settings));
		// The same label works both ways: signed out, it opens the login dialogs; signed in, it
		// signs out at once with no dialog and clears both the activity's id and the stored
		// preference.
		settings.findViewById(R.id.signOutLabel).performClick();
		signIn("sam@example.com", "radio456");
		AppHost.idleUntil(() -> AppHost.visibleText(settings).equals("Signed in as sam@example.com\nSign Out\n"));
		settings.findViewById(R.id.signOutLabel).performClick();
		assertEquals("Not signed in\nSign In\n", AppHost.visibleText(settings));
		assertNull(activity.getLoggedInUserId());
		assertNull(activity.getSharedPreferences("Talk Radio", 0).getString("loggedInUserId", null));
	}

	// ---------------------------------------------------------------- Playlist and Bookmarks

	@Test
	public void signInPromptLoadsThePlaylistInOrder() {
		// Seeded before start, so the first load after sign-in already has these entries.
		addToPlaylist("2003", "2001", "2005");
		start();
		View screen = openPlaylist();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.playlistNotLoggedInLayout).getVisibility());
		screen.findViewById(R.id.signInLabel).performClick();
		signIn("pat@example.com", "listen123");
		ListView list = awaitRows(screen, 3);
		assertEquals(View.GONE, screen.findViewById(R.id.playlistNotLoggedInLayout).getVisibility());
		// The rows follow the server's order 2003, 2001, 2005, not numeric order.
		assertEquals(List.of("Midday Talk for May 6", "Morning News for May 6", "Afternoon Drive for May 3"),
				titles(list));
	}

	@Test
	public void switchingToBookmarksReloadsAndRemovesBookmarks() {
		addToPlaylist("2001");
		// Two bookmarks for user 1001 are seeded by timestamp, and the bookmarks list shows each
		// timestamp as its title.
		station("/api/add_bookmark_espn.php?user=1001&timestamp=2024-05-06+08:00:00");
		station("/api/add_bookmark_espn.php?user=1001&timestamp=2024-05-07+09:30:00");
		View screen = signedInPlaylist(1);
		screen.findViewById(R.id.bookmarkButton).performClick();
		ListView list = awaitRows(screen, 2);
		assertEquals(List.of("2024-05-06 08:00:00", "2024-05-07 09:30:00"), titles(list));
		click(list.getChildAt(0), R.id.itemTitle);
		// Tapping a bookmark plays the archive stream from that bookmark's timestamp.
		assertTrue(AppHost.mediaService.getStreamUrl().startsWith(STATION + "/live/archive.mp3?at=2024-05-06"));
		click(list.getChildAt(0), R.id.removeButton);
		alertButton(DialogInterface.BUTTON_POSITIVE);
		// The removal is confirmed in the alert, then the test waits until the server no longer
		// lists bookmark 1.
		AppHost.idleUntil(() -> !station("/api/bookmark_user.php?user=1001").contains("<id>1</id>"));
		assertEquals(List.of("2024-05-07 09:30:00"), titles(awaitRows(screen, 1)));
		screen.findViewById(R.id.playlistButton).performClick();
		assertEquals(List.of("Morning News for May 6"), titles(awaitRows(screen, 1)));
		// Switching back to the playlist leaves no stream set, so the bookmark's archive stream is
		// not still playing.
		assertNull(AppHost.mediaService.getStreamUrl());
	}

	@Test
	public void tapPlaysAndSkipsThroughTheList() {
		addToPlaylist("2003", "2001", "2005");
		View screen = signedInPlaylist(3);
		ListView list = listOf(screen);
		View back = screen.findViewById(R.id.skipBackButton);
		View forward = screen.findViewById(R.id.skipForwardButton);
		View play = screen.findViewById(R.id.playButton);
		// Traced with rows 2003, 2001, 2005: back starts disabled, play starts row 0, tapping row
		// 2 reaches the last row so forward disables, and two skip-backs return to row 0 so back
		// disables again.
		assertFalse(back.isEnabled());
		click(screen, R.id.playButton);
		assertPlaying("2003", "Midday Talk for May 6", screen);
		click(list.getChildAt(2), R.id.itemTitle);
		assertPlaying("2005", "Afternoon Drive for May 3", screen);
		assertFalse(forward.isEnabled());
		click(screen, R.id.skipBackButton);
		assertPlaying("2001", "Morning News for May 6", screen);
		click(screen, R.id.skipBackButton);
		assertPlaying("2003", "Midday Talk for May 6", screen);
		assertFalse(back.isEnabled());
		assertTrue(forward.isEnabled());
		click(screen, R.id.skipForwardButton);
		assertPlaying("2001", "Morning News for May 6", screen);
		// Play toggles pause and resume, and the 2001 stream URL stays set through both.
		click(screen, R.id.playButton);
		assertFalse(AppHost.mediaService.isPlaying());
		assertFalse(play.isSelected());
		click(screen, R.id.playButton);
		assertTrue(AppHost.mediaService.isPlaying());
		assertTrue(play.isSelected());
		assertEquals(STATION + "/audio/2001.mp3", AppHost.mediaService.getStreamUrl());
	}

	@Test
	public void removeAsksThenRemovesAtTheStation() {
		addToPlaylist("2003", "2001", "2005");
		View screen = signedInPlaylist(3);
		ListView list = listOf(screen);
		click(list.getChildAt(1), R.id.removeButton);
		// Cancelling keeps all three rows; only the positive button removes 2001 at the server and
		// reloads the list with two rows.
		alertButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(3, list.getAdapter().getCount());
		click(list.getChildAt(1), R.id.removeButton);
		alertButton(DialogInterface.BUTTON_POSITIVE);
		AppHost.idleUntil(() -> !station("/api/playlist_user.php?user=1001").contains("<id>2001</id>"));
		assertEquals(List.of("Midday Talk for May 6", "Afternoon Drive for May 3"), titles(awaitRows(screen, 2)));
	}

	@Test
	public void editOrderSendsTheDroppedOrderWhenEditEndsOrTheScreenStops() {
		addToPlaylist("2003", "2001", "2005");
		View screen = signedInPlaylist(3);
		DragSortListView list = (DragSortListView) listOf(screen);
		click(screen, R.id.editOrderButton);
		// Edit mode shows the drag handle and makes the remove button INVISIBLE.
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.drag_handle).getVisibility());
		assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.removeButton).getVisibility());
		// Moving index 0 to 2 turns 2003,2001,2005 into 2001,2005,2003.
		list.moveItem(0, 2);
		idle();
		assertEquals(List.of("Morning News for May 6", "Afternoon Drive for May 3", "Midday Talk for May 6"),
				titles(list));
		// While editing, the new order is not yet on the server, which still starts with 2003.
		assertTrue(playlistOrder().startsWith("2003"));
		click(screen, R.id.editOrderButton);
		// Leaving edit mode sends the dropped order.
		AppHost.idleUntil(() -> playlistOrder().equals("2001,2005,2003"));
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.drag_handle).getVisibility());
		click(screen, R.id.editOrderButton);
		// This moves 2003 back to the front without leaving edit mode; opening Live Now stops the
		// screen, and that also sends the order.
		list.moveItem(2, 0);
		activity.findViewById(R.id.navigationBar).findViewById(R.id.liveNowButton).performClick();
		AppHost.idleUntil(() -> playlistOrder().equals("2003,2001,2005"));
	}

	@Test
	public void dropKeepsThePlayingRowCurrent() {
		addToPlaylist("2003", "2001", "2005");
		View screen = signedInPlaylist(3);
		DragSortListView list = (DragSortListView) listOf(screen);
		// Row 1 (2001) plays; moving 2005 from index 2 to 0 gives 2005,2003,2001, so the playing
		// row moves to the end, its label stays, and forward disables.
		click(list.getChildAt(1), R.id.itemTitle);
		click(screen, R.id.editOrderButton);
		list.moveItem(2, 0);
		idle();
		assertEquals("Morning News for May 6", text(screen, R.id.playingLabel));
		assertFalse(screen.findViewById(R.id.skipForwardButton).isEnabled());
		click(screen, R.id.editOrderButton);
		// Skip back then plays 2003, the row now just above the playing one.
		click(screen, R.id.skipBackButton);
		assertPlaying("2003", "Midday Talk for May 6", screen);
	}

	@Test
	public void streamStartedElsewhereIsNotTakenForTheListsRow() {
		addToPlaylist("2003");
		start();
		View screen = openPlaylist();
		// Streams started straight on the service, before and after the list loads, must not mark
		// a row as playing or set the now-playing file; 2001 and 2005 are not in this list.
		AppHost.mediaService.playStream(STATION + "/audio/2001.mp3", MediaService.StreamType.PODCAST, false);
		idle();
		screen.findViewById(R.id.signInLabel).performClick();
		signIn("pat@example.com", "listen123");
		awaitRows(screen, 1);
		AppHost.mediaService.playStream(STATION + "/audio/2005.mp3", MediaService.StreamType.PODCAST, false);
		idle();
		assertFalse(screen.findViewById(R.id.playButton).isSelected());
		assertNull(activity.getNowPlayingFile());
	}

	@Test
	public void playBeforeTheServiceConnectsDoesNothing() {
		addToPlaylist("2003");
		Application application = RuntimeEnvironment.getApplication();
		// Binding to MediaService now fails, so the playlist screen never gets a service
		// connection and its play tap must not start 2003.
		shadowOf(application).declareComponentUnbindable(new ComponentName(application, MediaService.class));
		View screen = signedInPlaylist(1);
		click(screen, R.id.playButton);
		assertNotEquals(STATION + "/audio/2003.mp3", AppHost.mediaService.getStreamUrl());
	}

	// ---------------------------------------------------------------- helpers

	private void start() {
		// Launches as the launcher would; idleFor then advances the paused looper clock four
		// seconds, past the splash's delayed work.
		controller = AppHost.launch(new Intent(Intent.ACTION_MAIN));
		activity = controller.get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
	}

	private static void idle() {
		// Runs only the tasks already due, without advancing the clock; waiting on the server or
		// on delayed work needs AppHost.idleUntil.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View openPlaylist() {
		activity.findViewById(R.id.navigationBar).findViewById(R.id.playlistButton).performClick();
		idle();
		return fragment("playlist").getView();
	}

	/**
	 * Calls start itself; rows is the number of entries seeded before the call.
	 */
	private View signedInPlaylist(int rows) {
		start();
		View screen = openPlaylist();
		screen.findViewById(R.id.signInLabel).performClick();
		signIn("pat@example.com", "listen123");
		awaitRows(screen, rows);
		return screen;
	}

	private static ListView listOf(View screen) {
		return (ListView) screen.findViewById(android.R.id.list);
	}

	/**
	 * Waits for the adapter count, the laid-out child count and the shown container together,
	 * because titles reads child views, which can lag behind the adapter.
	 */
	private static ListView awaitRows(View screen, int rows) {
		ListView list = listOf(screen);
		AppHost.idleUntil(() -> list.getAdapter().getCount() == rows && list.getChildCount() == rows
				&& screen.findViewById(R.id.playlistListContainer).getVisibility() == View.VISIBLE);
		return list;
	}

	/**
	 * Reads laid-out child views rather than adapter items, so the result is what the screen
	 * shows.
	 */
	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(text(list.getChildAt(i), R.id.itemTitle));
		}
		return titles;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Idles after the click so fragment transactions and posted work run before the next lookup.
	 */
	private static void click(View parent, int id) {
		parent.findViewById(id).performClick();
		idle();
	}

	private static void assertPlaying(String fileId, String title, View screen) {
		assertEquals(STATION + "/audio/" + fileId + ".mp3", AppHost.mediaService.getStreamUrl());
		assertTrue(AppHost.mediaService.isPlaying());
		assertEquals(title, text(screen, R.id.playingLabel));
	}

	private Fragment fragment(String tag) {
		return activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * Idles first because dialogs appear through fragment transactions committed later; the tagged
	 * assertion fails with a clear message instead of a NullPointerException.
	 */
	private View dialogView(String tag) {
		idle();
		DialogFragment dialog = (DialogFragment) fragment(tag);
		assertNotNull("no dialog " + tag, dialog);
		return dialog.getView();
	}

	private String alertText() {
		DialogFragment alert = (DialogFragment) fragment("alert");
		// Gives "" when no alert is shown, so an idleUntil contains-check stays false instead of
		// throwing.
		return alert == null ? "" : AppHost.visibleText(alert.getDialog().getWindow().getDecorView());
	}

	private void alertButton(int which) {
		// Idles so that an alert shown by the previous action has committed before it is looked
		// up.
		idle();
		((AlertDialog) ((DialogFragment) fragment("alert")).getDialog()).getButton(which).performClick();
		idle();
	}

	private void signIn(String email, String password) {
		// Starts from the choices dialog, so the caller must already have opened it.
		click(dialogView("logInChoices"), R.id.haveAccountButton);
		submit(email, password);
	}

	private void submit(String email, String password) {
		View account = dialogView("logInAccount");
		((EditText) account.findViewById(R.id.emailField)).setText(email);
		((EditText) account.findViewById(R.id.passwordField)).setText(password);
		click(account, R.id.signInButton);
	}

	/** The device hands the browser's result back and resumes MainActivity. */
	private void backFromBrowser(IntentForResult request, BrowserLarge browser) {
		// Hands the browser's result code to MainActivity with no data intent, then restart and
		// resume undo the pause and stop done when the browser was built.
		shadowOf(activity).receiveResult(request.intent, shadowOf(browser).getResultCode(), null);
		controller.restart().resume();
		idle();
	}

	private static void addToPlaylist(String... fileIds) {
		for (String id : fileIds) {
			// Each request appends one file to user 1001's playlist in call order, and that order
			// is the order the list shows.
			station("/api/add_playlist.php?user=1001&audioid=" + id);
		}
	}

	/** The ids of user 1001's playlist at the stand-in, in its order. */
	private static String playlistOrder() {
		// Collects ids in reply order; a reply listing 2001, 2005, 2003 gives "2001,2005,2003".
		Matcher id = Pattern.compile("<id>(\\d+)</id>").matcher(station("/api/playlist_user.php?user=1001"));
		StringJoiner order = new StringJoiner(",");
		while (id.find()) {
			order.add(id.group(1));
		}
		return order.toString();
	}

	private static String station(String path) {
		try (InputStream in = new URL(STATION + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Any failure, including a refused connection, becomes an AssertionError naming the
			// path, so a seeding or checking request fails the test.
			throw new AssertionError(path, e);
		}
	}
}
