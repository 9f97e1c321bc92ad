/*
 * Stand-in for the Localytics analytics client, which is not served by any package registry.
 * It keeps no data and sends nothing: each call is written to the log under the tag
 * "LocalyticsSession", so a run or a test can see the session open and close and the events
 * that the app tags.
 */
package com.localytics.android;

import android.content.Context;
import android.util.Log;

public class LocalyticsSession {
	private static final String TAG = "LocalyticsSession";

	private final String _key;

	/**
	 * The context is ignored here; the Localytics client uses it to reach its local session store.
	 */
	public LocalyticsSession(Context context, String key) {
		_key = key;
	}

	public void open() {
		Log.i(TAG, "open " + _key);
	}

	public void close() {
		Log.i(TAG, "close " + _key);
	}

	public void upload() {
		Log.i(TAG, "upload " + _key);
	}

	public void tagEvent(String event) {
		Log.i(TAG, "tagEvent " + event);
	}
}
