/*
 * Loads the full show list in the background from the shows endpoint, adding the user id as a
 * query parameter when one is given. It then parses the response with KiroShow.parseShows and
 * sorts it with KiroShow.compareTo. deliverResult caches the result in _list, and later starts
 * return that cache without a new request until onReset clears it.
 */
package com.talvetix.KIROAM;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KiroShowLoader extends AsyncTaskLoader<List<KiroShow>> {
	private static final String TAG = KiroShowLoader.class.getSimpleName();
	
	private List<KiroShow> _list;
	private String _apiUrl;
	private String _userId;
	
	public KiroShowLoader(Context context, String userId) {
		super(context);

		_apiUrl = context.getString(R.string.apiUrl);
		_userId = userId;
	}
	
	@Override
	public List<KiroShow> loadInBackground() {
		Uri.Builder uriBuilder = Uri.parse(_apiUrl).buildUpon().appendPath("ondemand_shows.php");
				
		if ((_userId != null) && (_userId.length() > 0))
			uriBuilder.appendQueryParameter("user", _userId);
		
		final StringBuilder data = new StringBuilder();
		
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new URL(uriBuilder.build().toString()).openStream()));
			
			String line;
			// Lines are appended without separators, and any failure to open or read the stream
			// returns null.
			while ((line = reader.readLine()) != null)
				data.append(line);
		}
	    catch (Exception e) {
	    	Log.e(TAG, "Exception while loading app info.", e);
	    	return null;
		}
		finally {
    		if (reader != null) {
    			try {
    				reader.close();
    			}
    			catch (IOException ioe) {
    				Log.e(TAG, "IOException closing reader.", ioe);
    			}
    		}
    	}
		
		final ArrayList<KiroShow> items = KiroShow.parseShows(data.toString());
		// A null parse result is passed on unsorted, so consumers receive null for both network
		// and parse failures.
		if (items != null)
			Collections.sort(items);
		
		return items;
	}
	
	@Override
	public void deliverResult(List<KiroShow> list) {
		_list = list;
		
		// The result is cached even while the loader is stopped, so the next onStartLoading can
		// deliver it without reloading.
		if (isStarted())
			super.deliverResult(list);
	}
	
	@Override
	protected void onStartLoading() {
		if (_list != null)
			deliverResult(_list);
		else
			forceLoad();
	}
	
	@Override
	protected void onStopLoading() {
		cancelLoad();
	}
	
	@Override
	protected void onReset() {
		super.onReset();
		
		onStopLoading();
		
		if (_list != null)
			_list = null;
	}
}
