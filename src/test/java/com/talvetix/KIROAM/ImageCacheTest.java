package com.talvetix.KIROAM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** MainActivity.loadImage with its memory and disk caches, on images from the station stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "hdpi")
public class ImageCacheTest {
	/**
	 * The 120 px image that the show list's rows and most direct loads request.
	 */
	private static final String SHOW_IMAGE = "http://127.0.0.1:8642/images/show-105.png";
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		AppHost.startServers();
		controller = AppHost.launch(new Intent(Intent.ACTION_MAIN));
		activity = controller.get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
	}

	@Test
	public void rowImageLoadsThenComesFromMemoryThenFromDisk() {
		// The first stop after install empties the disk cache (no purge time yet); later ones keep it.
		controller.pause().stop().restart().start().resume();
		ListView shows = openShows();
		// openShows waits for more than one row, so row 1 exists.
		ImageView first = (ImageView) shows.getChildAt(1).findViewById(R.id.showImage);
		assertEquals(SHOW_IMAGE, first.getTag());
		AppHost.idleUntil(() -> !placeholder(first));
		// 100 x 64 dp at hdpi is 150 x 96 px: the 120 px image is read whole.
		assertEquals(120, bitmap(first).getWidth());

		// The station is gone: the same link at the same size comes at once from memory.
		((HttpServer) System.getProperties().get("station.server")).stop(0);
		// The adapter builds a new row here, so a fresh ImageView goes through loadImage again at
		// the row's size.
		ImageView again = rowImage(shows, 1);
		assertSame(first.getDrawable(), again.getDrawable());

		// After a stop and a resume, another size misses the memory cache: the disk has it.
		controller.pause().stop().restart().start().resume();
		ImageView other = load(SHOW_IMAGE, 25, 25);
		// A size not seen before misses memory, so the view starts on the placeholder even though
		// the file is on disk.
		assertTrue(placeholder(other));
		AppHost.idleUntil(() -> !placeholder(other));
		// 25 dp at hdpi is 38 px: the 120 px image is read at half size, 60 px.
		assertEquals(60, bitmap(other).getWidth());
		assertEquals(60, bitmap(other).getHeight());
	}

	@Test
	public void failedLinkKeepsPlaceholderAndStoresNothing() {
		ListView shows = openShows();
		// Waits until every row that has an image shows it, so their disk writes have ended before
		// the directory is listed.
		AppHost.idleUntil(() -> {
			for (int i = 0; i < shows.getChildCount(); i++) {
				ImageView row = (ImageView) shows.getChildAt(i).findViewById(R.id.showImage);
				if (row != null && placeholder(row)) {
					return false;
				}
			}
			return true;
		});
		// A snapshot of the disk cache, to compare after the failed load.
		String[] stored = new File(activity.getCacheDir(), "images").list();

		String missing = "http://127.0.0.1:8642/images/missing.jpg";
		ImageView failed = load(missing, 100, 64);
		assertTrue(placeholder(failed));
		// Loads run one after another: once a later one is in, the failed one is done.
		ImageView later = load(SHOW_IMAGE, 30, 30);
		AppHost.idleUntil(() -> !placeholder(later));
		assertTrue(placeholder(failed));
		// An unchanged listing shows the failed link wrote no file.
		assertEquals(Arrays.asList(stored), Arrays.asList(new File(activity.getCacheDir(), "images").list()));
		// Not in memory either: a new request waits on the placeholder again.
		ImageView again = load(missing, 100, 64);
		// The tag takes the new link even when nothing is cached for it.
		assertEquals(missing, again.getTag());
		assertTrue(placeholder(again));
	}

	@Test
	public void reusedViewKeepsTheImageItWasLastGiven() {
		ImageView shown = load(SHOW_IMAGE, 30, 30);
		AppHost.idleUntil(() -> !placeholder(shown));
		// A view that waits for a link is reused for the image now in memory.
		ImageView reused = load("http://127.0.0.1:8642/images/missing.jpg", 30, 30);
		// SHOW_IMAGE at 30 x 30 is already in memory, so the view gets that drawable at once,
		// while its earlier load for the missing link may still be running.
		activity.loadImage(SHOW_IMAGE, reused, AppInfoProvider.LoadImageProperty.IMAGE_DRAWABLE, 30, 30);
		assertSame(shown.getDrawable(), reused.getDrawable());
		// Loads run one after another: once a later one is in, the older link's load has ended.
		ImageView later = load(SHOW_IMAGE, 25, 25);
		AppHost.idleUntil(() -> !placeholder(later));
		// The missing link's load, now ended, did not put the placeholder back over the newer
		// image.
		assertSame(shown.getDrawable(), reused.getDrawable());
	}

	@Test
	public void loadThatOutlivesTheStopStillShowsItsImage() throws Exception {
		byte[] image;
		try (InputStream in = new URL(SHOW_IMAGE).openStream()) {
			image = in.readAllBytes();
		}
		// A slow image: it is sent once the activity has stopped.
		CountDownLatch asked = new CountDownLatch(1);
		CountDownLatch stopped = new CountDownLatch(1);
		// Port 0 lets the system pick a free port, read back through getAddress.
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", exchange -> {
			asked.countDown();
			try {
				// The handler thread blocks here, keeping the load's request open until the
				// activity has stopped.
				stopped.await();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			exchange.sendResponseHeaders(200, image.length);
			exchange.getResponseBody().write(image);
			exchange.close();
		});
		slow.start();
		// The slow server's link is in neither cache, so this load must go over the network.
		ImageView view = load("http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.png", 30, 30);
		// Stopping only once the request has reached the server makes sure the load is in flight
		// across the stop.
		assertTrue(asked.await(15, TimeUnit.SECONDS));
		controller.pause().stop();
		stopped.countDown();
		// The image that arrives after the stop still reaches the view.
		AppHost.idleUntil(() -> !placeholder(view));
		slow.stop(0);
	}

	// ---------------------------------------------------------------- helpers

	private ImageView load(String link, int width, int height) {
		// A new ImageView with no parent, so only loadImage sets its drawable and tag.
		ImageView view = new ImageView(activity);
		activity.loadImage(link, view, AppInfoProvider.LoadImageProperty.IMAGE_DRAWABLE, width, height);
		return view;
	}

	private ListView openShows() {
		// Path: On Demand tab, then its Shows button; the list fragment lives in the On Demand
		// fragment's child manager.
		activity.findViewById(R.id.navigationBar).findViewById(R.id.onDemandButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.onDemandShowsButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Fragment list = activity.getSupportFragmentManager().findFragmentByTag("onDemand")
				.getChildFragmentManager().findFragmentById(R.id.onDemandContentHolder);
		ListView shows = (ListView) list.getView().findViewById(android.R.id.list);
		AppHost.idleUntil(() -> shows.getChildCount() > 1);
		return shows;
	}

	private static ImageView rowImage(ListView list, int position) {
		// A null convertView makes the adapter build a new row instead of reusing one.
		return (ImageView) list.getAdapter().getView(position, null, list).findViewById(R.id.showImage);
	}

	/** Whether the view shows the placeholder, empty_image. */
	private boolean placeholder(ImageView view) {
		// Drawables from the same resource share a ConstantState, while a decoded bitmap gets its
		// own, so comparing identity detects the placeholder.
		return view.getDrawable().getConstantState()
				== activity.getResources().getDrawable(R.drawable.empty_image).getConstantState();
	}

	private static Bitmap bitmap(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}
}
