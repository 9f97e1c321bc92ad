/*
 * Tests the On Demand screen's four tabs, the show page and the file page against the local
 * servers. setUp launches MainActivity, idles four seconds and taps On Demand, which opens on
 * Recommended. Lists are read through the child fragment in onDemandContentHolder, with every row
 * rendered by the adapter and flattened by rowsText. Favourites, playlist entries and
 * recommendations are checked straight on the server through station(). Actions that need an
 * account open the "logInChoices" and "logInAccount" dialogs, which signIn completes.
 */
package com.talvetix.KIROAM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetix.media.MediaService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

/** The On Demand screen: its four lists, the show page and the file page, against the station stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnDemandTest {
	/**
	 * Base of the server API paths that station() calls.
	 */
	private static final String API = "http://127.0.0.1:8642/api/";
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		AppHost.startServers();
		activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		activity.findViewById(R.id.navigationBar).findViewById(R.id.onDemandButton).performClick();
		idle();
	}

	@Test
	public void recommendedListsFeaturedFilesAndOpensFile() {
		assertTrue(activity.findViewById(R.id.onDemandRecommendedButton).isSelected());
		ListView list = loadedList();
		// Each row's lines are joined by a space and each row ends with "|".
		assertEquals("Morning News Morning News for May 6|Midday Talk Midday Talk for May 6|Garden Hour Spring planting|",
				rowsText(list));
		View file = tap(list, 2, "file");
		assertEquals("Spring planting", text(file, R.id.fileTitle));
	}

	@Test
	public void showsListsShowsUnderHeadersAndOpensShowPage() {
		activity.findViewById(R.id.onDemandShowsButton).performClick();
		idle();
		assertTrue(activity.findViewById(R.id.onDemandShowsButton).isSelected());
		assertFalse(activity.findViewById(R.id.onDemandRecommendedButton).isSelected());
		ListView list = loadedList();
		// Single letters are header rows; the adapter reports them as disabled, so taps on them do
		// nothing.
		assertEquals("A|Afternoon Drive|G|Garden Hour|M|Midday Talk|Money Matters|Morning News|N|Night Line|"
				+ "Noon Report|S|Sports Line|", rowsText(list));
		assertFalse(list.getAdapter().isEnabled(0));
		assertTrue(list.getAdapter().isEnabled(1));

		// Rows are found by text because the headers shift every show's position.
		View show = tap(list, indexOf(list, "Morning News"), "show");
		assertEquals("Morning News", text(show, R.id.showName));
		ListView files = (ListView) show.findViewById(android.R.id.list);
		AppHost.idleUntil(() -> files.getAdapter().getCount() > 0);
		assertEquals("Morning News for May 6|", rowsText(files));
		show.findViewById(R.id.clipsButton).performClick();
		// The test waits on the content, since the count is 1 both before and after the switch to
		// clips.
		AppHost.idleUntil(() -> rowsText(files).contains("Harbor"));
		assertEquals("Harbor tunnel reopens|", rowsText(files));

		// Favouriting needs an account: the tap opens the sign-in dialogs, and afterwards show 102
		// becomes a favourite of user 1001 on the server.
		show.findViewById(R.id.favoritesButton).performClick();
		signIn("pat@example.com", "listen123");
		AppHost.idleUntil(() -> favourite("1001", "102"));
		assertTrue(show.findViewById(R.id.favoritesButton).isSelected());
		show.findViewById(R.id.favoritesButton).performClick();
		AppHost.idleUntil(() -> !favourite("1001", "102"));
		assertFalse(show.findViewById(R.id.favoritesButton).isSelected());
	}

	@Test
	public void clipsListUnderDateHeadersOpenOnlyClips() {
		activity.findViewById(R.id.onDemandClipsButton).performClick();
		idle();
		assertTrue(activity.findViewById(R.id.onDemandClipsButton).isSelected());
		ListView list = loadedList();
		assertEquals("May 6, 2024|Midday Talk Callers on the city budget|Morning News Harbor tunnel reopens|"
				+ "May 5, 2024|Sports Line Coach on the playoff run|May 4, 2024|Garden Hour Tomato questions|",
				rowsText(list));
		// Position 0 is a date header, so the tap opens no file page.
		assertNull(tap(list, 0, "file"));
		View file = tap(list, indexOf(list, "Coach on the playoff run"), "file");
		assertEquals("Coach on the playoff run", text(file, R.id.fileTitle));
	}

	@Test
	public void searchBlankThenNoResultsThenMatches() {
		activity.findViewById(R.id.onDemandSearchButton).performClick();
		idle();
		assertTrue(activity.findViewById(R.id.onDemandSearchButton).isSelected());
		View screen = childList().getView();
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		TextView empty = (TextView) screen.findViewById(android.R.id.empty);
		idle();
		assertEquals(0, list.getAdapter().getCount());
		// Before any search the empty view has no text, so the untouched screen does not read as
		// "no results".
		assertEquals("", empty.getText().toString());

		search(screen, "zebra");
		AppHost.idleUntil(() -> empty.getText().length() > 0);
		assertEquals(activity.getString(R.string.onDemandNoResults), empty.getText().toString());

		// The padded query must still find the two files that mention the budget.
		search(screen, " budget ");
		AppHost.idleUntil(() -> list.getAdapter().getCount() > 0);
		assertEquals("May 6, 2024|Midday Talk Callers on the city budget|May 4, 2024|Money Matters Money Matters for May 4|",
				rowsText(list));
		// Position 1 is the first file under the May 6 header.
		assertEquals("Callers on the city budget", text(tap(list, 1, "file"), R.id.fileTitle));
	}

	@Test
	public void filePageShowsFileTogglesDescriptionPlaylistAndRecommendsOnce() {
		ListView list = loadedList();
		View file = tap(list, indexOf(list, "Spring planting"), "file");
		assertEquals("Garden Hour", text(file, R.id.showName));
		// The image view's tag holds the address of the image it loaded.
		assertEquals("http://127.0.0.1:8642/images/show-107.png", file.findViewById(R.id.fileImage).getTag());

		// The title row shows; a tap on the title grows the description in, a second one folds it away.
		View info = file.findViewById(R.id.fileInfoLayout);
		// The height with the description folded, compared after each 1500 ms animation.
		int collapsed = info.getHeight();
		assertEquals("Spring planting", text(file, R.id.fileTitle));
		assertEquals("When to plant and what to plant first.", text(file, R.id.descriptionText));
		file.findViewById(R.id.fileTitle).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(info.getHeight() > collapsed);
		file.findViewById(R.id.fileTitle).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(collapsed, info.getHeight());

		View playlist = file.findViewById(R.id.playlistButton);
		playlist.performClick();
		signIn("pat@example.com", "listen123");
		// The test waits on the server's playlist for the user, since the button alone would not
		// show that the request reached it.
		AppHost.idleUntil(() -> station("playlist_user.php?user=1001").contains("<id>2007</id>"));
		assertTrue(playlist.isSelected());
		playlist.performClick();
		AppHost.idleUntil(() -> !station("playlist_user.php?user=1001").contains("<id>2007</id>"));
		assertFalse(playlist.isSelected());

		// Two taps leave the file recommended: a second tap neither removes the recommendation nor
		// counts it again.
		file.findViewById(R.id.recommendButton).performClick();
		file.findViewById(R.id.recommendButton).performClick();
		assertTrue(file.findViewById(R.id.recommendButton).isSelected());
		// Featured files go by recommendations, then in file order: 2007 once ties with 2001 once.
		AppHost.idleUntil(() -> before(station("ondemand_features.php"), "2007", "2003"));
		// A second recommendation of 2001 gives it two, moving it ahead of 2007.
		station("add_recommend.php?audioid=2001");
		String features = station("ondemand_features.php");
		assertTrue(features, before(features, "2001", "2007") && before(features, "2007", "2003"));
	}

	@Test
	public void playBeforeTheServiceConnectsDoesNothing() {
		// With MediaService unbindable the page never gets a service connection, so its play
		// button has nothing to drive.
		shadowOf(activity.getApplication()).declareComponentUnbindable(new ComponentName(activity, MediaService.class));
		View file = tap(loadedList(), 0, "file");
		file.findViewById(R.id.playButton).performClick();
		idle();
		assertFalse(file.findViewById(R.id.playButton).isSelected());
		// The shared service may hold another URL, so the test checks only that it was not given
		// this file's.
		assertNotEquals("http://127.0.0.1:8642/audio/2001.mp3", AppHost.mediaService.getStreamUrl());
	}

	// ---------------------------------------------------------------- helpers

	private void search(View screen, String words) {
		EditText field = (EditText) screen.findViewById(R.id.searchField);
		field.setText(words);
		// The search keyboard action runs the search just as the keyboard's search key would.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
	}

	/**
	 * Continues from the choices dialog that the last tapped action opened, then signs in with the
	 * given email and password.
	 */
	private void signIn(String email, String password) {
		dialogView("logInChoices").findViewById(R.id.haveAccountButton).performClick();
		View account = dialogView("logInAccount");
		((EditText) account.findViewById(R.id.emailField)).setText(email);
		((EditText) account.findViewById(R.id.passwordField)).setText(password);
		account.findViewById(R.id.signInButton).performClick();
		idle();
	}

	private View dialogView(String tag) {
		// Idles first so a dialog shown by the last click has been added.
		idle();
		DialogFragment dialog = (DialogFragment) fragment(tag);
		assertNotNull("no dialog " + tag, dialog);
		return dialog.getView();
	}

	/** Whether the stand-in marks the show a favourite of the user. */
	private static boolean favourite(String user, String show) {
		String shows = station("ondemand_shows.php?user=" + user);
		// Takes the text from the show's id up to its closing tag and looks for a favourite flag
		// of 1; an id that is not in the response makes substring throw.
		return shows.substring(shows.indexOf("<id>" + show + "</id>")).split("</show>")[0]
				.contains("<favorite>1</favorite>");
	}

	private static boolean before(String feed, String id, String laterId) {
		return feed.indexOf("<id>" + id + "</id>") < feed.indexOf("<id>" + laterId + "</id>");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ListView loadedList() {
		ListView list = (ListView) childList().getView().findViewById(android.R.id.list);
		// The adapter stays null until the list fragment sets it, then it is filled by the
		// background load.
		AppHost.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	private Fragment childList() {
		return fragment("onDemand").getChildFragmentManager().findFragmentById(R.id.onDemandContentHolder);
	}

	private Fragment fragment(String tag) {
		return activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static View row(ListView list, int position) {
		// Renders a fresh row from the adapter rather than a list child, so rows that are off
		// screen are included too.
		return list.getAdapter().getView(position, null, list);
	}

	/** The rows' text, each row's lines joined by spaces and ended by "|". */
	private static String rowsText(ListView list) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			text.append(AppHost.visibleText(row(list, i)).trim().replace("\n", " ")).append("|");
		}
		return text.toString();
	}

	private static int indexOf(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (AppHost.visibleText(row(list, i)).contains(text)) {
				return i;
			}
		}
		throw new AssertionError("no row " + text + " in " + rowsText(list));
	}

	/** Taps a row; returns the view of the fragment tagged tag, or null if none opened. */
	private View tap(ListView list, int position, String tag) {
		// Passes the rendered row and the adapter's item id, as a real tap would.
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
		idle();
		Fragment opened = fragment(tag);
		return opened == null ? null : opened.getView();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String station(String call) {
		try (InputStream in = new URL(API + call).openStream()) {
			// Any failure is rethrown unchecked, so this helper can run inside the lambdas given
			// to AppHost.idleUntil.
			return new String(in.readAllBytes(), "UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
