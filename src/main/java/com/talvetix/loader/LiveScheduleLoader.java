/*
 * Downloads the schedule feed named by the scheduleFeed string resource, joins its lines and
 * builds a LiveSchedule from that text in the background. The loaded schedule is kept in a field,
 * so a later start delivers it without another download. onReset cancels any pending load and
 * drops the kept schedule.
 */
package com.talvetix.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.talvetix.KIROAM.LiveSchedule;
import com.talvetix.KIROAM.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class LiveScheduleLoader extends AsyncTaskLoader<LiveSchedule>{
	private static final String TAG = LiveScheduleLoader.class.getSimpleName();
	private String _scheduleFeed;
	private LiveSchedule _liveSchedule;

	public LiveScheduleLoader(Context context) {
		super(context);
		
		// The address is read once here, so the loader fetches the same link for its whole life.
		_scheduleFeed = context.getString(R.string.scheduleFeed);
	}

	@Override
	public LiveSchedule loadInBackground() {
		BufferedReader reader = null;
		StringBuilder data = new StringBuilder();
		
		try {
			reader = new BufferedReader(new InputStreamReader( (new URL(_scheduleFeed)).openStream()));
			
			String nextLine;
			while ((nextLine = reader.readLine()) != null) {
				data.append(nextLine);
			}
		} catch (Exception exception) {
			Log.e(TAG, "Exception while loading schedule feed.", exception);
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
				
		return new LiveSchedule(data.toString());
	}
	
	@Override
	public void deliverResult(LiveSchedule liveSchedule) {
		_liveSchedule = liveSchedule;
		
		// The result is kept even while stopped, so the next onStartLoading can deliver it at once
		// instead of calling forceLoad.
		if (isStarted()) {
			super.deliverResult(liveSchedule);			
		}
	}
	
	@Override
	protected void onStartLoading() {
		if (_liveSchedule != null) {
			deliverResult(_liveSchedule);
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
		if (_liveSchedule != null) {
			_liveSchedule = null;
		}
	}

}
