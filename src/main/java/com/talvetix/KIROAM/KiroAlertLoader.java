/*
 * Loads alerts in the background. It downloads the alert URL, read from string resources, as text
 * and hands that text to KiroAlert.createListFromXml. The last delivered list is cached, so a
 * restart delivers it again without another download, and a reset clears it.
 */
package com.talvetix.KIROAM;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;

public class KiroAlertLoader extends AsyncTaskLoader<List<KiroAlert>> {

	private static final String TAG = KiroAlertLoader.class.getSimpleName();
	
	private List<KiroAlert> _items;
	private String _alertUrl;
	
	public KiroAlertLoader(Context context) {
		super(context);
		_alertUrl = context.getString(R.string.listenerAlertUrl);
	}

	@Override
	public List<KiroAlert> loadInBackground() {
	
		StringBuilder alertBuilder = new StringBuilder();
	
	    // Declared outside the try so the finally block can close it even when opening or reading
	    // fails.
	    BufferedReader in = null;
	    try {
	        URL url = new URL(_alertUrl);
	        in = new BufferedReader(new InputStreamReader(url.openStream()));
	                
	        String line;
	        // readLine drops line terminators, so each line gets its newline back before parsing.
	        while ((line = in.readLine()) != null) {
	        	alertBuilder.append(line).append('\n');
	        }
	    } catch (Exception e) {
	        Log.e(TAG, "Exception while loading alerts:" + e.getMessage(), e);
	        // A null result is still delivered. Because the cache is then null, the next
	        // onStartLoading downloads again.
	        return null;
	    } finally {
	        if (in != null) {
	            try {
	                in.close();
	            } catch (IOException e) {
	                Log.e(TAG, "IOException closing reader.", e);
	            }
	        }
	    }
	    
	    return KiroAlert.createListFromXml(alertBuilder.toString());
	}
	
    /* Runs on the UI thread */
    @Override
    public void deliverResult(List<KiroAlert> data) {
    
        // The result is cached even while stopped, so a later start delivers it at once.
        _items = data;
 
        if (isStarted()) {
            super.deliverResult(data);
        }
    }
  
    @Override
    protected void onStartLoading() {
        if (_items != null) {
            deliverResult(_items);
        }
        else {
        	// Example: a first start with an empty cache downloads. A second start after a
        	// successful load reuses the cached list.
        	forceLoad();
        }
    }
    
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        
        // Ensure the loader is stopped
        onStopLoading();
        
        // Clearing the cache makes the next start after a reset download afresh.
        if (_items != null) {
        	_items = null;
        }
    }
}
