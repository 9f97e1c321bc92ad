/*
 * Shared scaffolding for the Robolectric tests, used in a fixed order: startServers before each
 * test, then launch or build, then idleUntil to wait on the app, with visibleText to read what a
 * screen shows. build sets up the media decoder's durations and the binder for bindService before
 * MainActivity exists, so the activity's first bind reaches the same MediaService that tests later
 * inspect through mediaService. Servers, decoder settings and that field are all process-wide, so
 * each build replaces the previous test's setup.
 */
package com.talvetix.KIROAM;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvetix.media.MediaService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run under Robolectric, shared by the tests and the launcher: it grants the
 * manifest's permissions, gives the device's media decoder (ShadowMediaPlayer) media info for the
 * URLs that play, hands bindService the MediaService's binder, and starts MainActivity.
 */
public final class AppHost {
	/** The live stream plays for hours; a file for a minute. */
	public static final int LIVE_DURATION = 4 * 60 * 60 * 1000;
	public static final int FILE_DURATION = 60 * 1000;
	
	/**
	 * Replaced on every build; holds only the service of the most recent launch, which tests read
	 * to check playback.
	 */
	public static MediaService mediaService;
	
	private AppHost() { }
	
	/**
	 * Starts the station and Twitter stand-ins afresh, with their data as the files give it. The
	 * running servers are kept in the system properties, which every Robolectric sandbox shares.
	 */
	public static void startServers() throws Exception {
		restart("station.server", () -> station.StationServer.start(station.StationServer.PORT));
		restart("twitter.server", () -> twitter.TwitterServer.start(twitter.TwitterServer.PORT));
	}
	
	/**
	 * Stops whatever server is stored under the key, then starts a new one and stores it under the
	 * same key; on the first call nothing is stored and nothing is stopped.
	 */
	private static void restart(String key, Callable<HttpServer> start) throws Exception {
		Object running = System.getProperties().get(key);
		
		if (running != null) {
			((HttpServer) running).stop(0);
		}
		System.getProperties().put(key, start.call());
	}
	
	public static ActivityController<MainActivity> launch(Intent intent) {
		// setup drives the built activity through create, start, post-create, resume and visible.
		return build(intent).setup();
	}
	
	/** The host's part, and MainActivity built but not yet created. */
	public static ActivityController<MainActivity> build(Intent intent) {
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application).grantPermissions(Manifest.permission.INTERNET, 
				Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		
		// The live stream's URL is read from the app's resources, so the decoder tells the stream
		// apart from a file by exactly the URL MediaService plays.
		final DataSource liveStream = DataSource.toDataSource(application.getString(R.string.streamUrl));
		// The live stream reports 4 h (14,400,000 ms) and any other source 60,000 ms; the 0 is the
		// preparation delay, so prepare completes at once.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(
				dataSource.equals(liveStream) ? LIVE_DURATION : FILE_DURATION, 0));
		
		mediaService = Robolectric.setupService(MediaService.class);
		// Any bindService to MediaService now connects to this instance's binder instead of
		// creating a second service.
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, MediaService.class), mediaService.onBind(null));
		
		return Robolectric.buildActivity(MainActivity.class, intent);
	}
	
	/** Runs the main looper, letting background loads finish, until the condition holds. */
	public static void idleUntil(BooleanSupplier condition) {
		// The 15 s deadline is wall-clock time, not looper time, because the waits are for real
		// background threads.
		long end = System.currentTimeMillis() + 15000;
		
		while (true) {
			// Background work posts its results to the main looper, so queued tasks must run
			// before each check of the condition.
			shadowOf(Looper.getMainLooper()).idle();
			
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// fail throws AssertionError, which ends the loop.
				fail("Timed out waiting for the app");
			}
			try {
				// The sleep gives background threads real time to progress between looper runs.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	/** The visible text of a view tree, one line a TextView, in layout order. */
	public static String visibleText(View view) {
		StringBuilder text = new StringBuilder();
		
		// A view that is not VISIBLE hides its whole subtree, so its children are never visited.
		if (view.getVisibility() == View.VISIBLE) {
			// Empty TextViews add no blank line: a group holding "A", an empty TextView and "B"
			// yields "A\nB\n".
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				text.append(((TextView) view).getText()).append('\n');
			}
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				
				for (int i = 0; i < group.getChildCount(); i++) {
					// Depth-first recursion keeps the text in child order, as laid out.
					text.append(visibleText(group.getChildAt(i)));
				}
			}
		}
		
		return text.toString();
	}
}
