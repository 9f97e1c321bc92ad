/*
 * Main screen of the app: it hosts the navigation bar and swaps tab and detail fragments in one
 * content holder, with the back stack names doubling as action bar titles. It also serves the
 * fragments through the AppInfoProvider callbacks: image loading through a memory cache, a disk
 * cache and the network; the live schedule; alerts; now-playing state; and user log-in saved in
 * shared preferences. Two loaders feed the schedule and the alerts, and a Handler drives the timed
 * work: the splash timeout, alert reloads and alert expiry. The lifecycle methods open and close
 * the analytics session and the disk image cache, so both are present only between onResume and
 * onStop.
 */
package com.talvetix.KIROAM;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentManager.BackStackEntry;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.facebook.android.Facebook;
import com.talvetix.KIROAM.AlertDialogFragment.AlertDialogFragmentListener;
import com.talvetix.KIROAM.LogInChoicesDialog.LogInChoice;
import com.talvetix.KIROAM.NavigationFragment.NavigationItem;
import com.talvetix.cache.DiskLruImageCache;
import com.talvetix.loader.LiveScheduleLoader;
import com.talvetix.loader.LoadDrawableTask;
import com.talvetix.loader.LoadDrawableTask.LoadDrawableCallback;
import com.talvetix.media.MediaService;
import com.talvetix.view.BrowserLarge;
import com.localytics.android.LocalyticsSession;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class MainActivity extends FragmentActivity implements AppInfoProvider,
										NavigationFragment.NavigationSupportActivity, 
										LogInChoicesDialog.LogInChoicesDialogListener,
										LogInAccountDialog.LogInAccountDialogListener{
	/**
	 * Log tag for every message this activity writes.
	 */
	private static final String TAG = MainActivity.class.getSimpleName();
	
	/**
	 * Boolean intent extra; when true, onResume jumps to the Live Now tab and makes it start
	 * playing.
	 */
	public static final String EXTRA_PLAY_NOW = "playNow";
	
	/**
	 * Loader ids; the alert id is also used by _kiroAlertReload to restart that loader.
	 */
	private static final int LOADER_LIVESCHEDULE = 1;
	private static final int LOADER_ALERTS = 2;
	/**
	 * Request codes for the two BrowserLarge screens; onActivityResult copies them into
	 * _handleRequestOnResume, where 0 means nothing pending.
	 */
	private static final int REQUEST_NEW_ACCOUNT = 1;
	private static final int REQUEST_FORGOT_PASSWORD = 2;
	/**
	 * 10 * 1024 * 1024 = 10,485,760 bytes on disk; the expiry is 1000 * 60 * 60 * 24 = 86,400,000
	 * ms per day, times 5 = 432,000,000 ms.
	 */
	private static final int DISK_IMAGE_CACHE_SIZE = 10 * 1024 * 1024;
	private static final String DISK_IMAGE_CACHE_NAME = "images";
	private static final long DISK_IMAGE_CACHE_EXPIRES = 1000 * 60 * 60 * 24 * 5L;  //10mb and 5 days
	/**
	 * The memory cache gets one sixth of the app's memory class, worked out in onCreate.
	 */
	private static final int MEMORY_IMAGE_CACHE_FRACTION = 6;
	private static final String PREFS_LOGGED_IN_USER_ID = "loggedInUserId";
	private static final String PREFS_LOGGED_IN_USER_EMAIL = "loggedInUserEmail";
	/**
	 * Prefix for per-alert flags; the alert id is appended, so each alert gets its own key, which
	 * is set once that alert has been shown.
	 */
	private static final String PREFS_SHOWN_ALERTS = "listenerAlerts";
	private static final String PREFS_LAST_IMAGE_CACHE_PURGE = "lastImageCachePurge";
	/**
	 * Digits for toHexString, indexed by a nibble value 0 to 15.
	 */
	private static final char[] HEXCHARS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	
	private DisplayMetrics _displayMetrics;	
	private KiroApi _kiroApi;
	private NavigationFragment _navFragment;
	private SplashDialogFragment _splashFragment;
	private LiveSchedule _liveSchedule;
	private Facebook _facebook;
	private String _localyticsKey;
	private LocalyticsSession _localyticsSession;
	private KiroFile _nowPlayingFile;
	/**
	 * Key is "widthxheight|link", so the same link at two sizes takes two entries.
	 */
	private LruCache<String, Drawable> _imageMemoryCache;
	/**
	 * Null after onStop until initializeImageDiskCache runs again in onResume; every disk cache
	 * user checks for null.
	 */
	private DiskLruImageCache _imageDiskCache;
	/**
	 * Placeholder shown while an image loads and when a load returns nothing.
	 */
	private Drawable _loadingImageDrawable;
	private SharedPreferences _sharedPreferences;
	
	private String _loggedInUserId;
	private String _loggedInUserEmail;
	/**
	 * Callback from the latest userLogIn call that had to show the dialogs; told about success in
	 * setLoggedInUserInfo and about cancel in onFinishLogInChoicesDialog.
	 */
	private UserLogInCallbacks _userLogInListener;
	/**
	 * Request code whose result is waiting for onResume, or 0 when none; _requestResultCode holds
	 * its result.
	 */
	private int _handleRequestOnResume = 0;
	private int _requestResultCode = RESULT_CANCELED;
	/**
	 * Last alert accepted by onReceivedKiroAlert, kept so transitionToContent can show it once
	 * Live Now is selected.
	 */
	private KiroAlert _kiroAlert;
	private ArrayList<LiveScheduleLoadedListener> _liveScheduleLoadedListeners = new ArrayList<LiveScheduleLoadedListener>(1);
	/**
	 * Activity title saved before the first back-stack title replaces it, so clearTitleBar can
	 * restore it.
	 */
	private String _mainTitle = null;
	/**
	 * True while the alert icon is shown for an alert not yet displayed in Live Now.
	 */
	private boolean _haveActiveAlert = false;
	private boolean _showSplashscreen = true;
	/**
	 * Set once the current intent's play-now extra has been handled, and reset by onNewIntent for
	 * each new intent.
	 */
	private boolean _seenIntent = false;
	
	/**
	 * Created on the main thread, so every posted Runnable runs there and may touch views.
	 */
	private Handler _handler = new Handler();
	
	private NowPlayingType _nowPlayingType = NowPlayingType.NONE;
	/**
	 * True while the navigation bar shows the now-playing banner; checkForNowPlaying shows it only
	 * when this is false.
	 */
	private boolean _nowPlayingShown = false;
	/**
	 * Passed to the first LiveNowFragment created, then cleared, so only that one fragment starts
	 * playing on its own.
	 */
	private boolean _mainStreamAutoPlay = true;
	
	/**
	 * Called when the activity is first created. 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		_displayMetrics = new DisplayMetrics();
		// Screen size and density are read once; loadImage uses them to turn dp and screen-size
		// requests into pixels.
		getWindowManager().getDefaultDisplay().getMetrics(_displayMetrics);
		
		_kiroApi = new KiroApi(this);						
		_facebook = new Facebook(getString(R.string.facebookAppId));
		_localyticsKey = getString(R.string.localytics);
		_localyticsSession = new LocalyticsSession(getApplicationContext(), _localyticsKey);
		// The session is opened and uploaded here and again in each onResume, and closed in
		// onPause.
		_localyticsSession.open();
		_localyticsSession.upload();
		
		// A shared preferences name may not contain a path separator, so any separator in the app
		// name becomes an underscore.
		_sharedPreferences = getSharedPreferences(getString(R.string.app_name).replace(File.separatorChar, '_'), Context.MODE_PRIVATE);

		_navFragment = (NavigationFragment) getSupportFragmentManager().
												findFragmentById(R.id.navigationBar);
		
        final int memClass = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // With a memory class of 48, this gives 1024 * 1024 * 48 / 6 = 8,388,608 bytes.
        final int cacheSize = 1024 * 1024 * memClass / MEMORY_IMAGE_CACHE_FRACTION;
        Log.d(TAG, "Memory Class: " + memClass + " Cache Size: " + cacheSize);
        
		_loadingImageDrawable = getResources().getDrawable(R.drawable.empty_image);
		
		// Entries are measured in bytes, so the LRU limit above is a byte budget, not an entry
		// count.
		_imageMemoryCache  = new LruCache<String, Drawable>(cacheSize) {
			@Override
			@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
		    protected int sizeOf(String key, Drawable value) {
				int bitmapSize = 0;
				
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 
		        						&& value instanceof BitmapDrawable) {
		            // getByteCount exists only from API 12, hence the version check and the
		            // TargetApi note.
		            bitmapSize = ((BitmapDrawable)value).getBitmap().getByteCount();
		        } else {
		        	int height = value.getIntrinsicHeight();
		        	int width = value.getIntrinsicWidth();
			        // Estimate of 4 bytes per pixel, doubled; e.g. a 100 x 50 drawable counts as
			        // 100 * 50 * 4 * 2 = 40,000 bytes.
			        bitmapSize = height * width * 4 * 2;
		        }
	                
				return bitmapSize;
		    }
		};		

		// Opens the disk cache now; onResume calls this again and does nothing while the cache is
		// already open.
		initializeImageDiskCache();
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		// On each back stack change, the top entry's name becomes the title, and with an empty
		// stack or an unnamed entry the original title returns.
		fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {	
			@Override
			public void onBackStackChanged() {
				String title = null;
				FragmentManager fragmentManager = getSupportFragmentManager();
				int backAt= fragmentManager.getBackStackEntryCount() - 1;
				
				if (backAt >= 0) {
					FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(backAt);
					title = backStackEntry.getName();
				}
				
				if (title != null) {
					setTitleBar(title);
				} else {
					clearTitleBar();
				}	
				
				// A change of screen is a point where the now-playing banner may need to come
				// back, since nowPlaying and nowStopped only hide it.
				checkForNowPlaying();
			}
		});
		
		// Builds the first screen: Live Now, also selected in the navigation bar.
		setupMainScreen();		
		
		LoaderManager loaderManager = getSupportLoaderManager();
		loaderManager.initLoader(LOADER_LIVESCHEDULE, null, mLiveScheduleLoaderCallbacks);
		// Both loaders start here; the alert loader is then restarted on a timer by
		// _kiroAlertReload.
		loaderManager.initLoader(LOADER_ALERTS, null, mKiroAlertLoaderCallbacks);
	}
	
	private void initializeImageDiskCache() {
		if (_imageDiskCache == null) {			
			// JPEG at quality 70, at most DISK_IMAGE_CACHE_SIZE bytes, in a directory named
			// "images".
			_imageDiskCache = new DiskLruImageCache(this, DISK_IMAGE_CACHE_NAME, 
					DISK_IMAGE_CACHE_SIZE, 
					Bitmap.CompressFormat.JPEG, 70);
		}
	}
	
	private void purgeImageDiskCache() {
		if (_imageDiskCache != null) {
			long currentTime = System.currentTimeMillis();
			// With no stored time the default 0 is always more than five days ago, so the first
			// purge clears the cache.
			long lastPurge = _sharedPreferences.getLong(PREFS_LAST_IMAGE_CACHE_PURGE, 0);
		
			if (currentTime > lastPurge + DISK_IMAGE_CACHE_EXPIRES) {
				// The timestamp is saved before clearing, so the next clear waits a full five days
				// from now.
				_sharedPreferences.edit().putLong(PREFS_LAST_IMAGE_CACHE_PURGE, currentTime).apply();			
				_imageDiskCache.clearCache();
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = true;
		
		// Quit stops the media stream and closes the activity; the home button (API 11 and up)
		// pops one back stack entry.
		if (menuItem.getItemId() == R.id.menu_quit) {
			doQuit();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB 
				&& menuItem.getItemId() == android.R.id.home) {
			getSupportFragmentManager().popBackStack();
		} else {
			handled = super.onOptionsItemSelected(menuItem);
		}
		
		return handled;
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);
				
		// Log-in browser results are only stored here; onResume acts on them.
		switch (requestCode) {
		case REQUEST_NEW_ACCOUNT:
		case REQUEST_FORGOT_PASSWORD: 
			_handleRequestOnResume = requestCode;
			_requestResultCode = resultCode;
			break;
		// Facebook log-in results go back to the Facebook object so its authorization flow can
		// finish.
		case FACEBOOK_ACTIVITY_CODE: // Facebook authorization request
			_facebook.authorizeCallback(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so onResume reads the new play-now extra, and clearing
		// _seenIntent makes it look.
		setIntent(intent);
		_seenIntent = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	
		// The splash appears only in the first onResume of this activity instance.
		if (_showSplashscreen) {
			_showSplashscreen = false;
			
			if (_splashFragment == null) {
				_splashFragment = new SplashDialogFragment();
				_splashFragment.show(getSupportFragmentManager(), "splash");
				// After 4000 ms the splash is dismissed and cleared; until then onBackPressed
				// ignores the back key.
				_handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (_splashFragment.isVisible()) {
							// The timer may run after the activity has saved its state.
							_splashFragment.dismissAllowingStateLoss();
						}
						_splashFragment = null;
					}
				}, 4000);
			}
		}
		
		initializeImageDiskCache();
		
		if (_localyticsSession != null) {
			_localyticsSession.open();
			_localyticsSession.upload();
		}
		
		// A pending log-in result is handled only on a resume where no new intent has to be
		// handled first.
		if (!_seenIntent) {
			if (getIntent().getBooleanExtra(EXTRA_PLAY_NOW, false)) {
				// Play-now clears all detail screens and goes to Live Now; an existing fragment is
				// told to autoplay, otherwise the flag makes the new one do so.
				clearBackStack();
				LiveNowFragment liveNowFragment = 
						(LiveNowFragment)getSupportFragmentManager().findFragmentByTag("liveNow");
				
				if (liveNowFragment != null) {
					liveNowFragment.setAutoPlay(true);
				} else {
					_mainStreamAutoPlay = true;
				}
				transitionToContent(NavigationItem.LIVENOW);
				
				//retain wake lock for ten seconds and then release
				_handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						AlarmReceiver.AlarmWakeLock.releaseCpuLock();						
					}
				}, 10000);
			}
			
			_seenIntent = true;
		} else if (_handleRequestOnResume != 0) {
			switch (_handleRequestOnResume) {
			case REQUEST_NEW_ACCOUNT:
				// A RESULT_MATCHED from the new-account browser opens the account log-in dialog.
				// RESULT_OK reopens the choices dialog, and any other result shows nothing.
				if (_requestResultCode == BrowserLarge.RESULT_MATCHED) {
					showLogInAccountDialog();
				} else if (_requestResultCode == RESULT_OK) {
					showLogInChoicesDialog();
				}
				break;
			case REQUEST_FORGOT_PASSWORD:
				// Any result from the forgot-password browser, even cancel, returns to the account
				// log-in dialog.
				showLogInAccountDialog();
				break;
			}
			
			// Reset so the same result is not handled again on a later resume.
			_handleRequestOnResume = 0;
		}
		
		// Reloads alerts one second after each resume; onPause removes it, and each finished load
		// schedules the next one five minutes later.
		_handler.postDelayed(_kiroAlertReload, 1000);
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
		
		// Stops alert reloads while the activity is not in the foreground.
		_handler.removeCallbacks(_kiroAlertReload);
		
		// A pending alert's icon is removed, but the alert is not marked as shown, so a later
		// reload can offer it again.
		if (_haveActiveAlert) {
			_haveActiveAlert = false;
			
			_handler.removeCallbacks(_kiroAlertClear);
			_navFragment.showAlertIcon(false);
		}
		
		if (_localyticsSession != null) {
			_localyticsSession.close();
			_localyticsSession.upload();
		}	
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
		
		// Closes the disk cache on every stop and, at most once per five days, clears it; onResume
		// reopens it.
		if (_imageDiskCache != null) {
			_imageDiskCache.close();
			purgeImageDiskCache();
			_imageDiskCache = null;
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while the splash is up, i.e. until its 4000 ms timer clears
		// _splashFragment.
		if (_splashFragment == null) {
			super.onBackPressed();		
		}		
	}

	@Override
	public void onNavigationItemSelected(NavigationItem selected) {
		// Each tab selection is logged as an analytics event before the screen changes.
		switch (selected) {
		case ONDEMAND: 
			tagEvent("OnDemand"); 
			break;
		case PLAYLIST: 
			tagEvent("Playlist"); 
			break;
		case LIVENOW: 
			tagEvent("Live Now"); 
			break;
		case TALKBACK: 
			tagEvent("Talk Back"); 
			break;
		case MORE:
			tagEvent("More");
			break;
		}
		
		transitionToContent(selected);
	}
	
	@Override
	public void onNowPlayingClicked() {
		// A file reopens its detail screen; a playlist or bookmark opens the Playlist tab; with
		// nothing playing, nothing happens.
		switch (_nowPlayingType) {
		case FILE:
			showFile(_nowPlayingFile);
			break;
		case PLAYLIST:
		case BOOKMARK:
			transitionToContent(NavigationItem.PLAYLIST);
			break;
		}
	}

	@Override
	public void onFinishLogInChoicesDialog(LogInChoice choice) {
		// Cancel reports to the waiting caller, if any; the other two choices lead on to log-in or
		// sign-up.
		switch (choice) {
		case CANCEL: 
			if (_userLogInListener != null)
				_userLogInListener.onUserLogInCancelled(); 
			break;
		case HAVE_ACCOUNT: 
			showLogInAccountDialog(); 
			break;
		case NEW_ACCOUNT: 
			showNewAccountActivity(); 
			break;		
		}		
	}
	
	@Override
	public void onFinishLogInAccountDialog(final String email, String password) {
		// Asks the API to check the credentials; a null id means failure.
		_kiroApi.authorizeUser(email, password, new KiroApi.AuthorizeUserListener() {
			@Override
			public void onFinishAuthorizeUser(String id) {
				if (id != null) {
					// Saves the user and tells the waiting caller.
					setLoggedInUserInfo(id, email);
				} else {
					AlertDialogFragment alert = 
							AlertDialogFragment.newInstance(R.string.authInvalidLoginMessage, false);
					// Either button dismisses the error and shows the account log-in dialog again,
					// so the user can retry.
					alert.setAlertDialogFragmentListener(new AlertDialogFragmentListener() {									
						@Override
						public void onAlertDialogPositiveButton(AlertDialogFragment dialogFragment) {
							dialogFragment.dismiss();
							showLogInAccountDialog();
						}									
						@Override
						public void onAlertDialogNegativeButton(AlertDialogFragment dialogFragment) {
							dialogFragment.dismiss();
							showLogInAccountDialog();
						}
					});
					alert.show(getSupportFragmentManager(), "alert");
				}
			}
		});
	}
	@Override
	public void onFinishLogInAccountDialog(boolean showForgotPassword) {
		if (showForgotPassword) {
			showForgotPasswordActivity();			
		} else {
			showLogInChoicesDialog();			
		}		
	}
	
	@Override
	public void loadImage(final String imageLink, final View view, 
										final LoadImageProperty property, 
										int requestedWidth, int requestedHeight) {
		 
		// LOAD_IMAGE_FULLSIZE in either dimension skips scaling, so the raw values pass on and the
		// disk cache later reads the image at full size. LOAD_IMAGE_SCREENSIZE takes the full display
		// dimension. Any other value is in dp and becomes pixels, e.g. 100 at density 1.5 gives 150.
		if (requestedWidth != LOAD_IMAGE_FULLSIZE && requestedHeight != LOAD_IMAGE_FULLSIZE) {
			if (requestedWidth == LOAD_IMAGE_SCREENSIZE) {
				requestedWidth = _displayMetrics.widthPixels;
			} else {
				requestedWidth = Math.round(requestedWidth * _displayMetrics.density);
			}
			
			if (requestedHeight == LOAD_IMAGE_SCREENSIZE) {
				requestedHeight = _displayMetrics.heightPixels;
			} else {
				requestedHeight = Math.round(requestedHeight * _displayMetrics.density);
			}
		}
		
		final int adjustedWidth = requestedWidth;
		final int adjustedHeight = requestedHeight;
		
		// The tag marks which link the view now shows or waits for. A reused view gets a new tag,
		// and the callback then drops the older result instead of showing the wrong image.
		view.setTag(imageLink);
		
		// The memory cache is tried first, under the size-specific key; on a hit the view is set
		// at once and no task runs.
		Drawable imageDrawable = getDrawableFromImageMemoryCache(adjustedWidth + "x" 
								+ adjustedHeight + "|" + imageLink);
				
		if (imageDrawable != null) {
			if (property == LoadImageProperty.IMAGE_DRAWABLE) {
				((ImageView)view).setImageDrawable(imageDrawable);
			} else {
				setViewBackground(view, imageDrawable);
			}
		} else {
			// On a miss the placeholder shows until the task calls back.
			if (property == LoadImageProperty.IMAGE_DRAWABLE) {
				((ImageView)view).setImageDrawable(_loadingImageDrawable);
			} else {
				setViewBackground(view, _loadingImageDrawable);
			}
			
			// No ImageView is passed, so the callback sets the image; the link serves as the
			// task's tag and is also checked against the view's tag.
			LoadDrawableTask loadImageTask = new LoadCachedDrawableTask(imageLink, null, imageLink, 
							adjustedWidth, adjustedHeight,
						new LoadDrawableCallback() {
				@Override
				public void onDrawableLoaded(Object tag, Drawable imageDrawable) {
					if (imageLink.equals(view.getTag())) {
						// A failed load shows the placeholder and is not cached, so the next call
						// for this link tries again.
						if (imageDrawable == null) {
							imageDrawable = _loadingImageDrawable;
						} else {
							addDrawableToImageMemoryCache(adjustedWidth + "x" 
									+ adjustedHeight + "|" + imageLink, imageDrawable);
						}
						
						if (property == LoadImageProperty.IMAGE_DRAWABLE) {
							((ImageView)view).setImageDrawable(imageDrawable);
						} else {
							setViewBackground(view, imageDrawable);
						}
					}
				}					
			});
						
			loadImageTask.execute();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setViewBackground(View view, Drawable background) {
		// setBackground exists only from API 16; older versions use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(background);
		} else {
			view.setBackgroundDrawable(background);
		}			
	}

	@Override
	public KiroApi getKiroApi() {
		return _kiroApi;
	}
	@Override
	public Facebook getFacebookApi() {
		return _facebook;
	}
	@Override
	public void tagEvent(String event) {
		// Creates and opens a session if none exists, so events can be tagged at any time.
		if (_localyticsSession == null) {
			_localyticsSession = new LocalyticsSession(getApplicationContext(), _localyticsKey);
			_localyticsSession.open();
		}
		_localyticsSession.tagEvent(event);
	}
	@Override
	public void nowPlaying(KiroFile file, NowPlayingType type) {
		// OTHER counts as a stop, so no file or banner is kept for it.
		if (type == NowPlayingType.OTHER) {
			nowStopped();
		} else {
			_nowPlayingFile = file;
			_nowPlayingType = type;			
			
			// The banner is hidden so its old text goes away; checkForNowPlaying shows the new one
			// on the next screen change.
			if (_nowPlayingShown) {
				_navFragment.hideNowPlaying();
				_nowPlayingShown = false;
			}
		}
	}	
	@Override
	public void nowStopped() {
		_nowPlayingFile = null;
		_nowPlayingType = NowPlayingType.NONE;
	
		if (_nowPlayingShown) {
			_navFragment.hideNowPlaying();
			_nowPlayingShown = false;
		}
	}
	@Override
	public KiroFile getNowPlayingFile() {
		return _nowPlayingFile;
	}

	@Override
	public NowPlayingType getNowPlayingType() {
		return _nowPlayingType;
	}
	
	@Override
	public void recordMessageForRadioShow(RadioShow radioShow) {
		// Detail screens are added on top of the current content, not replacing it, with the back
		// stack name as the action bar title.
		TalkBackRecordFragment recordFragment = 
												TalkBackRecordFragment.newInstance(radioShow);
					
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		
		// Slide-in animation on enter and slide-out on pop; 0 means no animation for the other two
		// transitions.
		fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, 0, 0, R.anim.slide_out_right);	
		fragmentTransaction.addToBackStack(radioShow.getName());
		// Each detail tag here is one that transitionToContent removes when the user changes tab.
		fragmentTransaction.add(R.id.contentHolder, recordFragment, "record");
		fragmentTransaction.commit();
	}
	
	@Override
	public void showAllShows() {
		TalkBackAllShowsFragment talkBackAllShowsFragment = 
											new TalkBackAllShowsFragment();
					
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		
		fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, 0, 0, R.anim.slide_out_right);	
		fragmentTransaction.addToBackStack(getString(R.string.talkbackSelectShow));
		fragmentTransaction.add(R.id.contentHolder, talkBackAllShowsFragment, "allShows");
		fragmentTransaction.commit();
	}
		
	@Override
	public void showTalkBackForShow(RadioShow radioShow) {
		TalkBackFragment talkBackFragment = 
									TalkBackFragment.newInstance(radioShow, false);
					
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		
		fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, 0, 0, R.anim.slide_out_right);
		fragmentTransaction.addToBackStack(radioShow.getName());
		fragmentTransaction.add(R.id.contentHolder, talkBackFragment, "show2");
		fragmentTransaction.commit();
	}
	
	@Override
	public void showShow(KiroShow kiroShow) {
		OnDemandShowFragment onDemandShowFragment = OnDemandShowFragment.newInstance(kiroShow);
					
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		
		fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, 0, 0, R.anim.slide_out_right);
		fragmentTransaction.addToBackStack(kiroShow.getShortName());
		fragmentTransaction.add(R.id.contentHolder, onDemandShowFragment, "show");
		fragmentTransaction.commit();
	}
	
	@Override
	public void showFile(KiroFile kiroFile) {
		OnDemandFileFragment onDemandFileFragment = OnDemandFileFragment.newInstance(kiroFile);
					
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		
		fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, 0, 0, R.anim.slide_out_right);
		fragmentTransaction.addToBackStack(kiroFile.getShowName());
		fragmentTransaction.add(R.id.contentHolder, onDemandFileFragment, "file");
		fragmentTransaction.commit();
	}
	
	@Override
	public void showFragment(Fragment fragment, String title) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Only one fragment at a time carries the "shownFragment" tag: an existing one is removed
		// in the same transaction that adds the new one.
		Fragment existing = fragmentManager.findFragmentByTag("shownFragment");
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		
		fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, 0, 0, R.anim.slide_out_right);
		
		if (existing != null) {
			fragmentTransaction.remove(existing);
		}
		
		fragmentTransaction.addToBackStack(title);
		fragmentTransaction.add(R.id.contentHolder, fragment, "shownFragment");
		fragmentTransaction.commit();
	}
	
	@Override
	public void registerLiveScheduleListener(LiveScheduleLoadedListener listener) {
		// A listener is stored once even if registered twice.
		if (!_liveScheduleLoadedListeners.contains(listener)) {
			_liveScheduleLoadedListeners.add(listener);
		}
		
		// A listener that registers after the schedule has loaded gets it at once instead of
		// waiting for the next load.
		if (_liveSchedule != null) {
			listener.onLiveScheduleLoaded(_liveSchedule);
		}
	}
	
	@Override
	public void unregisterLiveScheduleListener(LiveScheduleLoadedListener listener) {
		// Listeners are held until removed here; onLoadedLiveSchedule calls every one still in the
		// list.
		_liveScheduleLoadedListeners.remove(listener);
	}
	
	@Override
	public void userLogIn(UserLogInCallbacks callback) {		
		// The preferences are read only when no user is in memory.
		if (_loggedInUserId == null) {
			checkPreferencesForUserInfo();
		}
		
		// With a saved user the callback runs at once; otherwise it is kept and the log-in dialogs
		// start.
		if (_loggedInUserId != null) {
			if (callback != null)
				callback.onUserLoggedIn(_loggedInUserId);
		} else {
			_userLogInListener = callback;
			showLogInChoicesDialog();
		}		
	}
	@Override
	public void userLogOut() {
		// Removes the saved user from preferences and from memory, so the next userLogIn shows the
		// dialogs again.
		_sharedPreferences.edit()
				.remove(PREFS_LOGGED_IN_USER_ID)
				.remove(PREFS_LOGGED_IN_USER_EMAIL).apply();
		
		_loggedInUserId = null;
		_loggedInUserEmail = null;
	}
	@Override
	public String getLoggedInUserId() {
		// The preferences are read again only while no id is in memory; null means nobody is
		// logged in.
		if (_loggedInUserId == null) {
			checkPreferencesForUserInfo();
		}
		
		return _loggedInUserId;
	}
	@Override
	public String getUserEmail() {
		if (_loggedInUserEmail == null) {
			checkPreferencesForUserInfo();
		}
		
		return _loggedInUserEmail;
	}
	@Override
	public List<RadioShow> getTalkbackShows() {
		// Null until the live schedule has loaded.
		return (_liveSchedule == null ? null : _liveSchedule.getTalkbackShows());
	}
	
	private void clearBackStack() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		
		if (fragmentManager.getBackStackEntryCount() > 0) {
			BackStackEntry firstEntry = fragmentManager.getBackStackEntryAt(0);
			// Pops back to and including the first entry, which empties the stack in one step.
			fragmentManager.popBackStack(firstEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}
	
	private void checkPreferencesForUserInfo() {
		// Both fields are read together; either may be null if it was never saved.
		_loggedInUserId = _sharedPreferences.getString(PREFS_LOGGED_IN_USER_ID, null);
		_loggedInUserEmail = _sharedPreferences.getString(PREFS_LOGGED_IN_USER_EMAIL, null);
	}
	
	private void setLoggedInUserInfo(String id, String email) {
		_loggedInUserId = id;
		_loggedInUserEmail = email;
		
		// Saves id and email so a later launch starts logged in, then tells the waiting caller.
		_sharedPreferences.edit()
				.putString(PREFS_LOGGED_IN_USER_ID, id)
				.putString(PREFS_LOGGED_IN_USER_EMAIL, email).apply();
		
		if (_userLogInListener != null) {
			_userLogInListener.onUserLoggedIn(id);
		} 
	}
		
	private void showLogInChoicesDialog() {
		LogInChoicesDialog logInChoicesDialog = new LogInChoicesDialog();
		logInChoicesDialog.show(getSupportFragmentManager(), "logInChoices");
	}
		
	private void showLogInAccountDialog() {
		LogInAccountDialog logInAccountDialog = new LogInAccountDialog();
		logInAccountDialog.show(getSupportFragmentManager(), "logInAccount");
	}
	
	private void showNewAccountActivity() {
		Intent intent = new Intent(this, BrowserLarge.class);
		// The browser gets the sign-up link and a match string; per onResume, its RESULT_MATCHED
		// leads to the account log-in dialog.
		intent.putExtra("link", getString(R.string.authNewAccountUrl));
		intent.putExtra("finishOnMatch", getString(R.string.authNewAccountFinishOnMatch));
		startActivityForResult(intent, REQUEST_NEW_ACCOUNT);
	}
		
	private void showForgotPasswordActivity() {
		Intent intent = new Intent(this, BrowserLarge.class);
		intent.putExtra("link", getString(R.string.authForgotPasswordUrl));
		// No match string is sent here; onResume shows the account log-in dialog for any result.
		startActivityForResult(intent, REQUEST_FORGOT_PASSWORD);
	}
	
	private void setupMainScreen() {
		transitionToContent(NavigationItem.LIVENOW);
		_navFragment.selectNavigationItem(NavigationItem.LIVENOW);
	}
		
	private void transitionToContent(NavigationItem selected) {
		String tag = null;
		String backTitle = null;
		Fragment fragment = null;
		FragmentManager fragmentManager = getSupportFragmentManager();
		
		// Every tab switch first drops all detail screens from the back stack.
		clearBackStack();
		
		switch (selected) {
		case LIVENOW:
			tag = "liveNow";
			fragment = fragmentManager.findFragmentByTag(tag);

			if (fragment == null) {
				// Autoplay applies to the first Live Now fragment this activity creates, and to one
				// created for a play-now intent.
				fragment = LiveNowFragment.newInstance(_mainStreamAutoPlay);
				_mainStreamAutoPlay = false;
			}
		
			// An alert waiting behind the icon is shown as Live Now opens, its expiry timer is
			// dropped, and it is marked as shown so later loads skip it.
			if (_haveActiveAlert) {
				_haveActiveAlert = false;
				_handler.removeCallbacks(_kiroAlertClear);
				
				_navFragment.showAlertIcon(false);
				((LiveNowFragment)fragment).showKiroAlert(_kiroAlert);
				_sharedPreferences.edit()
						.putBoolean(PREFS_SHOWN_ALERTS + _kiroAlert.getId(), true).apply();
			}
			
			break;
		case ONDEMAND:
			tag = "onDemand";
			fragment = fragmentManager.findFragmentByTag(tag);

			if (fragment == null) {
				fragment = new OnDemandFragment();
			}
			
			break;
		case PLAYLIST:
			tag = "playlist";
			fragment = fragmentManager.findFragmentByTag(tag);
			
			if (fragment == null) {
				// Playlist mode is on unless a bookmark is playing; an existing fragment is
				// switched to match.
				fragment = PlaylistFragment.newInstance(_nowPlayingType != NowPlayingType.BOOKMARK);
			} else {
				((PlaylistFragment)fragment).setPlaylistMode(_nowPlayingType != NowPlayingType.BOOKMARK);
			}
			
			break;
		case TALKBACK:
			// Talk Back needs the current show from the live schedule; without it the method
			// returns, leaving the content as is though the back stack is already cleared.
			if (_liveSchedule != null) {
				RadioShow radioShow = _liveSchedule.getCurrentRadioShow();
				
				if (radioShow != null) {
					tag = "talkBack";
					fragment = TalkBackFragment.newInstance(radioShow, true);
					// The "|" prefix makes setTitleBar show the show's name without an up arrow,
					// since this is a tab, not a detail screen.
					backTitle = "|" + radioShow.getName();
				} else {
					return;
				}
					
			} else {
				return;
			}
			
			break;
		case MORE:
			tag = "more";
			fragment = fragmentManager.findFragmentByTag(tag);
			
			if (fragment == null) {
				fragment = new MoreFragment();
			}
			
			break;
		}
		
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		
		// Tab changes slide up and down, unlike the sideways slides of detail screens.
		fragmentTransaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down, 
												R.anim.slide_in_up, R.anim.slide_out_down);
		
		// Detail fragments are removed by tag, because popping the back stack does not reach those
		// added with no back stack entry.
		Fragment extraFragment = fragmentManager.findFragmentByTag("show");		
		if (extraFragment != null) {
			fragmentTransaction.remove(extraFragment);
		}
		extraFragment = fragmentManager.findFragmentByTag("file");		
		if (extraFragment != null) {
			fragmentTransaction.remove(extraFragment);
		}
		extraFragment = fragmentManager.findFragmentByTag("record");		
		if (extraFragment != null) {
			fragmentTransaction.remove(extraFragment);
		}
		extraFragment = fragmentManager.findFragmentByTag("allShows");		
		if (extraFragment != null) {
			fragmentTransaction.remove(extraFragment);
		}
		extraFragment = fragmentManager.findFragmentByTag("show2");		
		if (extraFragment != null) {
			fragmentTransaction.remove(extraFragment);
		}
		extraFragment = fragmentManager.findFragmentByTag("shownFragment");
		if (extraFragment != null) {
			fragmentTransaction.remove(extraFragment);
		}
		
		// Replace drops any other fragment in the holder; the reused tab fragments are found by
		// the same tag next time.
		fragmentTransaction.replace(R.id.contentHolder, fragment, tag);

		// Only Talk Back gets a back stack entry, which gives it a title.
		if (backTitle != null) {
			fragmentTransaction.addToBackStack(backTitle);
		}
		
		fragmentTransaction.commit();
		
		// The banner is shown again after each tab change if something is playing.
		checkForNowPlaying();
		
		if (_localyticsSession != null) {
			_localyticsSession.upload();
		}
	}

	private void checkForNowPlaying() {
		// The banner is shown only when something is playing and it is not already shown.
		if (_nowPlayingType != NowPlayingType.NONE 
								&& !_nowPlayingShown) {
			switch (_nowPlayingType) {
			case FILE:
				// File and playlist banners name the show; a bookmark banner uses the file's
				// title.
				_navFragment.showNowPlaying(getString(R.string.nowPlayingFileFormat, 
						_nowPlayingFile.getShowName()));
				break;
			case PLAYLIST:
				_navFragment.showNowPlaying(getString(R.string.nowPlayingPlaylistFormat, 
						_nowPlayingFile.getShowName()));
				break;
			case BOOKMARK:
				_navFragment.showNowPlaying(getString(R.string.nowPlayingPlaylistFormat, 
						_nowPlayingFile.getTitle()));
				break;
			}
			
			_nowPlayingShown = true;
		}
	}
		
	private void addDrawableToImageCache(String key, Drawable value) {
		// Only bitmap drawables can be stored on disk. Other drawables are left out, and an
		// existing key is never overwritten. Nothing is stored while onStop has the cache released.
		if (value instanceof BitmapDrawable && _imageDiskCache != null) {
			// The disk key is the SHA-1 hex of the link alone, so one stored bitmap serves every
			// requested size.
			key = getKeyForDiskCache(key);
			if (!_imageDiskCache.containsKey(key))
				_imageDiskCache.put(key,
					((BitmapDrawable)value).getBitmap());
		}
	}
	
	private String getKeyForDiskCache(String key) {
        try {
            // getBytes uses the platform default charset; the 20-byte digest becomes a
            // 40-character hex name.
            final MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] keyBytes = key.getBytes();
            digest.update(keyBytes, 0, keyBytes.length);            
            key = toHexString(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "NoSuchAlgorithmException getting hash for key.", e);
            // Without SHA-1 the key falls back to the decimal hashCode of the link.
            key = String.valueOf(key.hashCode());
        }
        
        return key;
	}
	
	private static String toHexString(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		int v;
		for (int j = 0; j < bytes.length; j++) {
		    // The mask turns a signed byte into 0 to 255; e.g. -85 gives 171, so 171 / 16 = 10
		    // gives 'a' and 171 % 16 = 11 gives 'b', making "ab".
		    v = bytes[j] & 0xFF;
		    hexChars[j * 2] = HEXCHARS[v / 16];
		    hexChars[j * 2 + 1] = HEXCHARS[v % 16];
		}
		return new String(hexChars);
	}

	private void addDrawableToImageMemoryCache(String key, Drawable value) {
		// The cache's sizeOf decides how much each entry uses; least-recently used entries are
		// dropped past the byte limit.
		_imageMemoryCache.put(key, value);
	}
	
	private Drawable getDrawableFromImageMemoryCache(String key) {
		return _imageMemoryCache.get(key);
	}
	
	private Drawable getDrawableFromImageDiskCache(String key, int width, int height) {
		// A load that outlives onStop finds the cache released: it counts as a miss.
		if (_imageDiskCache == null) {
			return null;
		}
		key = getKeyForDiskCache(key);
			
		Bitmap bitmap = null;
		
		// If either size is LOAD_IMAGE_FULLSIZE, the bitmap is read unscaled.
		if (width != LOAD_IMAGE_FULLSIZE && height != LOAD_IMAGE_FULLSIZE) {
			// The width and height go to the disk cache, which returns the stored bitmap read at
			// the requested size.
			bitmap = _imageDiskCache.getBitmap(key, width, height);
		} else {
			bitmap = _imageDiskCache.getBitmap(key);
		}
		
		// The resources let the drawable use the display's density.
		return (bitmap == null ? null : new BitmapDrawable(getResources(), bitmap));
	}

	//Looks in the disk cache before loading the drawable from its link
	private class LoadCachedDrawableTask extends LoadDrawableTask {
		/**
		 * Both default to full size, which means the image is not scaled.
		 */
		private int _requestedWidth = LOAD_IMAGE_FULLSIZE;
		private int _requestedHeight = LOAD_IMAGE_FULLSIZE;
		
		public LoadCachedDrawableTask(String drawableLink, ImageView imageView) {
			super(drawableLink, imageView);
		}
		public LoadCachedDrawableTask(String drawableLink, ImageView imageView,
				Object tag, int width, int height, LoadDrawableCallback callback) {
			super(drawableLink, imageView, tag, callback);
			
			_requestedWidth = width;
			_requestedHeight = height;
		}

		@Override
		protected Drawable loadDrawableFromUrl(String link) {				
			// The disk cache is tried first; only a miss goes to the network.
			Drawable imageToReturn = 
					getDrawableFromImageDiskCache(link, _requestedWidth, _requestedHeight);
	
			if (imageToReturn == null) {
				try {
					imageToReturn = super.loadDrawableFromUrl(link);
				} catch (Exception e) {
					// Any failure while downloading is logged by class name and ends as a null
					// result.
					Log.e(TAG, "EXCEPTION " + e.getClass().getSimpleName());							
				}
				
				if (imageToReturn != null) {
					// The downloaded image goes to disk at full size; the memory cache entry is
					// added later by the loadImage callback.
					addDrawableToImageCache(link, imageToReturn);

					// Without the disk cache the downloaded image is returned unscaled.
					if (_requestedWidth != LOAD_IMAGE_FULLSIZE && _requestedHeight != LOAD_IMAGE_FULLSIZE && _imageDiskCache != null) {
						// Reading it back from disk gives the requested size, so a download and a
						// later disk hit return the same scaled bitmap.
						imageToReturn = 
							getDrawableFromImageDiskCache(link, _requestedWidth, _requestedHeight);
					}
				}
			}
			
			return imageToReturn;		
		}	
	}
	
	private LoaderManager.LoaderCallbacks<LiveSchedule> mLiveScheduleLoaderCallbacks = 
							new LoaderManager.LoaderCallbacks<LiveSchedule>() {
		@Override
		public Loader<LiveSchedule> onCreateLoader(int id, Bundle args) {
			return new LiveScheduleLoader(MainActivity.this);
		}
		@Override
		public void onLoadFinished(Loader<LiveSchedule> loader, LiveSchedule liveSchedule) {
			// Each finished schedule load is stored and passed to every registered listener.
			onLoadedLiveSchedule(liveSchedule);
		}
		@Override
		public void onLoaderReset(Loader<LiveSchedule> loader) { }
	};
	
	private LoaderManager.LoaderCallbacks<List<KiroAlert>> mKiroAlertLoaderCallbacks = 
			new LoaderManager.LoaderCallbacks<List<KiroAlert>>() {
		@Override
		public Loader<List<KiroAlert>> onCreateLoader(int id, Bundle args) {
			return new KiroAlertLoader(MainActivity.this);
		}
		@Override
		public void onLoadFinished(Loader<List<KiroAlert>> loader, List<KiroAlert> kiroAlerts) {
			// Only the first alert in the list is considered; an empty or null list changes
			// nothing.
			if (kiroAlerts != null && kiroAlerts.size() > 0) {
				onReceivedKiroAlert(kiroAlerts.get(0));
			}
			
			// Schedules the next reload in 5 * 60 * 1000 = 300,000 ms, five minutes.
			_handler.postDelayed(_kiroAlertReload, 5*60*1000);
		}
		@Override
		public void onLoaderReset(Loader<List<KiroAlert>> loader) { }
	};
	
	private void onLoadedLiveSchedule(LiveSchedule liveSchedule) {
		_liveSchedule = liveSchedule;
		
		for (LiveScheduleLoadedListener listener : _liveScheduleLoadedListeners) {
			listener.onLiveScheduleLoaded(liveSchedule);
		}
	}
	
	private void onReceivedKiroAlert(KiroAlert kiroAlert) {
		// Alerts already shown in Live Now have their id flag set in preferences and are skipped.
		if (!_sharedPreferences.contains(PREFS_SHOWN_ALERTS + kiroAlert.getId())) {
			TimeZone timeZone = null;
			
			if (_liveSchedule != null) {
				timeZone = _liveSchedule.getTimeZone();
			}
			
			// Time left until the alert expires; the schedule's time zone is used when it has
			// loaded, otherwise null goes to the alert.
			long delay = kiroAlert.getExpirationMillis(timeZone) - System.currentTimeMillis();
			
			// An alert needs more than one second left to be shown at all.
			if (delay > 1000) {
				_kiroAlert = kiroAlert;
				
				// With Live Now selected the alert goes straight into it and is marked shown;
				// otherwise only the icon appears.
				if (_navFragment.getSelectedNavigationItem() == NavigationItem.LIVENOW) {
					LiveNowFragment liveNowFragment = 
							(LiveNowFragment)getSupportFragmentManager().findFragmentByTag("liveNow");
					
					if (liveNowFragment != null) {
						liveNowFragment.showKiroAlert(kiroAlert);
						_sharedPreferences.edit()
								.putBoolean(PREFS_SHOWN_ALERTS + kiroAlert.getId(), true).apply();						
					}
				} else {
					_haveActiveAlert = true;
					_navFragment.showAlertIcon(true);
					
					_handler.removeCallbacks(_kiroAlertClear);
					// The icon is cleared when the alert expires, e.g. a delay of 90,000 ms
					// removes it 90 seconds later.
					_handler.postDelayed(_kiroAlertClear, delay);
				}
			}
		}
	}
		
	private Runnable _kiroAlertReload = new Runnable() {
		@Override
		public void run() {
			// Removes any other pending run, such as the five-minute one, so only the reload that
			// is now running remains.
			_handler.removeCallbacks(this);
			// Restarting, not initLoader, forces a new load; onLoadFinished then schedules the
			// next one.
			getSupportLoaderManager().
					restartLoader(LOADER_ALERTS, null, mKiroAlertLoaderCallbacks);
		}
	};
	
	private Runnable _kiroAlertClear = new Runnable() {
		@Override
		public void run() {
			_handler.removeCallbacks(this);
			
			// Clears the icon only if the alert was not shown in Live Now in the meantime.
			if (_haveActiveAlert) {
				_haveActiveAlert = false;
				_navFragment.showAlertIcon(false);
			}
		}
	};
	
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setTitleBar(String title) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The original title is saved only once, before the first back-stack title replaces
			// it.
			if (_mainTitle == null) {
				_mainTitle = getTitle().toString();
			}
			
			// A title starting with "|" is shown without its first character and without an up
			// arrow, e.g. "|Morning Show" shows "Morning Show".
			if (title.startsWith("|")) {
				getActionBar().setDisplayHomeAsUpEnabled(false);
				setTitle(title.substring(1));
			} else {
				getActionBar().setDisplayHomeAsUpEnabled(true);
				setTitle(title);
			}
		}
	}
	
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void clearTitleBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The action bar exists only from API 11, so older versions keep their title.
			getActionBar().setDisplayHomeAsUpEnabled(false);
			
			if (_mainTitle != null) {
				setTitle(_mainTitle);
			}
		}
	}

	private void doQuit() {
		Intent intent = new Intent(this, MediaService.class);
		// Sends the stop command to the media service, then closes this activity.
		intent.putExtra(MediaService.EXTRA_STREAM_COMMAND, MediaService.STREAM_COMMAND_STOP);
		startService(intent);
		
		finish();	
	}
}
