/*
 * Opens a file page from the On Demand list and drives the Share menu's three options, checking
 * what each one hands off: the email intent, the Facebook feed dialog URL (with an existing
 * session, or after a LoginActivity reply built in the test), and the Twitter share activity run
 * against TwitterServer. setUp launches MainActivity and switches to On Demand for every test.
 * openFile then waits for that list to load and taps the matching row, and share taps Share and
 * picks an option by index. Results are read from intents the shadow activity recorded, from the
 * latest shown dialog, and from TwitterServer's stored statuses.
 */
package com.talvetix.KIROAM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.talvetix.view.TwitterShareActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import twitter.TwitterServer;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Date;

import java.time.Duration;

/** Sharing a file from its page: Facebook, Twitter and email. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		AppHost.startServers();
		activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
		// Four seconds of looper time pass the splash; the On Demand tab must be open because
		// openFile looks for the "onDemand" fragment.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		activity.findViewById(R.id.navigationBar).findViewById(R.id.onDemandButton).performClick();
		idle();
	}

	@Test
	public void emailShareSendsSubjectAndHtmlLink() {
		openFile("Spring planting");
		// Index 2 is Email, going by the option order share() asserts.
		share(2);
		Intent email = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("text/html", email.getType());
		assertEquals(activity.getString(R.string.emailShareSubject), email.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body is a Spanned, not plain text, so the link is an anchor whose text is the file
		// title.
		Spanned body = (Spanned) email.getCharSequenceExtra(Intent.EXTRA_TEXT);
		assertTrue(body.toString(), body.toString().startsWith("I thought you would like this: Spring planting"));
		URLSpan link = body.getSpans(0, body.length(), URLSpan.class)[0];
		assertEquals("http://127.0.0.1:8642/listen/2007", link.getURL());
		assertEquals("Spring planting", body.subSequence(body.getSpanStart(link), body.getSpanEnd(link)).toString());
	}

	@Test
	public void facebookShareWithSessionOpensFeedDialogWithTheFile() {
		// A token that expires one hour (3600000 ms) from now makes the session valid, so no login
		// activity is started.
		activity.getFacebookApi().setAccessToken("fb-token");
		activity.getFacebookApi().setAccessExpires(System.currentTimeMillis() + 3600000);
		openFile("Spring planting");
		share(0);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		Uri feed = Uri.parse(feedDialogUrl());
		// The name parameter is the title followed by " - Garden Hour", while caption is the title
		// alone.
		assertEquals("/v2.2/dialog/feed", feed.getPath());
		assertEquals("fb-token", feed.getQueryParameter("access_token"));
		assertEquals("Spring planting - Garden Hour", feed.getQueryParameter("name"));
		assertEquals("Spring planting", feed.getQueryParameter("caption"));
		assertEquals("http://127.0.0.1:8642/listen/2007", feed.getQueryParameter("link"));
		assertEquals("http://127.0.0.1:8642/images/show-107.png", feed.getQueryParameter("picture"));
		assertEquals(activity.getString(R.string.shareDescription), feed.getQueryParameter("description"));
	}

	/** The SDK's login activity answers through MainActivity.onActivityResult; then the feed opens. */
	@Test
	public void facebookShareWithoutSessionLogsInFirst() throws Exception {
		openFile("Spring planting");
		share(0);
		ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(7712, login.requestCode);
		assertEquals("com.facebook.LoginActivity", login.intent.getComponent().getClassName());
		// The share list is closed before the login starts, and no feed dialog is shown yet.
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the share list, closed; no feed yet

		// What LoginActivity sends back after a sign-in: a token result for the request it got.
		Object request = login.intent.getSerializableExtra("request");
		// createTokenResult is not public, so reflection builds the same Serializable result
		// LoginActivity returns, for the exact request it was given.
		Method tokenResult = Class.forName("com.facebook.AuthorizationClient$Result")
				.getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
		tokenResult.setAccessible(true);
		Serializable result = (Serializable) tokenResult.invoke(null, request, AccessToken.createFromExistingAccessToken(
				"fb-login-token", new Date(System.currentTimeMillis() + 3600000), null, AccessTokenSource.WEB_VIEW, null));
		// The result goes under LoginActivity's extra key, and MainActivity must pass it on for
		// the session to become valid and the feed to open with the new token.
		shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK,
				new Intent().putExtra("com.facebook.LoginActivity:Result", result));
		idle();
		assertTrue(activity.getFacebookApi().isSessionValid());
		Uri feed = Uri.parse(feedDialogUrl());
		assertEquals("fb-login-token", feed.getQueryParameter("access_token"));
		assertEquals("Spring planting - Garden Hour", feed.getQueryParameter("name"));
	}

	@Test
	public void twitterShareSignsInRefusesTooLongAndPosts() {
		openFile("Spring planting");
		share(1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		TwitterShareActivity twitter = Robolectric.buildActivity(TwitterShareActivity.class, intent).setup().get();
		WebView web = (WebView) twitter.findViewById(com.talvetix.twittershare.R.id.twitterWeb);
		AppHost.idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
		// The request token comes from the authorize URL loaded in the web view; approve gives the
		// callback URL, and a true return from shouldOverrideUrlLoading shows the activity takes
		// it over.
		String token = Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("oauth_token");
		String callback = TwitterServer.approve(token, "listener");
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
		AppHost.idleUntil(() -> twitter.findViewById(com.talvetix.twittershare.R.id.twitterDone).getVisibility() == View.VISIBLE);
		assertEquals("Posting as @listener", ((TextView) twitter.findViewById(com.talvetix.twittershare.R.id.userTwit)).getText().toString());
		EditText message = (EditText) twitter.findViewById(com.talvetix.twittershare.R.id.messageBody);
		assertEquals("Listening to Spring planting http://127.0.0.1:8642/listen/2007", message.getText().toString());

		String text = message.getText().toString();
		// The new length is len + 1 + (140 − len) = 141, one over 140, so posting is refused with
		// a toast and the activity stays open.
		message.setText(text + " " + "x".repeat(140 - text.length()));
		twitter.findViewById(com.talvetix.twittershare.R.id.butPost).performClick();
		idle();
		assertEquals(twitter.getString(com.talvetix.twittershare.R.string.share_twitter_too_long), ShadowToast.getTextOfLatestToast());
		assertFalse(twitter.isFinishing());

		message.setText(text + " #garden");
		twitter.findViewById(com.talvetix.twittershare.R.id.butPost).performClick();
		AppHost.idleUntil(() -> twitter.isFinishing());
		// One status only, so the refused attempt posted nothing.
		assertEquals(1, TwitterServer.statuses().size());
		assertEquals("listener", TwitterServer.statuses().get(0).screenName);
		assertEquals(text + " #garden", TwitterServer.statuses().get(0).text);
		assertEquals(twitter.getString(com.talvetix.twittershare.R.string.share_twitter_sent), ShadowToast.getTextOfLatestToast());
	}

	// ---------------------------------------------------------------- helpers

	/** The URL the SDK's feed dialog loaded in its WebView. */
	private static String feedDialogUrl() {
		// The feed dialog is the latest dialog and must be showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull("no feed dialog", dialog);
		assertTrue(dialog.isShowing());
		return shadowOf(webView(dialog.getWindow().getDecorView())).getLastLoadedUrl();
	}

	/**
	 * Searches depth-first and returns the first WebView, or null if there is none.
	 */
	private static WebView webView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = webView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private void openFile(String title) {
		// The file list is a child fragment of "onDemand", and its adapter fills asynchronously,
		// hence the wait for a non-empty adapter.
		Fragment list = fragment("onDemand").getChildFragmentManager().findFragmentById(R.id.onDemandContentHolder);
		ListView rows = (ListView) list.getView().findViewById(android.R.id.list);
		AppHost.idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (((KiroFile) rows.getAdapter().getItem(i)).getTitle().equals(title)) {
				// Builds a fresh row view for the click, with the position used as the id; an
				// AssertionError follows if no title matches.
				rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no file " + title);
	}

	/** Taps Share on the file page and picks the option at index. */
	private void share(int option) {
		fragment("file").getView().findViewById(R.id.shareButton).performClick();
		idle();
		DialogFragment shareList = (DialogFragment) fragment("shareList");
		assertNotNull(shareList);
		ListView options = ((AlertDialog) shareList.getDialog()).getListView();
		// The options must be in this order, so the indices 0, 1 and 2 passed to share mean
		// Facebook, Twitter and Email.
		assertEquals("Facebook|Twitter|Email", options.getAdapter().getItem(0) + "|" + options.getAdapter().getItem(1)
				+ "|" + options.getAdapter().getItem(2));
		shadowOf((AlertDialog) shareList.getDialog()).clickOnItem(option);
		idle();
	}

	private Fragment fragment(String tag) {
		return activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
