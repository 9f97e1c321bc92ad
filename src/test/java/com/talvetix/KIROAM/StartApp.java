/*
 * Launches MainActivity, runs the looper past the splash and then until showLabel has text, prints
 * the visible text of the whole window, and draws the decor view into a PNG.
 */
package com.talvetix.KIROAM;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The launcher, not a test (the test command leaves it out): starts MainActivity as the device
 * would, lets the splash and the first loads finish, prints what the first screen shows and writes
 * a screenshot to target/screenshot.png. The station stand-in must be running (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		// A non-empty showLabel is the sign that the first loads have arrived.
		AppHost.idleUntil(() -> ((TextView) activity.findViewById(R.id.showLabel)).getText().length() > 0);
		
		View screen = activity.getWindow().getDecorView();
		System.out.println("First screen:\n" + AppHost.visibleText(screen));
		
		// NATIVE graphics mode is what lets draw fill the bitmap with real pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// FileOutputStream does not create the target directory, so it must already exist.
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screenshot.png");
	}
}
