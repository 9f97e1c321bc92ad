package com.talvetix.KIROAM;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talvetix.media.MediaService;
import com.talvetix.media.MediaServiceListener;
import com.talvetix.view.BrowserLarge;
import com.talvetix.view.HeightAnimation;

import java.util.TimeZone;

/**
 * Shows the live stream controls and the current show.
 * A lot of the logic for communicating with the MediaService occurs here.
 */
public class LiveNowFragment extends ContentFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, AppInfoProvider.LiveScheduleLoadedListener, AppInfoProvider.UserLogInCallbacks,
MediaServiceListener {
	/** Tag for logging. */
	private static final String TAG = LiveNowFragment.class.getSimpleName();
	/** AppInfoProvider to communicate with activity. */
	private AppInfoProvider _appInfoProvider;
	/** Helps with changing volume. */
	private AudioManager _audioManager;
	/** Where the status of the current show is displayed. */
	private TextView _showLabel;
	/** Shown while the station is buffering. */
	private ProgressBar _liveProgress;
	/** ImageView containing the image of the current show. */
	private ImageView _showImage;
	/** Button to rewind the live stream. */
	private ImageButton _rewindButton;
	/** Button to play and stop the stream. */
	private ImageButton _playButton;
	/** Button for users to bookmark their favorite show. */
	private ImageButton _bookmarkButton;
	/** Information about the current radio show. */
	private RadioShow _currentShow;
	/** The current live radio schedule. */
	private LiveSchedule _liveSchedule;
	/** Handler for scheduling thread events on the main thread. */
	private Handler _handler = new Handler();
	/** The bound media service, or null while not connected. */
	private MediaService _mediaService;
	/** Connects the media service to this fragment. */
	private ServiceConnection _mediaServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to MediaService.LocalBinder, so this works only for a service in
			// the same process. The listener is registered before any playStream call so that
			// state callbacks from it reach this fragment.
			_mediaService = ((MediaService.LocalBinder) service).getService();
			_mediaService.registerListener(LiveNowFragment.this);
			// Auto-play is used once and then cleared, so a later rebind from onStart does not
			// restart the stream.
			if (_shouldAutoPlay) {
				_mediaService.playStream(LiveNowFragment.this.getString(R.string.streamUrl), MediaService.StreamType.LIVE_STREAM, false);
				_shouldAutoPlay = false;
			}
			else if (_mediaService.isPlaying() && (_mediaService.getStreamType() == MediaService.StreamType.LIVE_STREAM)) {
				showPlaying(false);
			}
			else {
				showStopped();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			_mediaService = null;
		}
	};
	/** A runnable for checking if streaming has buffered enough to enable the rewind button. */
	private Runnable _rewindChecker = new Runnable() {
		@Override
		public void run() {
			// Dropping any pending copy first keeps a single polling chain. Polling repeats every
			// 5000 ms until more than 30000 ms has played, which is the amount doRewind steps
			// back. Once the button is enabled, polling stops.
			_handler.removeCallbacks(this);
			if (_mediaService != null && _mediaService.getCurrentPosition() > 30000) {
				_rewindButton.setEnabled(true);
			}
			else {
				_rewindButton.setEnabled(false);
				_handler.postDelayed(this, 5000);
			}
		}
	};
	/** TextView for the alert message. */
	private TextView _alertMessage;
	/** The kiro alert displayed. */
	private KiroAlert _kiroAlert;
	/** Animation used to show the alert. */
	private Animation _showAnimation;
	/** Animation used to hide the alert. */
	private Animation _hideAnimation;
	/** The layout for the alert and close button. */
	private View _alertContainer;
	/** The measured height of the alert container when it was displayed. */
	private int _shownHeight;
	/** Hides the alert once it has expired. */
	private Runnable _alertClear = new Runnable() {
		@Override
		public void run() {
			// The same runnable can be posted more than once by repeated shows, so other pending
			// copies are dropped before hiding.
			_handler.removeCallbacks(this);
			hideKiroAlertNow();
		}
	};
	/** Determines whether to initially show the bookmark alert when the user logs in. */
	private boolean _showBookmarkAlert = true;
	/** Whether to automatically play the stream when the service connects. */
	private boolean _shouldAutoPlay = true;

	/**
	 * Creates a new instance of LiveNowFragment.
	 * @param shouldAutoPlay Whether the stream should be automatically played.
	 * @return The new instance of LiveNowFragment.
	 */
	public static LiveNowFragment newInstance(boolean shouldAutoPlay) {
		LiveNowFragment fragment = new LiveNowFragment();
		Bundle args = new Bundle(1);
		// The key must match the one read in onCreate.
		args.putBoolean("shouldAutoPlay", shouldAutoPlay);
		fragment.setArguments(args);
		return fragment;
	}

	public LiveNowFragment() {
		super();
		_navigationItem = NavigationFragment.NavigationItem.LIVENOW;
	}

	public void onAttach(Activity activity) {
		Log.d("FRAGMENT", "onAttach");
		super.onAttach(activity);
		try {
			// The hosting activity must implement AppInfoProvider. The exception is rethrown with
			// a message that names the activity.
			_appInfoProvider = (AppInfoProvider) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement AppInfoProvider.");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("FRAGMENT", "onCreateView");

		View view = inflater.inflate(R.layout.livenow, container, false);

		_rewindButton = (ImageButton)view.findViewById(R.id.rewindButton);
		_rewindButton.setOnClickListener(this);
		// Rewind stays disabled until _rewindChecker sees enough played audio. Bookmark stays
		// disabled until showPlaying runs without buffering.
		_rewindButton.setEnabled(false);

		_playButton = (ImageButton)view.findViewById(R.id.playButton);
		_playButton.setOnClickListener(this);

		_bookmarkButton = (ImageButton)view.findViewById(R.id.bookmarkButton);
		_bookmarkButton.setOnClickListener(this);
		_bookmarkButton.setEnabled(false);

		_showLabel = (TextView)view.findViewById(R.id.showLabel);

		_liveProgress = (ProgressBar)view.findViewById(R.id.liveProgress);

		_showImage = (ImageView)view.findViewById(R.id.liveImage);

		view.findViewById(R.id.contactShowButton).setOnClickListener(this);

		view.findViewById(R.id.inStudioVideoButton).setOnClickListener(this);

		SeekBar volumeSlider = (SeekBar)view.findViewById(R.id.volumeSlider);
		_audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
		// The slider range equals the music stream's volume index range, so progress can be passed
		// straight to setStreamVolume.
		volumeSlider.setMax(_audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volumeSlider.setProgress(_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		volumeSlider.setOnSeekBarChangeListener(this);

		view.findViewById(R.id.alertCloseButton).setOnClickListener(this);
		_alertContainer = view.findViewById(R.id.alertLayout);
		_alertMessage = (TextView)view.findViewById(R.id.alertMessage);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d("FRAGMENT", "onActivityCreated " + (savedInstanceState == null ? "no sis" : "yes sis"));
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("FRAGMENT", "onCreate " + (savedInstanceState == null ? "no sis" : "yes sis"));
		super.onCreate(savedInstanceState);
		// Falls back to true when the argument is absent. newInstance always sets it.
		_shouldAutoPlay = getArguments().getBoolean("shouldAutoPlay", true);
	}

	@Override
	public void onDestroy() {
		Log.d("FRAGMENT", "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		Log.d("FRAGMENT", "onDestroyView");
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		Log.d("FRAGMENT", "onDetach");
		super.onDetach();
	}

	@Override
	public void onPause() {
		Log.d("FRAGMENT", "onPause");
		super.onPause();
		_appInfoProvider.unregisterLiveScheduleListener(this);
		// Clear the current show so that it is always updated on resume.
		_currentShow = null;
		// Stops the expiry timer while paused. onResume calls showKiroAlertNow, which recomputes
		// the remaining time and posts the timer again.
		_handler.removeCallbacks(_alertClear);
	}

	public void onResume() {
		Log.d("FRAGMENT", "onResume");
		super.onResume();
		_appInfoProvider.registerLiveScheduleListener(this);
		if (_kiroAlert != null) {
			showKiroAlertNow();
		}
	}

	@Override
	public void onStart() {
		Log.d("FRAGMENT", "onStart");
		super.onStart();
		// Binding here pairs with the unbind in onStop.
		bindToMediaService();
	}

	@Override
	public void onStop() {
		Log.d("FRAGMENT", "onStop");
		super.onStop();
		// Polling touches _rewindButton, so it stops with the fragment.
		_handler.removeCallbacks(_rewindChecker);
		if (_mediaService != null) {
			_mediaService.unregisterListener(this);
		}
		// The binding is released even if no connection has come yet.
		getActivity().unbindService(_mediaServiceConnection);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.playButton:
			doTogglePlayButton();
			break;
		case R.id.contactShowButton:
			_appInfoProvider.onNavigationItemSelected(NavigationFragment.NavigationItem.TALKBACK);
			break;
		case R.id.inStudioVideoButton:
			doInStudioVideo();
			break;
		case R.id.rewindButton:
			doRewind();
			break;
		case R.id.bookmarkButton:
			doBookmark();
			break;
		case R.id.alertCloseButton:
			hideKiroAlertNow();
			break;
		}

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			// Only user drags change the volume. The setProgress call in onCreateView reports
			// fromUser as false, so it writes nothing back. Flag 0 shows no system volume UI.
			_audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onLiveScheduleLoaded(LiveSchedule liveSchedule) {
		_liveSchedule = liveSchedule;
		if (liveSchedule != null) {
			RadioShow currentShow = liveSchedule.getCurrentRadioShow();
			// The label and image are refreshed only when the show id changes. onPause clears
			// _currentShow, so the first schedule delivered after resume always refreshes them.
			if (currentShow != null && (_currentShow == null || !_currentShow.getId().equals(currentShow.getId()))) {
				onCurrentShowChanged(currentShow);
			}
		}
	}

	@Override
	public void onUserLoggedIn(String userId) {
		// The bookmark is added on every login. The confirmation dialog appears only once per
		// fragment instance.
		_appInfoProvider.getKiroApi().addBookmarkForUser(userId);
		if (_showBookmarkAlert) {
			            AlertDialogFragment alert =
									AlertDialogFragment.newInstance(R.string.bookmarkSavedTitle,
			                        R.string.bookmarkSavedMessage, false);
			alert.show(getFragmentManager(), "alert");
			_showBookmarkAlert = false;
		}
	}

	@Override
	public void onUserLogInCancelled() {}

	@Override
	public void onBuffering() {
		// A non-live stream buffering means another stream owns the service, so this screen shows
		// stopped.
		if (_mediaService.getStreamType() == MediaService.StreamType.LIVE_STREAM) {
			showPlaying(true);
		}
		else {
			showStopped();
		}
	}

	@Override
	public void onBufferingUpdate(int percent) {}

	@Override
	public void onPlaying(String metaData) {
		if (_mediaService.getStreamType() == MediaService.StreamType.LIVE_STREAM) {
			showPlaying(false);
		}
		else {
			showStopped();
		}
	}

	@Override
	public void onPaused() {
		showStopped();
	}

	@Override
	public void onStopped() {
		showStopped();
	}

	/**
	 * Starts playing the live stream now if the service is connected, otherwise
	 * once the service connects.
	 * @param shouldAutoPlay Whether the stream should be automatically played.
	 */
	public void setAutoPlay(boolean shouldAutoPlay) {
		_shouldAutoPlay = shouldAutoPlay;
		// If the service is not yet connected, the flag stays set and onServiceConnected consumes
		// it.
		if (shouldAutoPlay && _mediaService != null) {
			_mediaService.playStream(getString(R.string.streamUrl), MediaService.StreamType.LIVE_STREAM, false);
			_shouldAutoPlay = false;
		}
	}

	/**
	 * Shows a KIRO alert now if the fragment is resumed, otherwise on resume.
	 * @param kiroAlert The KIRO alert.
	 */
	public void showKiroAlert(KiroAlert kiroAlert) {
		_kiroAlert = kiroAlert;
		if (isResumed()) {
			showKiroAlertNow();
		}
	}

	private void showKiroAlertNow() {
		// The layout listener measures the alert layout before animating it in.
		if (_kiroAlert != null) {
			// With no schedule loaded, null is passed as the time zone.
			TimeZone timeZone = null;
			if (_liveSchedule != null) {
				timeZone = _liveSchedule.getTimeZone();
			}
			// This is the number of milliseconds left until expiry. For example, an alert expiring
			// 60000 ms from now posts _alertClear with a 60000 ms delay. With 1000 ms or less
			// left, as for an alert that expired while paused, it is hidden.
			long millisUntilExpiration = _kiroAlert.getExpirationMillis(timeZone) - System.currentTimeMillis();
			if (millisUntilExpiration > 1000) {
				// The one-shot listener reads the natural height that WRAP_CONTENT produces on the
				// next layout pass. It then collapses the container to 0 and animates it open to
				// that height.
				_alertContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
					public void onGlobalLayout() {
						Log.d(TAG, "IN LAYOUT");
						_shownHeight = _alertContainer.getHeight();
						// removeOnGlobalLayoutListener exists from API 16. Older versions only
						// have removeGlobalOnLayoutListener.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							_alertContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
						else {
							_alertContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
						_alertContainer.getLayoutParams().height = 0;
						_alertContainer.requestLayout();
						// We can update now that the height has been measured.
						updateAlertAnimations();
						_alertContainer.startAnimation(_showAnimation);
					}
				});
				_alertContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				_alertContainer.requestLayout();
				_alertMessage.setText(_kiroAlert.getMessage());
				_handler.postDelayed(_alertClear, millisUntilExpiration);
			} else {
				hideKiroAlertNow();
			}
		}
	}

	private void hideKiroAlertNow() {
		_handler.removeCallbacks(_alertClear);
		_kiroAlert = null;
		// _hideAnimation is null until an alert has been measured once, so the container collapses
		// at once without animating.
		if (_hideAnimation != null) {
			_alertContainer.startAnimation(_hideAnimation);
		}
		else {
			_alertContainer.getLayoutParams().height = 0;
			_alertContainer.requestLayout();
		}
	}

	private void updateAlertAnimations() {
		// Both animations are rebuilt on each show because the measured height changes with the
		// message length.
		_showAnimation = new HeightAnimation(_alertContainer, 0, _shownHeight);
		_showAnimation.setDuration(1000);
		_hideAnimation = new HeightAnimation(_alertContainer, _shownHeight, 0);
		_hideAnimation.setDuration(1000);
		_hideAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {}
		});
	}

	private void onCurrentShowChanged(RadioShow currentShow) {
		_currentShow = currentShow;
		_showLabel.setText(currentShow.getName());
		_appInfoProvider.loadImage(currentShow.getImageLink(), _showImage, AppInfoProvider.LoadImageProperty.IMAGE_DRAWABLE, AppInfoProvider.LOAD_IMAGE_SCREENSIZE, AppInfoProvider.LOAD_IMAGE_SCREENSIZE);
	}

	private void doTogglePlayButton() {
		if (_mediaService != null) {
			Log.d(TAG, "CURRENT POSITION: " + _mediaService.getCurrentPosition());
			// The button's selected state acts as the playing flag. showPlaying and showStopped
			// keep it set.
			if (_playButton.isSelected()) {
				_mediaService.stop();
			} else {
				_mediaService.playStream(getString(R.string.streamUrl), MediaService.StreamType.LIVE_STREAM, false);
			}
		}
	}

	private void doRewind() {
		int currentPosition = _mediaService.getCurrentPosition();
		// This steps back 30000 ms, with a floor of 0. For example, position 95000 seeks to 65000,
		// and position 12000 seeks to 0.
		int seek = currentPosition - (30 * 1000);
		if (seek < 0) {
			seek = 0;
		}
		Log.d(TAG, "Rewind from " + currentPosition + " to " + seek);
		_mediaService.seekTo(seek);
		// Restarting the checker disables rewind until playback is again past 30000 ms.
		_handler.removeCallbacks(_rewindChecker);
		_handler.post(_rewindChecker);
	}

	private void doBookmark() {
		_appInfoProvider.userLogIn(this);
	}

	private void stopStreamForInStudioVideo() {
		if (_mediaService != null) {
			_mediaService.stop();
		}
		_appInfoProvider.nowStopped();
	}

	private void doInStudioVideo() {
		// Below API 15 the video opens in the in-app browser. From API 15 on, it needs the Chrome
		// package.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			stopStreamForInStudioVideo();
			Intent browserIntent = new Intent(getActivity(), BrowserLarge.class);
			browserIntent.putExtra("link", getString(R.string.inStudioVideoUrl));
			browserIntent.putExtra("anim", R.anim.slide_out_right);
			startActivity(browserIntent);
			getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.do_nothing);
		}
		else {
			Intent chromeIntent = null;
			try {
				// getLaunchIntentForPackage returns null when the package is not installed, and
				// that null leads to the dialog below.
				chromeIntent = getActivity().getPackageManager().getLaunchIntentForPackage("com.android.chrome");
			} catch (Exception e) {
				Log.w(TAG, "Ustream package not found.");
			}
			if (chromeIntent != null) {
				// The stream stops only once a target is being launched, so declining the dialog
				// leaves playback running.
				stopStreamForInStudioVideo();
				chromeIntent.setData(Uri.parse(getString(R.string.inStudioVideoUrl)));
				startActivity(chromeIntent);
			}
			else {
				AlertDialogFragment alert =
						AlertDialogFragment.newInstance(R.string.inStudioVideoRequiresChromeTitle, R.string.inStudioVideoRequiresChromeMessage, true);
				alert.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
					@Override
					public void onAlertDialogPositiveButton(AlertDialogFragment dialogFragment) {
						dialogFragment.dismiss();
						stopStreamForInStudioVideo();
						Intent browserIntent = new Intent(Intent.ACTION_VIEW);
						// The positive button opens inStudioVideoRequiresChromeUrl, not the video
						// URL.
						browserIntent.setData(Uri.parse(getString(R.string.inStudioVideoRequiresChromeUrl)));
						startActivity(browserIntent);
					}
					@Override
					public void onAlertDialogNegativeButton(AlertDialogFragment dialogFragment) {
						dialogFragment.dismiss();
					}
				});
				alert.show(getFragmentManager(), "alert");
			}
		}
	}

	private void showPlaying(boolean isBuffering) {
		_playButton.setSelected(true);
		if (isBuffering) {
			_bookmarkButton.setEnabled(false);
			_rewindButton.setEnabled(false);
			_liveProgress.setVisibility(View.VISIBLE);
			_showLabel.setText(R.string.buffering);
		}
		else {
			_liveProgress.setVisibility(View.INVISIBLE);
			_bookmarkButton.setEnabled(true);
			// Restarting the checker begins polling again from now.
			_handler.removeCallbacks(_rewindChecker);
			_handler.post(_rewindChecker);
			if (_currentShow == null) {
				_showLabel.setText("");
			}
			else {
				_showLabel.setText(_currentShow.getName());
			}
		}
		// The activity is told that something is playing, with null metadata and type OTHER, even
		// while buffering.
		_appInfoProvider.nowPlaying(null, AppInfoProvider.NowPlayingType.OTHER);
	}

	private void showStopped() {
		_playButton.setSelected(false);
		_bookmarkButton.setEnabled(false);
		_rewindButton.setEnabled(false);
		_liveProgress.setVisibility(View.INVISIBLE);
		if (_currentShow == null) {
			_showLabel.setText("");
		}
		else {
			_showLabel.setText(_currentShow.getName());
		}
	}

	/**
	 * Attach to the MediaService.
	 */
	private void bindToMediaService() {
		Context context = getActivity();
		Intent serviceIntent = new Intent(context, MediaService.class);
		// Starting the service before binding keeps it alive after the unbind in onStop, so
		// playback can outlast this fragment.
		context.startService(serviceIntent);
		context.bindService(serviceIntent, _mediaServiceConnection, Context.BIND_AUTO_CREATE);
	}
}
