/*
 * Fetches the text at a URL with a one-shot AsyncTask and passes it to a LoadDataCallback on the
 * UI thread. Lines are appended with their terminators removed.
 */
package com.talvetix.loader;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class LoadDataTask extends AsyncTask<Void, Void, String>{
	private static final String TAG = LoadDataTask.class.getSimpleName();	
	private String _loadUrl;
	private LoadDataCallback _callback;

	public LoadDataTask(String loadUrl, LoadDataCallback callback) {
		_loadUrl = loadUrl;
		_callback = callback;
	}

	@Override
	protected String doInBackground(Void... params) {
		BufferedReader reader = null;
		StringBuilder data = new StringBuilder();		
		
		try {
			reader = new BufferedReader(new InputStreamReader( (new URL(_loadUrl)).openStream()));
			
			String nextLine;
			while ((nextLine = reader.readLine()) != null) {
				data.append(nextLine);
			}
		} catch (Exception exception) {
			Log.e(TAG, "Exception while loading drawable.", exception);
			// The callback still runs after any failure and then receives null rather than partial
			// text.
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

		return data.toString();
	}

	@Override
	protected void onPostExecute(String result) {
		// A null callback is allowed; the download still runs, but its result is discarded.
		if (_callback != null) {
			_callback.onDataLoaded(result);
		}
	}

	public interface LoadDataCallback {
		public void onDataLoaded(String data);
	}
}
