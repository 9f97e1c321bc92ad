/*
 * Shows one on-demand file with its image, title and collapsible description, and drives its
 * playback through a bound media service. The file travels in the arguments bundle built by
 * newInstance and is rebuilt in onCreate; onCreateView wires the views, onStart starts and binds
 * the service, and onStop releases it. Service callbacks for buffering, playing, paused and
 * stopped switch the play button and spinner, and start or stop a one-second runnable that moves
 * the seek bar and the time text. Playlist, recommend and share actions go through the host
 * activity, which must implement AppInfoProvider, for login, API calls and the Facebook session.
 */
package com.talvetix.KIROAM;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.Html;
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

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.talvetix.media.MediaService;
import com.talvetix.media.MediaServiceListener;
import com.talvetix.view.HeightAnimation;
import com.talvetix.view.TwitterShareActivity;

import java.util.concurrent.TimeUnit;

/**
 * Implements the click, seek-bar and media-service listener interfaces itself, so this one
 * instance is registered on each button, on the seek bar and with the service.
 */
public class OnDemandFileFragment
	extends Fragment
	implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, MediaServiceListener
{
//*********************************************************** Constant Values
	private final static String		TAG = OnDemandFileFragment.class.getSimpleName();

//********************************************************** Member Variables
	private AppInfoProvider			_appInfoProvider;
	/**
	 * File shown here; rebuilt from the arguments in onCreate, and every view-building step in
	 * onCreateView reads from it.
	 */
	private KiroFile				_file;
	private ImageButton				_playlistButton;
	private ImageButton				_recommendButton;
	private ImageButton				_shareButton;
	private ImageView 				_descriptionArrow;
	private View 					_descriptionContainer;
	private TextView 				_fileTitle;
	private TextView 				_fileDescription;
	/**
	 * Full height of the info container, measured after its first layout; the container is then
	 * animated between this and the hidden height.
	 */
	private int 					_shownHeight;
	/**
	 * Shown height minus the description text's height, so collapsing to it hides only the
	 * description. Example: a 300 px container holding a 180 px description gives 300 shown and
	 * 120 hidden.
	 */
	private int 					_hiddenHeight;
	/**
	 * Picks which animation toggleDescription runs next; starts false because the first layout
	 * collapses the container.
	 */
	private boolean 				_isDescriptionShown = false;
	/**
	 * Handler created with the fragment; used to post, delay and cancel the time display updater.
	 */
	private Handler 				_handler = new Handler();
	private Animation 				_showAnimation;
	private Animation 				_hideAnimation;
	private ImageButton				_playButton;
	private SeekBar					_seekControl;
	private TextView				_timeDisplay;
	private ProgressBar				_fileProgress;
	private MediaService			_mediaService;
	/**
	 * Last duration read from the service; the seek bar max is reset only when it changes, so seek
	 * bar values and service positions share one unit, which the time display treats as
	 * milliseconds.
	 */
	private int						_duration = 0;
	/**
	 * Cleared only when the user pauses; while true, each service connection that finds no
	 * playback or another stream starts this file.
	 */
	private boolean					_shouldAutoPlay = true;

//*********************************************** Singleton Creation Methods
	public static OnDemandFileFragment newInstance(KiroFile file)
	{
		OnDemandFileFragment onDemandFileFragment = new OnDemandFileFragment();
		// onCreate reads the file back from these arguments, which the fragment manager keeps
		// across recreation.
		onDemandFileFragment.setArguments(file.toBundle());
		
		return onDemandFileFragment;
	}

//**************************************************** Constructors/Finalize
	public OnDemandFileFragment() { }

//********************************************* Inherited/Override Methods
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		try
		{
			// Fails fast when the host activity lacks AppInfoProvider, rethrowing with a message
			// that names the activity.
			_appInfoProvider = (AppInfoProvider)activity;
		}
		catch(ClassCastException ex)
		{
			throw new ClassCastException(activity.toString() +
											" must implement AppInfoProvider.");
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		_file = KiroFile.fromBundle(getArguments());
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
							Bundle savedInstanceState)
	{
		// Inflated without attaching; the fragment manager adds the returned view to the
		// container.
		final View view = inflater.inflate(R.layout.ondemand_file, container, false);
		
		// The root view is registered too, so touches on its empty areas are consumed here;
		// onClick ignores any id it has no case for.
		view.setOnClickListener(this);
		
		View backButton = view.findViewById(R.id.backButton);
		// Back button and show name are optional in the layout and wired only when present; the
		// views below are assumed to exist.
		if(null != backButton)
		{
			backButton.setOnClickListener(this);
		}
		
		View showName = view.findViewById(R.id.showName);
		if(null != showName)
		{
			((TextView)showName).setText(_file.getShowName());
		}
		
		_playlistButton = (ImageButton)view.findViewById(R.id.playlistButton);
		_playlistButton.setOnClickListener(this);
		// Initial playlist state comes from the file; after that the button's selected state alone
		// tracks it.
		if(_file.isSaved())
		{
			_playlistButton.setSelected(true);
		}
		_recommendButton = (ImageButton)view.findViewById(R.id.recommendButton);
		_recommendButton.setOnClickListener(this);
		_shareButton = (ImageButton)view.findViewById(R.id.shareButton);
		_shareButton.setOnClickListener(this);
		
		_appInfoProvider.loadImage(_file.getImageLink(),
									view.findViewById(R.id.fileImage),
									AppInfoProvider.LoadImageProperty.IMAGE_DRAWABLE,
									AppInfoProvider.LOAD_IMAGE_SCREENSIZE,
									AppInfoProvider.LOAD_IMAGE_SCREENSIZE);
		
    	_descriptionArrow = (ImageView)view.findViewById(R.id.descriptionArrow);
    	_descriptionArrow.setOnClickListener(this);
    	_fileTitle = (TextView)view.findViewById(R.id.fileTitle);
    	_fileTitle.setOnClickListener(this);
    	_fileTitle.setText(_file.getTitle());
    	_fileDescription = (TextView)view.findViewById(R.id.descriptionText);
    	_fileDescription.setOnClickListener(this);
    	_fileDescription.setText(_file.getDescription());
    	_descriptionContainer = view.findViewById(R.id.fileInfoLayout);
    	// Heights can only be read once the container is laid out, so they are taken on the first
    	// global layout pass.
    	_descriptionContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
    	{
    		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
    		public void onGlobalLayout()
    		{
    			_shownHeight = _descriptionContainer.getHeight();
    			int descHeight = _fileDescription.getHeight();
    			_hiddenHeight = _shownHeight - descHeight;
    			// The listener is removed at once so the measure and collapse run a single time;
    			// below Jelly Bean only the older method name exists.
    			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        			_descriptionContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    			else
    				_descriptionContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    			// Collapses the container to the hidden height; the description text keeps its own
    			// full height inside it.
    			_descriptionContainer.getLayoutParams().height = _hiddenHeight;
    			_descriptionContainer.requestLayout();
    			// The animations need both heights, so _showAnimation and _hideAnimation stay null
    			// until this runs.
    			initializeDescriptionAnimations();
    		}
    	});
    	
    	_playButton = (ImageButton)view.findViewById(R.id.playButton);
    	_playButton.setOnClickListener(this);
    	_seekControl = (SeekBar)view.findViewById(R.id.seekControl);
    	_seekControl.setOnSeekBarChangeListener(this);
    	_timeDisplay = (TextView)view.findViewById(R.id.timeDisplay);
    	_fileProgress = (ProgressBar)view.findViewById(R.id.fileProgress);
		
		return view;
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onStart()
	 */
	@Override
	public void onStart()
	{
		super.onStart();
    	
    	// Binds on every start; the connection callback decides whether to start playback or only
    	// reflect it.
    	bindToMediaService();
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onStop()
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Stops the updater so it does not keep polling the service while the fragment is stopped.
		_handler.removeCallbacks(_timeDisplayUpdater);
		
		if(null != _mediaService)
		{
			_mediaService.unregisterListener(this);
		}
		// The binding made in onStart is released even if no connection has come yet.
		getActivity().unbindService(_mediaServiceConnection);
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View clicked)
	{
		// Several views share one listener, so the clicked view's id picks the action; the title,
		// description and arrow all toggle the description.
		switch(clicked.getId())
		{
			case R.id.backButton:
				getFragmentManager().popBackStack();
				break;
			case R.id.playButton:
				doTogglePlayButton();
				break;
			case R.id.playlistButton:
				doTogglePlaylist();
				break;
			case R.id.recommendButton:
				doRecommend();
				break;
			case R.id.shareButton:
				doShare();
				break;
			case R.id.descriptionArrow:
			case R.id.fileTitle:
			case R.id.descriptionText:
				toggleDescription();
				break;
			default:
				break;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(android.widget.SeekBar, int, boolean)
	 */
	@Override
	public void onProgressChanged(SeekBar seekbar, int progressValue, boolean fromUser)
	{
		// Only user drags seek; setProgress calls from the updater also fire this callback with
		// fromUser false and are ignored.
		if(fromUser)
		{
			int position;
			if(null != _mediaService)
			{
				int buffered = _seekControl.getSecondaryProgress();
				
				// Example: with 60000 buffered, a drag to 90000 seeks to 59000 and a drag to 30000
				// seeks to 30000; with 500 buffered, a drag past it seeks to 0.
				if(progressValue > buffered)
				{
					// Don't seek beyond what is buffered, nor before the start
					position = Math.max(0, buffered - 1000);
				}
				else
				{
					position = progressValue;
				}
				
				_mediaService.seekTo(position);
			}
			else
			{
				// Without a service there is nothing to seek, so the bar snaps back to the start.
				position = 0;
			}
			
			// The bar moves to the position actually sought, and the updater restarts at once
			// instead of waiting for its next tick.
			_seekControl.setProgress(position);
			_handler.removeCallbacks(_timeDisplayUpdater);
			_handler.post(_timeDisplayUpdater);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(android.widget.SeekBar)
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekbar) { }

	/*
	 * (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(android.widget.SeekBar)
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekbar) { }

	/*
	 * (non-Javadoc)
	 * @see com.talvetix.media.MediaServiceListener#onBuffering()
	 */
	@Override
	public void onBuffering()
	{
		// Buffering counts as playing for the play button, but shows the spinner in place of the
		// time.
		showPlaying(true);
	}

	/*
	 * (non-Javadoc)
	 * @see com.talvetix.media.MediaServiceListener#onBufferingUpdate(int)
	 */
	@Override
	public void onBufferingUpdate(int percent)
	{
		int max = _seekControl.getMax();
		
		// Scales the buffered percent to the bar range, multiplying first so integer division
		// keeps precision: max 200000 at 25 percent gives 50000. Before the first onPlaying the
		// bar keeps its default range of 100, so the percent maps one to one.
		_seekControl.setSecondaryProgress(max * percent / 100);
	}

	/*
	 * (non-Javadoc)
	 * @see com.talvetix.media.MediaServiceListener#onPlaying(java.lang.String)
	 */
	@Override
	public void onPlaying(String info)
	{
		// The duration is taken when playback starts, so the seek bar range is set here rather
		// than on connection.
		int duration = _mediaService.getDuration();
		if(duration != _duration)
		{
			_duration = duration;
			_seekControl.setMax(_duration);
		}
		
		showPlaying(false);
	}

	/*
	 * (non-Javadoc)
	 * @see com.talvetix.media.MediaServiceListener#onPaused()
	 */
	@Override
	public void onPaused()
	{
		// Paused and stopped share one display: play button cleared, updater stopped, host told
		// playback ended.
		showStopped();
	}

	/*
	 * (non-Javadoc)
	 * @see com.talvetix.media.MediaServiceListener#onStopped()
	 */
	@Override
	public void onStopped()
	{
		showStopped();
	}

//*********************************************************** Local Methods
	///////////////////////////////////////////////////////////////////// Media Service Connection
	private ServiceConnection _mediaServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The local binder hands over the service instance itself, so the calls below go
			// straight to it in this process.
			_mediaService = ((MediaService.LocalBinder)service).getService();
			_mediaService.registerListener(OnDemandFileFragment.this);
			// A bind while the service plays this same link only reflects playback. Otherwise
			// autoplay starts this file on every bind until the user pauses.
			if(_mediaService.isPlaying() &&
					_mediaService.getStreamUrl().equals(_file.getMediaLink()))
			{
				showPlaying(false);
			}
			else if(_shouldAutoPlay)
			{
				_mediaService.playStream(_file.getMediaLink(),
											MediaService.StreamType.PODCAST,
											false);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Cleared when the connection drops; the null checks in the seek, toggle and updater
			// paths rely on this.
			_mediaService = null;
		}
		
	};
	
	//////////////////////////////////////////////////////////////////////// Time Display Updater
	private Runnable _timeDisplayUpdater = new Runnable()
	{
		@SuppressLint("DefaultLocale")
		@Override
		public void run()
		{
			// Removes any pending copy first, so posts from several places never run two update
			// loops at once.
			_handler.removeCallbacks(this);
			// The loop ends once the service is gone; showPlaying and seeking post it again.
			if(null != _mediaService)
			{
				int current = _mediaService.getCurrentPosition();
				
				_seekControl.setProgress(current);
				
				// Example: 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, shown as 02:05;
				// minutes are never folded into hours.
				long minute = TimeUnit.MILLISECONDS.toMinutes(current);
				long second = TimeUnit.MILLISECONDS.toSeconds(current) -
								TimeUnit.MINUTES.toSeconds(minute);
				
				_timeDisplay.setText(String.format("%02d:%02d", minute, second));
				
				// Reschedules itself every second until removed or the service is null.
				_handler.postDelayed(this, 1000);
			}
		}
	};

	///////////////////////////////////////////////////// Initialize Description Animations
	private void initializeDescriptionAnimations()
	{
		// The show animation grows the container from hidden to shown height over one second and
		// puts the overlay background on as it starts; the arrow image changes only when it ends.
		_showAnimation = new HeightAnimation(_descriptionContainer, _hiddenHeight, _shownHeight);
		_showAnimation.setDuration(1000);
		_showAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			
			@Override
			public void onAnimationStart(Animation animation)
			{
				_descriptionContainer.setBackgroundResource(R.drawable.overlay_background);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) { }
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				_descriptionArrow.setImageResource(R.drawable.img_down_arrow);
			}
		});
		
		// The hide animation runs the same sizes in reverse and clears the background and switches
		// the arrow back only at the end, so the overlay stays on while it shrinks.
		_hideAnimation = new HeightAnimation(_descriptionContainer, _shownHeight, _hiddenHeight);
		_hideAnimation.setDuration(1000);
		_hideAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation) { }
			
			@Override
			public void onAnimationRepeat(Animation animation) { }
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				_descriptionContainer.setBackgroundResource(0);
				_descriptionArrow.setImageResource(R.drawable.img_up_arrow);
			}
		});
	}

	////////////////////////////////////////////////////////////////// Toggle Description
	private void toggleDescription()
	{
		// The flag flips as soon as an animation starts, so a tap during one animation starts the
		// other.
		if (_isDescriptionShown)
		{
			_fileDescription.startAnimation(_hideAnimation);
			_isDescriptionShown = false;
		}
		else
		{
			_fileDescription.startAnimation(_showAnimation);
			_isDescriptionShown = true;
		}
	}

	/////////////////////////////////////////////////////// Bind To Media Service
	private void bindToMediaService()
	{
    	Context context = getActivity();
    	Intent intent = new Intent(context, MediaService.class);
    	// Started as well as bound, so by Android's service rules playback can outlive the unbind
    	// in onStop; BIND_AUTO_CREATE creates the service if it is not yet running.
    	context.startService(intent);
    	context.bindService(intent, _mediaServiceConnection, Context.BIND_AUTO_CREATE);
	}

	///////////////////////////////////////////////////////////// Show Playing
	private void showPlaying(boolean buffering)
	{
		// A selected play button marks playing or buffering; while buffering the spinner replaces
		// the time text, and only real playback restarts the updater.
		_playButton.setSelected(true);
		if(buffering)
		{
			_fileProgress.setVisibility(ProgressBar.VISIBLE);
			_timeDisplay.setVisibility(TextView.INVISIBLE);
		}
		else
		{
			_fileProgress.setVisibility(ProgressBar.INVISIBLE);
			_timeDisplay.setVisibility(TextView.VISIBLE);
			_handler.removeCallbacks(_timeDisplayUpdater);
			_handler.post(_timeDisplayUpdater);
		}
		
		// The host is told on both buffering and playing, so it may hear about this file more than
		// once per playback.
		_appInfoProvider.nowPlaying(_file, AppInfoProvider.NowPlayingType.FILE);
	}

	///////////////////////////////////////////////////////////// Show Stopped
	private void showStopped()
	{
		// Stops the updater but keeps the last time text on screen.
		_playButton.setSelected(false);
		_fileProgress.setVisibility(ProgressBar.INVISIBLE);
		_timeDisplay.setVisibility(TextView.VISIBLE);
		_handler.removeCallbacks(_timeDisplayUpdater);
		
		_appInfoProvider.nowStopped();
	}

	////////////////////////////////////////////////////// Do Toggle Playlist
	private void doTogglePlaylist()
	{
		// Login comes first; the toggle runs only once a user id is available, and a cancelled
		// login leaves the button unchanged.
		_appInfoProvider.userLogIn(new AppInfoProvider.UserLogInCallbacks()
		{
			@Override
			public void onUserLoggedIn(String userId)
			{
				// The button flips before the API call, and its selected state decides whether the
				// next tap adds or removes.
				if(_playlistButton.isSelected())
				{
					_playlistButton.setSelected(false);
					_appInfoProvider.getKiroApi().removeFileFromPlaylistForUser(userId, _file.getId());
				}
				else
				{
					_playlistButton.setSelected(true);
					_appInfoProvider.getKiroApi().addFileToPlaylistForUser(userId, _file.getId());
				}
			}
			
			@Override
			public void onUserLogInCancelled() { }
		});
	}

	////////////////////////////////////////////////////////////////// Do Recommend
	private void doRecommend()
	{
		// Recommending is one way: once the button is selected, further taps do nothing, and no
		// code here clears it.
		if(!_recommendButton.isSelected())
		{
			_recommendButton.setSelected(true);
			_appInfoProvider.getKiroApi().recommendFile(_file.getId());
		}
	}
	
	/////////////////////////////////////////////////////////////////////// Do Share
	private void doShare()
	{
		ListDialogFragment listFragment = ListDialogFragment.newInstance(R.string.shareTitle,
																			R.array.shareOptions);
		
		listFragment.setListDialogFragmentListener(new ListDialogFragment.ListDialogFragmentListener()
		{
			@Override
			public void onListDialogResult(ListDialogFragment dialogFragment, int result)
			{
				dialogFragment.dismiss();
				
				Log.d(TAG, "Share: " + result);
				
				// The result is the chosen row of the shareOptions array, in the order marked on
				// the cases; any other value does nothing.
				switch (result)
				{
					case 0: // Facebook
						doFacebookShareAuthorize();
						break;
					case 1: // Twitter
						doTwitterShare();
						break;
					case 2: // Email
						doEmailShare();
						break;
					default:
						break;
				}
			}
		});
		listFragment.show(getFragmentManager(), "shareList");
	}
	
	//////////////////////////////////////////////////// Do Facebook Share Authorize
	private void doFacebookShareAuthorize()
	{
		final Facebook facebookApi = _appInfoProvider.getFacebookApi();
		// Authorizes only without a valid session, asking for no extra permissions, and posts from
		// onComplete; a cancel ends the share silently.
		if(!facebookApi.isSessionValid())
		{
			facebookApi.authorize(getActivity(),
										new String[]{},
										AppInfoProvider.FACEBOOK_ACTIVITY_CODE,
										new Facebook.DialogListener()
											{
												@Override
												public void onFacebookError(FacebookError e)
												{
													Log.e(TAG, "FacebookError while authorizing: " +
															e.getMessage(), e);
													showFacebookError();
												}
												
												@Override
												public void onError(DialogError e)
												{
													Log.e(TAG, "DialogError while authorizing: " +
															e.getMessage(), e);
													showFacebookError();
												}
												
												@Override
												public void onComplete(Bundle values)
												{
													doFacebookShare(facebookApi);
												}
												
												@Override
												public void onCancel() { }
												
											});
		}
		else
		{
			doFacebookShare(facebookApi);
		}
	}
	
	//////////////////////////////////////////////////////////// Do Facebook Share
	private void doFacebookShare(Facebook facebookApi)
	{
		// Five feed fields; the link is built from the file id through a string format resource,
		// and the picture is the file's image link.
		Bundle params = new Bundle(5);
		
		params.putString("name", _file.getTitle() + " - " + _file.getShowName());
		params.putString("caption", _file.getTitle());
		params.putString("link", getString(R.string.audioLinkFormat, _file.getId()));
		params.putString("picture", _file.getImageLink());
		params.putString("description", getString(R.string.shareDescription));
		
		facebookApi.dialog(getActivity(), "feed", params, new Facebook.DialogListener()
		{
			@Override
			public void onFacebookError(FacebookError e)
			{
				Log.e(TAG, "FacebookError while posting: " +
						e.getMessage(), e);
				showFacebookError();
			}
			
			@Override
			public void onError(DialogError e)
			{
				Log.e(TAG, "DialogError while posting: " +
						e.getMessage(), e);
				showFacebookError();
			}
			
			@Override
			public void onComplete(Bundle values) { }
			
			@Override
			public void onCancel() { }
			
		});
	}
	
	//////////////////////////////////////////////////////////// Do Twitter Share
	private void doTwitterShare()
	{
		// Twitter key, secret and callback come from string resources and go to the share activity
		// as extras, with a message formatted from the title and the file's link.
		Intent tweetIntent = new Intent(getActivity(), TwitterShareActivity.class);
		tweetIntent.putExtra("_consumerKey", getString(R.string.twitterKey));
		tweetIntent.putExtra("_consumerSecret", getString(R.string.twitterSecret));
		tweetIntent.putExtra("callbackUrl", getString(R.string.twitterCallback));
		tweetIntent.putExtra("message", getString(R.string.shareTweetFormat,
												_file.getTitle(),
												getString(R.string.audioLinkFormat,
														_file.getId())));
		startActivity(tweetIntent);
	}
	
	/////////////////////////////////////////////////////////////// Do Email Share
	private void doEmailShare()
	{
		// The body is the email format resource filled with the file's link and title, then
		// rendered from HTML before being attached.
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		
		emailIntent.setData(Uri.parse("mailto:"));
		emailIntent.setType("text/html");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.emailShareSubject));
		emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(
				getString(R.string.emailShareFormat,
						getString(R.string.audioLinkFormat, _file.getId()),
						_file.getTitle())));
		startActivity(emailIntent);
	}
	
	//////////////////////////////////////////// Do Toggle Play Button
	private void doTogglePlayButton()
	{
		// Selected means playing or buffering. Pausing also clears autoplay, so a later rebind
		// does not restart this file. Until the service is connected there is nothing to play.
		if(null == _mediaService)
		{
			return;
		}
		if(_playButton.isSelected())
		{
			_mediaService.pause();
			_shouldAutoPlay = false;
		}
		else
		{
			_mediaService.resume();
		}
	}
	
	//////////////////////////////////////////////////////////// Show Facebook Error
	private void showFacebookError()
	{
		// TODO Show something here
	}
}
