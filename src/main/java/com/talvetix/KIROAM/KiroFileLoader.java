/*
 * Loads a list of KiroFile entries off the main thread from one of several server endpoints chosen
 * by KiroFileType, adding a user id when one is given. The constructor can pre-fill the cached
 * list with an empty result when a request lacks its required input; onStartLoading then delivers
 * that cache instead of starting a load. Otherwise loadInBackground builds the URL, reads the
 * response into one string and hands it to KiroFile.parseFiles. deliverResult stores each result
 * as the cache, and onReset clears it.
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
import java.util.List;

public class KiroFileLoader extends AsyncTaskLoader<List<KiroFile>> {
	private static final String TAG = KiroFileLoader.class.getSimpleName();
	
    /**
     * Each type selects one endpoint in loadInBackground; SHOW, SHOW_CLIPS and SEARCH also send
     * the extra value as a query parameter.
     */
    public enum KiroFileType { RECOMMENDED, SHOW, SHOW_CLIPS, CLIPS, SEARCH, PLAYLIST, BOOKMARK }
	
	private List<KiroFile> _list;
	private String _apiUrl;
	private KiroFileType _type;
	private String _extra;
	private String _userId;
	
	public KiroFileLoader(Context context, KiroFileType type, String extra, String userId) {
		super(context);
		
		_apiUrl = context.getString(R.string.apiUrl);
		_type = type;
		_extra = extra;
		_userId = userId;
		
		// A search with no keyword, or a playlist or bookmark request with no user, gets an empty
		// list here, so the first start delivers it and sends no request.
		if ((type == KiroFileType.SEARCH) && ((extra == null) || (extra.length() == 0))) {
			_list = new ArrayList<KiroFile>(0);
			return;
		}
		
		if (((type == KiroFileType.PLAYLIST) || (type == KiroFileType.BOOKMARK)) && 
				((userId == null) || (userId.length() == 0))) {
			_list = new ArrayList<KiroFile>(0);
		}
	}
	
	@Override
	public List<KiroFile> loadInBackground() {
		Uri.Builder uriBuilder = Uri.parse(_apiUrl).buildUpon();
		switch (_type) {
			case RECOMMENDED:
				uriBuilder.appendPath("ondemand_features.php");
				break;
			case SHOW:
				uriBuilder.appendPath("ondemand_show_audio.php").appendQueryParameter("show", _extra);
				break;
			case SHOW_CLIPS:
				uriBuilder.appendPath("ondemand_show_clips.php").appendQueryParameter("show", _extra);
				break;
			case CLIPS:
				uriBuilder.appendPath("ondemand_highlights.php");
				break;
			case SEARCH:
				uriBuilder.appendPath("ondemand_search.php").appendQueryParameter("kw", _extra);
				break;
			case PLAYLIST:
				uriBuilder.appendPath("playlist_user.php");
				break;
			case BOOKMARK:
				uriBuilder.appendPath("bookmark_user.php");
				break;
		}
	    
		// Added for every type when present; for example, a SEARCH with extra "jazz" and user "42"
		// requests apiUrl/ondemand_search.php?kw=jazz&user=42.
		if ((_userId != null) && (_userId.length() > 0))
			uriBuilder.appendQueryParameter("user", _userId);
		
		StringBuilder data = new StringBuilder();
		
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new URL(uriBuilder.build().toString()).openStream()));
			
			String line;
			// readLine drops the line breaks, so the lines are joined with no separator.
			while ((line = reader.readLine()) != null)
				data.append(line);
		}
	    catch (Exception e) {
	    	Log.e(TAG, "Exception while loading app info.", e);
	    	// Any failure to open or read the stream yields null rather than a partial list.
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
		
		// Only bookmark responses are parsed with the flag set to true.
		if (_type == KiroFileType.BOOKMARK)
			return KiroFile.parseFiles(data.toString(), true);
		
		return KiroFile.parseFiles(data.toString(), false);
	}
	
	@Override
	public void deliverResult(List<KiroFile> list) {
		_list = list;
		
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
