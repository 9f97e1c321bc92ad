/*
 * Tests the On Demand file page's playback against MediaService under Robolectric. setUp opens On
 * Demand and taps the first recommended row, which opens the page tagged "file". It then waits
 * until the play button is selected and the time display is visible, that is, until playback has
 * started. Tests advance the paused looper clock and compare the service's position with the seek
 * bar and the mm:ss time display. Buffering and player errors are raised by reaching the service's
 * private MediaPlayer through reflection.
 */
package com.talvetix.KIROAM;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talvetix.media.MediaService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The On Demand file page's playback through MediaService: play/pause, position, seeking. */
@RunWith(RobolectricTestRunner.class)
public class OnDemandFilePlaybackTest {
	private MainActivity activity;
	private View page;
	private View play;
	private SeekBar seek;
	private TextView time;

	@Before
	public void setUp() throws Exception {
		AppHost.startServers();
		activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
		idle(4);
		// On Demand > Recommended > the first file.
		activity.findViewById(R.id.onDemandButton).performClick();
		idle(1);
		Fragment onDemand = activity.getSupportFragmentManager().findFragmentByTag("onDemand");
		ListView list = ((ListFragment) onDemand.getChildFragmentManager()
				.findFragmentById(R.id.onDemandContentHolder)).getListView();
		AppHost.idleUntil(() -> list.getChildCount() > 0);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		idle(1);
		page = activity.getSupportFragmentManager().findFragmentByTag("file").getView();
		play = page.findViewById(R.id.playButton);
		seek = page.findViewById(R.id.seekControl);
		time = page.findViewById(R.id.timeDisplay);
		AppHost.idleUntil(() -> play.isSelected() && time.getVisibility() == View.VISIBLE);
	}

	private static void idle(long seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * The accessibility set-progress action moves the SeekBar as a user change, unlike
	 * setProgress. The idle then runs the page's seek handling.
	 */
	private void drag(int progress) {
		Bundle arguments = new Bundle();
		arguments.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, progress);
		seek.performAccessibilityAction(android.R.id.accessibilityActionSetProgress, arguments);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playPauseAndPositionFollowThePlayer() {
		MediaService service = AppHost.mediaService;
		assertEquals("Morning News for May 6", ((TextView) page.findViewById(R.id.fileTitle)).getText().toString());
		assertEquals("http://127.0.0.1:8642/audio/2001.mp3", service.getStreamUrl());
		// The seek bar's range is the file length in milliseconds.
		assertEquals(AppHost.FILE_DURATION, seek.getMax());

		idle(10);
		assertEquals("00:10", time.getText().toString());
		// The bar's progress may trail the player by up to a second.
		assertEquals(service.getCurrentPosition(), seek.getProgress(), 1000);

		// This tap pauses: across the next five seconds the position and the time display must not
		// move.
		play.performClick();
		int paused = service.getCurrentPosition();
		idle(5);
		assertEquals(paused, service.getCurrentPosition());
		assertFalse(service.isPlaying());
		assertFalse(play.isSelected());
		assertEquals("00:10", time.getText().toString());

		play.performClick();
		idle(3);
		assertTrue(service.isPlaying());
		assertTrue(play.isSelected());
		// Resumed for three seconds, the position is 3000 ms past the pause within 100 ms, so the
		// display reads 00:12 or 00:13.
		assertEquals(paused + 3000, service.getCurrentPosition(), 100);
		assertTrue(time.getText().toString().matches("00:1[23]"));
	}

	@Test
	public void dragSeeksWithinTheBufferedPart() {
		// The device reports how much is loaded: half the file.
		MediaPlayer player = ReflectionHelpers.getField(AppHost.mediaService, "_mediaPlayer");
		// The service's player and the buffering listener it registered are read by reflection,
		// and 50 percent is reported, which the page turns into a secondary progress of half the
		// duration.
		MediaPlayer.OnBufferingUpdateListener buffering =
				ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
		buffering.onBufferingUpdate(player, 50);
		assertEquals(AppHost.FILE_DURATION / 2, seek.getSecondaryProgress());

		// 20000 ms lies inside the buffered half, so the seek lands there exactly.
		drag(20000);
		assertEquals(20000, AppHost.mediaService.getCurrentPosition(), 100);
		assertEquals("00:20", time.getText().toString());

		// Past the loaded part, it seeks to a second before its end.
		drag(50000);
		// 29000 is the buffered end, FILE_DURATION / 2, minus 1000 ms, and the seek bar is moved
		// back to match.
		assertEquals(29000, AppHost.mediaService.getCurrentPosition(), 100);
		assertEquals(29000, seek.getProgress());
		assertEquals("00:29", time.getText().toString());
	}

	@Test
	public void fileEndOrPlayerErrorShowsStoppedAndPlayStartsAgain() {
		MediaService service = AppHost.mediaService;
		// Idles one second past the file's length in seconds, so playback has run to its end.
		idle(AppHost.FILE_DURATION / 1000 + 1);
		assertFalse(service.isPlaying());
		assertFalse(play.isSelected());

		// Ended: play starts the file again from its start.
		play.performClick();
		idle(2);
		assertTrue(service.isPlaying());
		assertTrue(play.isSelected());
		// About 2000 ms after two seconds shows the replay began at zero rather than at the end.
		assertEquals(2000, service.getCurrentPosition(), 100);

		// The player fails: the file is unloaded and the page shows stopped.
		MediaPlayer player = ReflectionHelpers.getField(service, "_mediaPlayer");
		// The shadow player fires its error listener; the service drops its stream URL and the
		// page shows the stopped play button.
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(service.isPlaying());
		assertNull(service.getStreamUrl());
		assertFalse(play.isSelected());
	}
}
