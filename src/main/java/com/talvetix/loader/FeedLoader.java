/*
 * Fetches the text at a feed link on a background thread, joins its lines and hands the result to
 * FeedItem.createListFromXml, keeping the returned list between starts. onStartLoading either
 * redelivers the kept list or forces a new load. deliverResult stores every result, including null
 * after a failure, and forwards it only while the loader is started.
 */
package com.talvetix.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.talvetix.KIROAM.FeedItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;

public class FeedLoader extends AsyncTaskLoader<List<FeedItem>> {
	private static final String TAG = FeedLoader.class.getSimpleName();
	private String _feedLink;
	private List<FeedItem> _items;
	
	public FeedLoader(Context context, String feedLink) {
		super(context);
		_feedLink = feedLink;
	}

	@Override
	public List<FeedItem> loadInBackground() {
		BufferedReader reader = null;
		StringBuilder data = new StringBuilder();
		
		try {
			// readLine drops line terminators, so the lines are appended back to back with no
			// separator between them.
			reader = new BufferedReader(new InputStreamReader( (new URL(_feedLink)).openStream()));
			
			String nextLine;
			while ((nextLine = reader.readLine()) != null) {
				data.append(nextLine);
			}
		} catch (Exception exception) {
			Log.e(TAG, "Exception while loading feed:" + exception.getMessage(), exception);
			// A null result reaches deliverResult like any other and leaves the cache empty, so
			// the next start loads again.
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ioe) {
					Log.e(TAG, "IOException closing reader.", ioe);
				}
			}
		}
		
		return FeedItem.createListFromXml(data.toString());
	}
	 
	@Override
	public void deliverResult(List<FeedItem> data) {
		_items = data;
		
		if (isStarted()) {
			super.deliverResult(data);
		}
	}
	
	@Override
	protected void onStartLoading() {
		if (_items != null) {
			deliverResult(_items);
		} else {
			forceLoad();
		}
	}
	
	@Override
	protected void onStopLoading() {
		cancelLoad();
	}
	
	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (_items != null) {
			_items = null;
		}
	}

}
