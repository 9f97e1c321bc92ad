/*
 * Drives MainActivity under Robolectric to check the now-playing label: its text for a file or a
 * playlist entry, where a tap on it leads, and that it closes when playback stops. setUp only
 * starts the servers, and each test calls launch() itself. That lets one test store preferences
 * and server state before the activity exists, and another step through the activity's lifecycle
 * by hand. barShown() idles two seconds so the bar's open or close animation finishes, then treats
 * a height above zero as open. Playback is watched through AppHost.mediaService and through the
 * play buttons of the file and playlist fragments.
 */
package com.talvetix.KIROAM;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** The navigation bar's now-playing indicator: its text, its tap, and its hiding on stop. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingBarTest {
	private MainActivity activity;
	private TextView bar;

	@Before
	public void setUp() throws Exception {
		AppHost.startServers();
	}

	/**
	 * Launches the activity, idles four seconds for startup, and keeps the bar view for
	 * barShown().
	 */
	private void launch() {
		activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
		idle(4);
		bar = activity.findViewById(R.id.nowPlaying);
	}

	private static void idle(long seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** The bar's text once its opening or closing has run, or null when it is closed. */
	private String barShown() {
		idle(2);
		// A closed bar keeps its text but has no height, so height rather than text decides.
		return bar.getHeight() > 0 ? bar.getText().toString() : null;
	}

	private View nav(int id) {
		// Buttons are looked up inside the navigation bar fragment's view.
		return activity.getSupportFragmentManager().findFragmentById(R.id.navigationBar).getView().findViewById(id);
	}

	private Fragment fragment(String tag) {
		return activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * Calls a server API path and reads the whole body, so the request has finished before the
	 * test goes on; the body is dropped.
	 */
	private static void station(String call) throws Exception {
		try (InputStream in = new URL("http://127.0.0.1:8642/api/" + call).openStream()) {
			in.readAllBytes();
		}
	}

	@Test
	public void playingFileShowsBarThatOpensTheFileAndHidesOnStop() {
		launch();
		nav(R.id.onDemandButton).performClick();
		idle(1);
		ListView list = ((ListFragment) fragment("onDemand").getChildFragmentManager()
				.findFragmentById(R.id.onDemandContentHolder)).getListView();
		AppHost.idleUntil(() -> list.getChildCount() > 0);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		AppHost.idleUntil(() -> AppHost.mediaService.isPlaying() && fragment("file") != null
				&& fragment("file").getView().findViewById(R.id.playButton).isSelected());
		// The bar stays closed while the playing file's own page is on screen; going back reveals
		// it with the show's name.
		assertNull(barShown());

		activity.onBackPressed();
		assertEquals(activity.getString(R.string.nowPlayingFileFormat, "Morning News"), barShown());

		// The player position just before the tap, compared once the file page is back.
		int position = AppHost.mediaService.getCurrentPosition();
		bar.performClick();
		idle(1);
		View page = fragment("file").getView();
		assertEquals("Morning News for May 6", ((TextView) page.findViewById(R.id.fileTitle)).getText().toString());
		AppHost.idleUntil(() -> page.findViewById(R.id.playButton).isSelected());
		// The file page of the playing file goes on with it rather than starting it again.
		assertTrue(AppHost.mediaService.getCurrentPosition() > position);
		// Pausing on the file page and then going back leaves the bar closed.
		page.findViewById(R.id.playButton).performClick();
		activity.onBackPressed();
		assertNull(barShown());
	}

	@Test
	public void playingFromPlaylistOrBookmarksShowsListBarThatOpensPlaylistInItsMode() throws Exception {
		// Signed in as MainActivity.setLoggedInUserInfo leaves it, with a file and a bookmark saved.
		RuntimeEnvironment.getApplication().getSharedPreferences("Talk Radio", Context.MODE_PRIVATE).edit()
				.putString("loggedInUserId", "1001").putString("loggedInUserEmail", "pat@example.com").commit();
		// The server is seeded before launch, so the Playlist screen's first fetch already holds
		// the file and the bookmark.
		station("add_playlist.php?user=1001&audioid=2003");
		station("add_bookmark_espn.php?user=1001&timestamp=2024-05-06%2008:00:00");
		launch();

		nav(R.id.playlistButton).performClick();
		idle(1);
		playFirstAndLeave("Midday Talk for May 6");
		// A playlist file shows its show name in the bar, while a bookmark shows its timestamp
		// both in the list and in the bar.
		assertEquals(activity.getString(R.string.nowPlayingPlaylistFormat, "Midday Talk"), barShown());
		bar.performClick();
		idle(1);
		View playlist = fragment("playlist").getView();
		// The bar reopens the playlist in the mode playback came from: the playlist tab here and
		// the bookmark tab below.
		assertTrue(playlist.findViewById(R.id.playlistButton).isSelected());
		assertFalse(playlist.findViewById(R.id.bookmarkButton).isSelected());

		playlist.findViewById(R.id.bookmarkButton).performClick();
		playFirstAndLeave("2024-05-06 08:00:00");
		assertEquals(activity.getString(R.string.nowPlayingPlaylistFormat, "2024-05-06 08:00:00"), barShown());
		bar.performClick();
		idle(1);
		playlist = fragment("playlist").getView();
		assertTrue(playlist.findViewById(R.id.bookmarkButton).isSelected());
		assertFalse(playlist.findViewById(R.id.playlistButton).isSelected());
	}

	@Test
	public void playbackReportedBeforeTheBarsFirstLayoutLeavesItClosed() throws Exception {
		KiroFile file;
		try (InputStream in = new URL("http://127.0.0.1:8642/api/ondemand_features.php").openStream()) {
			// The first On Demand feature, parsed the way the app parses it.
			file = KiroFile.parseFiles(new String(in.readAllBytes(), StandardCharsets.UTF_8)).get(0);
		}
		// Only create runs, so the bar has not been laid out when the play, navigation and stop
		// calls below reach it.
		ActivityController<MainActivity> controller = AppHost.build(new Intent(Intent.ACTION_MAIN)).create();
		activity = controller.get();
		activity.nowPlaying(file, AppInfoProvider.NowPlayingType.FILE);
		activity.onNavigationItemSelected(NavigationFragment.NavigationItem.ONDEMAND);
		activity.nowStopped();
		// After the activity resumes and is shown, the bar must stay closed, since playback ended
		// before its first layout.
		controller.start().resume().visible();
		bar = activity.findViewById(R.id.nowPlaying);
		assertNull(barShown());
	}

	/** Once the Playlist screen lists the row, plays it with the play button, then goes to On Demand. */
	private void playFirstAndLeave(String title) {
		View play = fragment("playlist").getView().findViewById(R.id.playButton);
		TextView playing = fragment("playlist").getView().findViewById(R.id.playingLabel);
		// The test waits until the row's title shows as the playing label and the play button is
		// enabled, which means the list has loaded.
		AppHost.idleUntil(() -> play.isEnabled() && title.equals(playing.getText().toString()));
		play.performClick();
		AppHost.idleUntil(() -> AppHost.mediaService.isPlaying() && play.isSelected());
		// The test leaves for On Demand so the bar can be checked off the Playlist screen.
		nav(R.id.onDemandButton).performClick();
		idle(1);
	}
}
