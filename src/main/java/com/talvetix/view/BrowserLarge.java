/*
 * Shows a page in a full-screen WebView, set up from intent extras that give the link or raw HTML,
 * the title, the exit animation, an optional Twitter preload step and a URL prefix that ends the
 * activity. The WebChromeClient feeds load progress into the window progress bar. The
 * WebViewClient keeps navigation inside the view, drives the progress spinner and the back,
 * forward and stop button states, and finishes with RESULT_MATCHED once a loaded page's URL starts
 * with the finishOnMatch prefix. Every exit path goes through closeWebView, which sets the result
 * and finishes at most once.
 */
package com.talvetix.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.talvetix.KIROAM.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class BrowserLarge extends Activity implements
        android.view.View.OnClickListener {
    private static final String TAG = BrowserLarge.class.getSimpleName();
    // Result codes
    public static final int RESULT_MATCHED = 75;
    WebView mainWeb;
    ProgressBar prgBar;
    ImageButton closeBt, backBt, forwardBt, stopBt;
    /**
     * One-shot flag: when true, the first visit to the mobile Twitter root redirects to
     * originalLink, and then the flag is cleared.
     */
    boolean preloadt;
    String originalLink, originalTitle, tKey, tSecret, tProvider;
    /**
     * URL prefix that closes the activity with RESULT_MATCHED when a finished page's URL starts
     * with it; null turns the check off.
     */
    private String _finishOnMatch;
    /**
     * Exit animation resource id passed to overridePendingTransition on close; 0 means the default
     * transition is kept.
     */
    int exitAnimation = 0;
    /**
     * Set by the first closeWebView call so that later calls cannot change the result or call
     * finish again.
     */
    private boolean _isClosing = false;

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so both requests come before
        // the layout is inflated.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        Intent intent = getIntent();
        preloadt = intent.getBooleanExtra("preloadt", false);
        originalLink = intent.getStringExtra("link");
        originalTitle = intent.getStringExtra("title");
        exitAnimation = intent.getIntExtra("anim", 0);
        _finishOnMatch = intent.getStringExtra("finishOnMatch");
        boolean hideTitleBar = intent.getBooleanExtra("hideTitle", false);
        if (originalTitle != null) {
            setTitle(originalTitle);
        }
        if (hideTitleBar) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(R.layout.browser);
        // The action bar Up arrow is only enabled on Honeycomb and later, and only when a title
        // bar exists.
        if (!hideTitleBar && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mainWeb = (WebView) findViewById(R.id.browserWeb);
        prgBar = (ProgressBar) findViewById(R.id.prgWeb);
        prgBar.setVisibility(View.INVISIBLE);
        closeBt = (ImageButton) findViewById(R.id.butBrowserX);
        backBt = (ImageButton) findViewById(R.id.butBrowserLeft);
        forwardBt = (ImageButton) findViewById(R.id.butBrowserRight);
        stopBt = (ImageButton) findViewById(R.id.butBrowserStop);
        tKey = getIntent().getStringExtra("twitterKey");
        tSecret = getIntent().getStringExtra("twitterSecret");
        tProvider = getIntent().getStringExtra("twitterProvider");
        mainWeb.getSettings().setJavaScriptEnabled(true);
        mainWeb.getSettings().setPluginState(WebSettings.PluginState.ON);
        mainWeb.getSettings().setBuiltInZoomControls(true);
        WebSettings ws = mainWeb.getSettings();
        // DOM storage is switched on through reflection, so a settings class without that method
        // leaves storage off instead of failing.
        try {
            Class<?>[] setDomStorageEnabledSignature = new Class[1];
            // Note we're using Boolean.TYPE which is "boolean" -not- Boolean.class
            setDomStorageEnabledSignature[0] = Boolean.TYPE;
            Method setDomStorageEnabled = ws.getClass().getMethod("setDomStorageEnabled", setDomStorageEnabledSignature);
            // Note we're passing primitive 'true'
            setDomStorageEnabled.invoke(ws, true);
        } catch (NoSuchMethodException e) {
            Log.i(TAG, "Dom storage not available.");
        } catch (InvocationTargetException | IllegalAccessException e) {
            // ignore
        }
        mainWeb.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Activities and WebViews measure progress with different
                // scales.
                // The progress paramter will be between 0 and 100, the window's
                // between 0 and 10000.
                setProgress(newProgress * 100);
            }
        });
        mainWeb.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	boolean overrode=true;
                // Returning false for market: and mailto: URLs lets the WebView hand them to the
                // system. Every other URL is loaded in this view and reported as handled. The
                // match is case-insensitive, so "MAILTO:x" also takes the first branch.
                if (url.toLowerCase().startsWith("market://")
                	|| url.toLowerCase().startsWith("mailto:")) {
                    overrode=false;
                } else {
                    view.loadUrl(url);
                }
                return overrode;
            }
            @Override
            public void onPageStarted(WebView view, String url,
                                      Bitmap favicon) {
                // The Twitter root must match exactly, ignoring case. The flag is cleared before
                // loadURL so the redirect cannot repeat, and on this branch the spinner is not
                // shown.
                if (preloadt
                        && url.toLowerCase().equalsIgnoreCase("https://mobile.twitter.com/")) {
                    // Once the mobile Twitter page has been reached, go on
                    // to the original link.
                    preloadt = false;
                    loadURL(originalLink);
                } else {
                    prgBar.setVisibility(View.VISIBLE);
                    stopBt.setSelected(true);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                prgBar.setVisibility(View.INVISIBLE);
                // The back and forward buttons are marked selected only while history exists in
                // that direction.
                if (mainWeb.canGoBack()) {
                    backBt.setSelected(true);
                } else {
                    backBt.setSelected(false);
                }
                if (mainWeb.canGoForward()) {
                    forwardBt.setSelected(true);
                } else {
                    forwardBt.setSelected(false);
                }
                stopBt.setSelected(false);
                if (_finishOnMatch != null && url.startsWith(_finishOnMatch)) {
                    closeWebView(RESULT_MATCHED);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                Log.e(TAG, errorCode + ": " + description);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view,
                                                  HttpAuthHandler handler, String host, String realm) {
                Log.e(TAG, host + " " + realm);
            }
        });
        if (getIntent().getBooleanExtra("zoomout", false)) {
            mainWeb.setInitialScale(50);
        }
        loadURL(originalLink);
    }

    public void loadURL(String link) {
        if (link.toUpperCase().startsWith("HTTP")) {
            mainWeb.loadUrl(link);
        } else {
            mainWeb.loadDataWithBaseURL(null, link, "text/html", "utf-8", null);
        }
    }

    /**
     * The timer callback returns to the UI thread through runOnUiThread before destroying the
     * WebView, so destroy runs on the main thread after the delay.
     */
    @Override
    protected void onDestroy() {
        // Destroy the WebView only after the zoom controls timeout has passed.
        long timeout = ViewConfiguration.getZoomControlsTimeout();
        Timer t = new Timer();
        t.schedule(new TimerTask() {
            public void run() {
                BrowserLarge.this.runOnUiThread(new Runnable() {
                    public void run() {
                        mainWeb.destroy();
                        mainWeb = null;
                    }
                });
            }
        }, timeout);
        super.onDestroy();
    }

    /**
     * On Honeycomb and later the Up button closes the browser with RESULT_OK. Other items, and
     * every item on older versions, go to the default handler.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            int itemId = item.getItemId();
            if (itemId == android.R.id.home) {
                closeWebView();
                retValue = true;
            } else {
                retValue = super.onOptionsItemSelected(item);
            }
        } else {
            retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    @Override
    public void onBackPressed() {
        closeWebView();
    }

    /**
     * Maps the close, back, forward and stop buttons to WebView actions. Back and forward do
     * nothing when the history has no entry that way.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.butBrowserX) {
            closeWebView();
        } else if (id == R.id.butBrowserLeft) {
            if (mainWeb.canGoBack()) {
                mainWeb.goBack();
            }
        } else if (id == R.id.butBrowserRight) {
            if (mainWeb.canGoForward()) {
                mainWeb.goForward();
            }
        } else if (id == R.id.butBrowserStop) {
            mainWeb.stopLoading();
        }
    }

    private void closeWebView() {
        this.closeWebView(RESULT_OK);
    }

    /**
     * Only the first call takes effect. If back was pressed before a matching page finished
     * loading, RESULT_OK stays and is not replaced by RESULT_MATCHED. The exit transition is
     * applied right after finish(), with no enter animation.
     */
    private void closeWebView(int resultCode) {
        if (!_isClosing) {
            setResult(resultCode);
            _isClosing = true;
            finish();
            if (exitAnimation != 0) {
                overridePendingTransition(0, exitAnimation);
            }
        }
    }
}
