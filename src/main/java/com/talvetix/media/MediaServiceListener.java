package com.talvetix.media;

/**
 * Hears the state of MediaService's playback. Every callback comes on the main thread.
 */
public interface MediaServiceListener {
	/** A stream is preparing and will start once it is ready. */
	public void onBuffering();

	/**
	 * How much of the stream has been loaded.
	 * @param percent Loaded part, 0 to 100.
	 */
	public void onBufferingUpdate(int percent);

	/**
	 * The stream has started or resumed.
	 * @param streamUrl The URL or path of the stream playing.
	 */
	public void onPlaying(String streamUrl);

	/** The stream has been paused. */
	public void onPaused();

	/** The stream has been stopped, has failed or has come to its end. */
	public void onStopped();
}
