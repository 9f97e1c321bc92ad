/*
 * Runs a three-step screen: sign in through OAuth in the WebView when no saved token exists, edit
 * the message, then post it. Every network call goes through TwitterTask, which hides the other
 * parts and shows progress while it runs, then hands the result to onDone or onFailed on the main
 * thread. _twitter and _requestToken carry the sign-in from signIn through the WebView client to
 * onCallback, where a matching callback with a verifier is traded for an access token that is
 * saved and then used to post. A failed sign-in step closes the activity; a failed post returns to
 * the message.
 */
package com.talvetix.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetix.twittershare.R;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Posts a message to Twitter. Extras: "_consumerKey" and "_consumerSecret" (the app's OAuth
 * consumer), "callbackUrl" (the OAuth callback address, caught in the WebView and never loaded)
 * and "message" (the text to post, editable). Without a saved sign-in it first signs in through
 * OAuth in its WebView; the access token and screen name are kept in the "twitter" preferences.
 * twitter4j's addresses come from its own configuration (twitter4j.* system properties or a
 * twitter4j.properties), not from here.
 */
public class TwitterShareActivity extends Activity implements OnClickListener {
	private static final String TAG = TwitterShareActivity.class.getSimpleName();
	/**
	 * Private preferences file holding the signed-in token, its secret and the screen name;
	 * switchUser clears it.
	 */
	private static final String PREFERENCES = "twitter";
	private static final String PREF_ACCESS_TOKEN = "accessToken";
	private static final String PREF_ACCESS_TOKEN_SECRET = "accessTokenSecret";
	private static final String PREF_SCREEN_NAME = "screenName";
	/**
	 * Counted in code points, so a character outside the basic plane counts once, not as two
	 * chars.
	 */
	private static final int MAX_TWEET_LENGTH = 140;

	private String _consumerKey;
	private String _consumerSecret;
	private String _callbackUrl;
	private SharedPreferences _sharedPreferences;
	private Twitter _twitter;
	// The request token of the sign-in shown in the WebView; null once its callback was caught.
	private RequestToken _requestToken;
	private View _twitterWebLayout;
	private WebView _twitterWeb;
	private View _twitterDone;
	private TextView _userTwit;
	private EditText _messageBody;
	private View _tweetProgress;
	private TextView _msg;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_twitter_share);
		_consumerKey = getIntent().getStringExtra("_consumerKey");
		_consumerSecret = getIntent().getStringExtra("_consumerSecret");
		_callbackUrl = getIntent().getStringExtra("callbackUrl");
		_sharedPreferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

		_twitterWebLayout = findViewById(R.id.twitterWebLayout);
		_twitterWeb = (WebView)findViewById(R.id.twitterWeb);
		_twitterDone = findViewById(R.id.twitterDone);
		_userTwit = (TextView)findViewById(R.id.userTwit);
		_messageBody = (EditText)findViewById(R.id.messageBody);
		_tweetProgress = findViewById(R.id.tweetProgress);
		_msg = (TextView)findViewById(R.id.msg);
		findViewById(R.id.butPost).setOnClickListener(this);
		findViewById(R.id.butCancel).setOnClickListener(this);
		findViewById(R.id.switchUser).setOnClickListener(this);
		// Each step shows its own part: the sign-in page, the message, or the progress.
		_twitterWebLayout.setVisibility(View.GONE);
		_twitterDone.setVisibility(View.GONE);
		_tweetProgress.setVisibility(View.GONE);
		_msg.setVisibility(View.GONE);

		_twitterWeb.getSettings().setJavaScriptEnabled(true);
		_twitterWeb.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true keeps the WebView from loading the callback address.
				if (isCallback(url)) {
					onCallback(url);
					return true;
				}
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// A redirect can reach here without shouldOverrideUrlLoading.
				if (isCallback(url)) {
					// stopLoading keeps the callback page from loading before the token exchange
					// starts.
					view.stopLoading();
					onCallback(url);
				} else {
					super.onPageStarted(view, url, favicon);
				}
			}
		});
		// After a recreation the EditText restores what was typed over this.
		_messageBody.setText(getIntent().getStringExtra("message"));

		String accessToken = _sharedPreferences.getString(PREF_ACCESS_TOKEN, null);
		String accessTokenSecret = _sharedPreferences.getString(PREF_ACCESS_TOKEN_SECRET, null);
		String screenName = _sharedPreferences.getString(PREF_SCREEN_NAME, null);
		// All three values must be present; a partial set counts as signed out.
		if (accessToken != null && accessTokenSecret != null && screenName != null) {
			// The saved access token replaces the sign-in, so the message step appears straight
			// away.
			_twitter = newTwitter();
			_twitter.setOAuthAccessToken(new AccessToken(accessToken, accessTokenSecret));
			showMessage(screenName);
		} else {
			// false: no force_login is added, so the authorize page may reuse the WebView's
			// existing session.
			signIn(false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.butPost:
			post();
			break;
		case R.id.butCancel:
			finish();
			break;
		case R.id.switchUser:
			// Clearing the whole file forgets the saved token, so a later start also asks to sign
			// in.
			_sharedPreferences.edit().clear().commit();
			signIn(true);
			break;
		}
	}

	private Twitter newTwitter() {
		// ConfigurationBuilder starts from twitter4j's own settings, so only the consumer is set.
		return new TwitterFactory(new ConfigurationBuilder()
				.setOAuthConsumerKey(_consumerKey)
				.setOAuthConsumerSecret(_consumerSecret)
				.build()).getInstance();
	}

	/** Gets a request token, then shows Twitter's authorize page; forceLogin asks for a new user. */
	private void signIn(final boolean forceLogin) {
		// A Twitter that holds an access token refuses to get a request token: start afresh.
		final Twitter twitter = newTwitter();
		// onCallback uses this same instance to trade the verifier.
		_twitter = twitter;
		// Cleared so a callback reaching the WebView before the new token arrives is ignored.
		_requestToken = null;
		new TwitterTask<RequestToken>() {
			@Override
			RequestToken call() throws TwitterException {
				return twitter.getOAuthRequestToken(_callbackUrl);
			}

			@Override
			void onDone(RequestToken requestToken) {
				_requestToken = requestToken;
				setTitle(R.string.share_twitter_login_title);
				_twitterWebLayout.setVisibility(View.VISIBLE);
				String url = requestToken.getAuthorizationURL();
				// Appending with '&' relies on the authorization URL already carrying its
				// oauth_token query.
				_twitterWeb.loadUrl(forceLogin ? url + "&force_login=true" : url);
			}

			@Override
			void onFailed() {
				finish();
			}
		}.execute();
	}

	private boolean isCallback(String url) {
		// Prefix match, so the callback address with any query string counts; with no callback
		// address nothing matches.
		return _callbackUrl != null && url != null && url.startsWith(_callbackUrl);
	}

	/** The authorize page sent the browser to the callback: trade the verifier for an access token. */
	private void onCallback(String url) {
		// Taken and cleared at once, so when both WebView hooks see one redirect the token is
		// traded only once.
		final RequestToken requestToken = _requestToken;
		if (requestToken == null) {
			return;
		}
		_requestToken = null;
		Uri uri = Uri.parse(url);
		final String verifier = uri.getQueryParameter("oauth_verifier");
		// No verifier: the user denied the app.
		if (verifier == null || !requestToken.getToken().equals(uri.getQueryParameter("oauth_token"))) {
			// A token that differs from the one requested belongs to another sign-in; like a
			// denial, it closes the screen.
			finish();
			return;
		}
		// A local copy, so a later signIn that replaces _twitter does not change this call.
		final Twitter twitter = _twitter;
		new TwitterTask<AccessToken>() {
			@Override
			AccessToken call() throws TwitterException {
				return twitter.getOAuthAccessToken(requestToken, verifier);
			}

			@Override
			void onDone(AccessToken accessToken) {
				// commit writes synchronously, so the sign-in is saved before the message step
				// shows.
				_sharedPreferences.edit()
						.putString(PREF_ACCESS_TOKEN, accessToken.getToken())
						.putString(PREF_ACCESS_TOKEN_SECRET, accessToken.getTokenSecret())
						.putString(PREF_SCREEN_NAME, accessToken.getScreenName())
						.commit();
				showMessage(accessToken.getScreenName());
			}

			@Override
			void onFailed() {
				finish();
			}
		}.execute();
	}

	private void showMessage(String screenName) {
		setTitle(R.string.share_twitter_title);
		_userTwit.setText(getString(R.string.share_twitter_posting_as, screenName));
		_twitterDone.setVisibility(View.VISIBLE);
	}

	private void post() {
		final String message = _messageBody.getText().toString();
		// Example: a message of 141 code points is refused here, before any network call.
		if (message.codePointCount(0, message.length()) > MAX_TWEET_LENGTH) {
			Toast.makeText(this, R.string.share_twitter_too_long, Toast.LENGTH_LONG).show();
			return;
		}
		final Twitter twitter = _twitter;
		new TwitterTask<twitter4j.Status>() {
			@Override
			twitter4j.Status call() throws TwitterException {
				return twitter.updateStatus(message);
			}

			@Override
			void onDone(twitter4j.Status status) {
				Toast.makeText(TwitterShareActivity.this, R.string.share_twitter_sent, Toast.LENGTH_LONG).show();
				finish();
			}

			@Override
			void onFailed() {
				// The typed message stays in the EditText, so the user can post again.
				_twitterDone.setVisibility(View.VISIBLE);
			}
		}.execute();
	}

	/**
	 * One call to Twitter off the main thread. Only the progress bar and its message show while
	 * it runs; a failed call shows share_twitter_no_connection.
	 */
	private abstract class TwitterTask<Result> extends AsyncTask<Void, Void, Result> {
		/**
		 * Set on the background thread and read in onPostExecute, which AsyncTask runs after
		 * doInBackground has returned.
		 */
		private TwitterException _error;

		abstract Result call() throws TwitterException;

		abstract void onDone(Result result);

		abstract void onFailed();

		@Override
		protected void onPreExecute() {
			_twitterWebLayout.setVisibility(View.GONE);
			_twitterDone.setVisibility(View.GONE);
			_tweetProgress.setVisibility(View.VISIBLE);
			_msg.setText(R.string.share_twitter_listener_on_click);
			_msg.setVisibility(View.VISIBLE);
		}

		@Override
		protected Result doInBackground(Void... params) {
			try {
				return call();
			} catch (TwitterException e) {
				Log.e(TAG, "TwitterException: " + e.getMessage(), e);
				_error = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute(Result result) {
			// The activity may have been closed while the call ran; its views are then left alone
			// and neither callback runs.
			if (isFinishing()) {
				return;
			}
			_tweetProgress.setVisibility(View.GONE);
			_msg.setVisibility(View.GONE);
			// Failure is judged by _error, not by a null result.
			if (_error != null) {
				Toast.makeText(TwitterShareActivity.this, R.string.share_twitter_no_connection, Toast.LENGTH_LONG).show();
				onFailed();
			} else {
				onDone(result);
			}
		}
	}
}
