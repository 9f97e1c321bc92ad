/*
 * Keeps one MediaPlayer for the service's life and drives it through a small state machine plus
 * _isPrepared, passing each change to the registered MediaServiceListeners. playStream resets,
 * sets the source and prepares asynchronously; the prepared callback starts playback unless a
 * pause came first. stop returns everything to IDLE and is the common exit for errors, failed
 * setup and the quit command. Clients bind through LocalBinder and call the service's methods
 * directly.
 */
package com.talvetix.media;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays one stream at a time, the live stream or a podcast (a URL or a local file path), on a
 * single MediaPlayer. Screens bind to it, and also start it so playback outlives the screen that
 * began it. The player is created on the main thread, so its events and every listener callback
 * come on the main thread.
 */
public class MediaService extends Service {
	/** The kinds of stream the service plays. */
	public enum StreamType {
		LIVE_STREAM, PODCAST
	}

	/** Hands the service itself to clients in the same process. */
	public class LocalBinder extends Binder {
		/**
		 * Works only in the same process, since it returns the service object itself.
		 */
		public MediaService getService() {
			return MediaService.this;
		}
	}

	private enum State {
		IDLE, PREPARING, PLAYING, PAUSED, COMPLETED
	}

	private static final String TAG = MediaService.class.getSimpleName();
	/** The int extra of a start intent that carries a command. */
	public static final String EXTRA_STREAM_COMMAND = "streamCommand";
	/** The command MainActivity sends on quit. */
	public static final int STREAM_COMMAND_STOP = 1;

	private final IBinder _binder = new LocalBinder();
	/**
	 * Listeners are held until unregistered, so a screen must unregister to be let go.
	 */
	private final List<MediaServiceListener> _listeners = new ArrayList<MediaServiceListener>();
	private MediaPlayer _mediaPlayer;
	/**
	 * _state is what was asked for; _isPrepared is whether the player can report and seek. PAUSED
	 * with _isPrepared false means the pause came during preparation.
	 */
	private State _state = State.IDLE;
	/** Whether the player holds a prepared stream, so position, duration and seeking apply. */
	private boolean _isPrepared = false;
	private String _streamUrl;
	private StreamType _streamType;

	private MediaPlayer.OnPreparedListener _preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			_isPrepared = true;
			// A pause while preparing leaves the stream paused until resume.
			if (_state == State.PREPARING) {
				startPlayer();
			}
		}
	};

	private MediaPlayer.OnBufferingUpdateListener _bufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			// Loaded percentage goes straight to every listener; the state is not changed.
			for (MediaServiceListener listener : listeners()) {
				listener.onBufferingUpdate(percent);
			}
		}
	};

	private MediaPlayer.OnCompletionListener _completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// The stream stays loaded, so resume plays it again from the start.
			_state = State.COMPLETED;
			notifyStopped();
		}
	};

	private MediaPlayer.OnErrorListener _errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.e(TAG, "MediaPlayer error " + what + " (" + extra + ") for " + _streamUrl);
			// stop resets the player out of its error state and tells listeners onStopped.
			stop();
			// Handled here, so the player does not also report a completion.
			return true;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		_mediaPlayer = new MediaPlayer();
		_mediaPlayer.setOnPreparedListener(_preparedListener);
		_mediaPlayer.setOnBufferingUpdateListener(_bufferingUpdateListener);
		_mediaPlayer.setOnCompletionListener(_completionListener);
		_mediaPlayer.setOnErrorListener(_errorListener);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Screens start the service with no extra. The quit command stops playback and the
		// service, which ends once no screen is bound.
		if (intent.getIntExtra(EXTRA_STREAM_COMMAND, 0) == STREAM_COMMAND_STOP) {
			stop();
			stopSelf();
		}
		// Not sticky: if the process is killed the service is not recreated, so playback never
		// restarts by itself.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return _binder;
	}

	@Override
	public void onDestroy() {
		// Listeners hear no onStopped here; the player is only freed.
		_mediaPlayer.release();
		_mediaPlayer = null;
		super.onDestroy();
	}

	public void registerListener(MediaServiceListener listener) {
		// Registering twice has no effect, so one unregister always removes a listener.
		if (!_listeners.contains(listener)) {
			_listeners.add(listener);
		}
	}

	public void unregisterListener(MediaServiceListener listener) {
		_listeners.remove(listener);
	}

	/**
	 * Stops what plays, then prepares the stream and starts it once it is prepared. Listeners
	 * hear onBuffering now and onPlaying once it plays.
	 * @param url A stream URL or a local file path.
	 * @param type The kind of stream.
	 * @param option Every caller passes false, which leaves the player as it is; nothing is
	 * defined for true, so it has no effect.
	 */
	public void playStream(String url, StreamType type, boolean option) {
		// stop resets the player first, since setDataSource only works on an idle player.
		stop();
		_streamUrl = url;
		_streamType = type;
		// Set before listeners hear onBuffering, so isPlaying is already true inside their
		// callback.
		_state = State.PREPARING;
		notifyBuffering();
		try {
			_mediaPlayer.setDataSource(url);
			// prepareAsync returns at once; _preparedListener finishes the start.
			_mediaPlayer.prepareAsync();
		}
		catch (Exception e) {
			Log.e(TAG, "Cannot play " + url, e);
			// Undoes PREPARING, so listeners hear onStopped after the onBuffering they just got.
			stop();
		}
	}

	/**
	 * @return true while a stream is preparing or playing; false while paused, stopped or ended.
	 */
	public boolean isPlaying() {
		return _state == State.PREPARING || _state == State.PLAYING;
	}

	/**
	 * @return The type of the loaded stream, or null when none is loaded.
	 */
	public StreamType getStreamType() {
		return _streamType;
	}

	/**
	 * @return The URL or path of the loaded stream, or null when none is loaded.
	 */
	public String getStreamUrl() {
		return _streamUrl;
	}

	/**
	 * @return The playback position in milliseconds, 0 until the stream is prepared.
	 */
	public int getCurrentPosition() {
		return (_isPrepared ? _mediaPlayer.getCurrentPosition() : 0);
	}

	/**
	 * @return The stream's duration in milliseconds, 0 until the stream is prepared.
	 */
	public int getDuration() {
		return (_isPrepared ? _mediaPlayer.getDuration() : 0);
	}

	public void seekTo(int ms) {
		if (_isPrepared) {
			_mediaPlayer.seekTo(ms);
		}
	}

	public void pause() {
		// While PREPARING the player has not started, so only the state changes and player.pause
		// is skipped.
		if (_state == State.PLAYING || _state == State.PREPARING) {
			if (_state == State.PLAYING) {
				_mediaPlayer.pause();
			}
			_state = State.PAUSED;
			for (MediaServiceListener listener : listeners()) {
				listener.onPaused();
			}
		}
	}

	/**
	 * Continues a paused stream, or plays an ended one again from the start. Does nothing when
	 * no stream is loaded.
	 */
	public void resume() {
		// Example: pause during preparation, then resume before onPrepared: the state returns to
		// PREPARING and onPrepared starts it. If preparation ended while paused, the next branch
		// starts it at once.
		if (_state == State.PAUSED && !_isPrepared) {
			// Paused while preparing: it starts when prepared.
			_state = State.PREPARING;
			notifyBuffering();
		}
		else if (_state == State.PAUSED || _state == State.COMPLETED) {
			startPlayer();
		}
	}

	/**
	 * Stops and unloads the stream. Listeners hear onStopped if a stream was loaded.
	 */
	public void stop() {
		if (_state != State.IDLE) {
			// reset returns the player to idle so a new data source can be set.
			_mediaPlayer.reset();
			_state = State.IDLE;
			_isPrepared = false;
			_streamUrl = null;
			_streamType = null;
			notifyStopped();
		}
	}

	private void startPlayer() {
		_mediaPlayer.start();
		_state = State.PLAYING;
		for (MediaServiceListener listener : listeners()) {
			// Listeners get the URL to tell which stream is playing.
			listener.onPlaying(_streamUrl);
		}
	}

	private void notifyBuffering() {
		for (MediaServiceListener listener : listeners()) {
			listener.onBuffering();
		}
	}

	private void notifyStopped() {
		for (MediaServiceListener listener : listeners()) {
			listener.onStopped();
		}
	}

	/** A copy, so a listener may unregister during its callback. */
	private List<MediaServiceListener> listeners() {
		return new ArrayList<MediaServiceListener>(_listeners);
	}
}
