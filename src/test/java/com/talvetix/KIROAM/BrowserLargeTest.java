package com.talvetix.KIROAM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talvetix.view.BrowserLarge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BrowserLargeTest {
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		AppHost.startServers();
		activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
		// Advancing the paused looper 4 s runs MainActivity's startup tasks, including delayed
		// ones, before the test presses anything.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
	}

	@Test
	public void loadsLinkAndItsButtonsWork() {
		BrowserLarge browser = open(R.id.websiteButton);
		ShadowWebView web = shadowOf(web(browser));
		assertEquals("http://127.0.0.1:8642/web/home", web.getLastLoadedUrl());
		assertEquals("Website", browser.getTitle().toString());
		assertTrue((browser.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

		// ShadowWebView keeps no history by itself, so the home entry is pushed before the
		// page-load callbacks tell the client a page finished.
		web.pushEntryToHistory("http://127.0.0.1:8642/web/home");
		web.performSuccessfulPageLoadClientCallbacks();
		WebViewClient client = web.getWebViewClient();
		// An http link is taken over by the client, which loads it in the same view; that is why
		// it returns true and the last loaded URL changes.
		assertTrue(client.shouldOverrideUrlLoading(web(browser), "http://127.0.0.1:8642/web/scores"));
		assertEquals("http://127.0.0.1:8642/web/scores", web.getLastLoadedUrl());
		// History is now home then scores, at index 1, which gives Back somewhere to go.
		web.pushEntryToHistory("http://127.0.0.1:8642/web/scores");
		// A mailto link is not handled by the client and is left to the WebView.
		assertFalse(client.shouldOverrideUrlLoading(web(browser), "mailto:a@example.com"));
		shadowOf(Looper.getMainLooper()).idle();
		// Left is selected because a page lies behind; Right is not, because scores is the newest
		// entry.
		assertTrue(browser.findViewById(R.id.butBrowserLeft).isSelected());
		assertFalse(browser.findViewById(R.id.butBrowserRight).isSelected());

		browser.findViewById(R.id.butBrowserRight).performClick();
		// With no page ahead, pressing Right does not call goForward.
		assertEquals(0, web.getGoForwardInvocations());
		browser.findViewById(R.id.butBrowserLeft).performClick();
		assertEquals(1, web.getGoBackInvocations());
		// The shadow's goBack moves its history index, so getUrl now gives the earlier entry.
		assertEquals("http://127.0.0.1:8642/web/home", web(browser).getUrl());
		browser.findViewById(R.id.butBrowserRight).performClick();
		assertEquals(1, web.getGoForwardInvocations());
		assertEquals("http://127.0.0.1:8642/web/scores", web(browser).getUrl());
		browser.findViewById(R.id.butBrowserStop).performClick();
		// Stop leaves the activity open; only X or the up arrow finishes it.
		assertFalse(browser.isFinishing());

		browser.findViewById(R.id.butBrowserX).performClick();
		assertTrue(browser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
	}

	@Test
	public void textPageUpArrowAndHiddenTitle() {
		Intent intent = recorded(R.id.websiteButton);
		// The link extra holds markup instead of a URL, so BrowserLarge loads it as data with the
		// text/html type.
		intent.putExtra("link", "<p>No page today</p>");
		BrowserLarge browser = Robolectric.buildActivity(BrowserLarge.class, intent).setup().get();
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(web(browser)).getLastLoadDataWithBaseURL();
		assertEquals("<p>No page today</p>", page.data);
		assertEquals("text/html", page.mimeType);
		// The home item is the action bar's up arrow; handling it finishes with RESULT_OK like X
		// does.
		assertTrue(browser.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertTrue(browser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());

		BrowserLarge developer = open(R.id.quavarenWeb);
		// The developer page opens without an action bar, so no title is shown.
		assertNull(developer.getActionBar());
		assertEquals("http://127.0.0.1:8642/web/developer", shadowOf(web(developer)).getLastLoadedUrl());
	}

	@Test
	public void finishAddressEndsWithResult75() {
		// Path: Playlist tab, then its sign-in label, then the log-in choices dialog's new-account
		// button, which starts BrowserLarge on the account page.
		activity.findViewById(R.id.navigationBar).findViewById(R.id.playlistButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		activity.getSupportFragmentManager().findFragmentByTag("playlist").getView()
				.findViewById(R.id.signInLabel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("logInChoices"))
				.getView().findViewById(R.id.newAccountButton).performClick();
		BrowserLarge browser = Robolectric.buildActivity(BrowserLarge.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		WebViewClient client = shadowOf(web(browser)).getWebViewClient();
		assertEquals("http://127.0.0.1:8642/account/new", shadowOf(web(browser)).getLastLoadedUrl());
		client.onPageFinished(web(browser), "http://127.0.0.1:8642/account/new");
		// A finished page other than the account-created address leaves the browser open.
		assertFalse(browser.isFinishing());
		client.onPageFinished(web(browser), "http://127.0.0.1:8642/account/created?id=1003");
		// The account-created address finishes the browser even with a query string after it.
		assertTrue(browser.isFinishing());
		browser.findViewById(R.id.butBrowserX).performClick();
		// X on an already finishing browser keeps the RESULT_MATCHED code that the created page
		// set.
		assertEquals(BrowserLarge.RESULT_MATCHED, shadowOf(browser).getResultCode());
	}

	/**
	 * Opens the More screen from the navigation bar, presses the given button and returns the
	 * intent MainActivity tried to start.
	 */
	private Intent recorded(int moreButton) {
		activity.findViewById(R.id.navigationBar).findViewById(R.id.moreButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		activity.getSupportFragmentManager().findFragmentByTag("more").getView()
				.findViewById(moreButton).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	private BrowserLarge open(int moreButton) {
		return Robolectric.buildActivity(BrowserLarge.class, recorded(moreButton)).setup().get();
	}

	private static WebView web(BrowserLarge browser) {
		return (WebView) browser.findViewById(R.id.browserWeb);
	}
}
