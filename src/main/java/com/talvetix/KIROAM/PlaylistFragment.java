/*
 * Shows either the logged-in user's playlist or their bookmarks and plays the chosen row through a
 * bound media service. onActivityCreated starts loader 0, and onLoadFinished fills the adapter.
 * The adapter may move _currentItem onto the file the host reports as now playing, after which the
 * buttons and playing state are refreshed. Playback commands go to MediaService, whose listener
 * callbacks drive the play button, the buffering view and a time label that updates once a second.
 * Row drops and removals edit the adapter and shift _currentItem; a reordered list is sent to the
 * API on mode changes, on edit-mode toggles and in onStop. The host activity must implement
 * AppInfoProvider.
 */
package com.talvetix.KIROAM;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talvetix.KIROAM.AlertDialogFragment.AlertDialogFragmentListener;
import com.talvetix.KIROAM.AppInfoProvider.NowPlayingType;
import com.talvetix.KIROAM.AppInfoProvider.UserLogInCallbacks;
import com.talvetix.KIROAM.KiroFileLoader.KiroFileType;
import com.talvetix.KIROAM.NavigationFragment.NavigationItem;
import com.talvetix.media.MediaService;
import com.talvetix.media.MediaService.StreamType;
import com.talvetix.media.MediaServiceListener;
import com.mobeta.android.dslv.DragSortListView.DropListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PlaylistFragment extends ListFragment 
					implements LoaderManager.LoaderCallbacks<List<KiroFile>>, OnClickListener,
							   UserLogInCallbacks, MediaServiceListener {

	private static final String TAG = PlaylistFragment.class.getSimpleName();

	// User
	private String _userId;

	// Containers
	private View _progressContainer;
	private View _listContainer;
	/**
	 * Starts true so that the first setListShown(false) in onActivityCreated really switches to
	 * the progress container instead of being skipped as a no-op.
	 */
	private boolean _listShown = true;

	// Buttons
	private ImageButton _playButton;
	private ImageButton _playlistButton;
	private ImageButton _bookmarkButton;
	private ImageButton _editOrderButton;
	private ImageButton _skipBackButton;
	private ImageButton _skipForwardButton;

	private TextView _playingLabel;
	private View _itemProgress;
	private TextView _timeLabel;

	// Media stuff
	private MediaService _mediaService;
	/**
	 * True once a stream has been started for, or found playing on, the current row. It decides
	 * whether the play button resumes or starts a new stream, and whether a mode switch must stop
	 * the service.
	 */
	private boolean _isMediaInitialized = false;
	private Handler _handler = new Handler();
	private int _duration = 0;
	private String _durationString = "00:00";
	/**
	 * removeCallbacks first keeps at most one pending copy queued; the runnable re-posts itself
	 * every 1000 ms and stops re-posting once the service is disconnected.
	 */
	private Runnable _timeDisplayUpdater = new Runnable() {
		@Override
		public void run() {
			_handler.removeCallbacks(this);
			if (_mediaService != null) {
				int position = _mediaService.getCurrentPosition();
				String elapsedTime = formatTime(position);
				_timeLabel.setText(elapsedTime + " / " + _durationString);
				_timeLabel.setVisibility(View.VISIBLE);
				_handler.postDelayed(this, 1000);
			}
		}
	};

	// Not logged in views
	private View _notLoggedInContainer;

	private boolean _playlistMode = true;
	private boolean _editOrderMode = false;
	private boolean _wasOrderEdited = false;

	/**
	 * Index into the adapter; several methods call getItem with it whenever the list is non-empty.
	 */
	private int _currentItem = 0;

	private AppInfoProvider _appInfoProvider;
	private KiroFilePlaylistAdapter _adapter;

	/**
	 * A false "playlistMode" argument selects bookmark mode; onAttach reads it back.
	 */
	public static PlaylistFragment newInstance(boolean isPlaylistMode) {
		PlaylistFragment f = new PlaylistFragment();

		Bundle args = new Bundle(1);
		args.putBoolean("playlistMode", isPlaylistMode);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof AppInfoProvider) {
			_appInfoProvider = (AppInfoProvider) activity;
		} else {
			throw new ClassCastException(activity.toString() + " must implement AppInfoProvider.");
		}

		_userId = _appInfoProvider.getLoggedInUserId();

		Bundle args = getArguments();
		// A missing bundle or a missing key both fall back to playlist mode.
		if (args != null && !args.getBoolean("playlistMode", true)) {
			// Bookmark mode
			_playlistMode = false;
		} else {
			// Default is playlist
			_playlistMode = true;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		_adapter = new KiroFilePlaylistAdapter();
		setListAdapter(_adapter);
		setListShown(false);

		// One loader id serves both modes; mode and user changes call restartLoader with the same
		// id so the new query replaces the old one.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.playlist, container, false);

		_notLoggedInContainer = rootView.findViewById(R.id.playlistNotLoggedInLayout);
		// Login is checked again because it may have changed since onAttach; a different id is
		// handled like a fresh login.
		String userId = _appInfoProvider.getLoggedInUserId();
		if (userId == null) {
			_notLoggedInContainer.setVisibility(View.VISIBLE);
		} else {
			_notLoggedInContainer.setVisibility(View.GONE);
			if (!userId.equals(_userId)) {
				onUserLoggedIn(userId);
			}
		}
		
		_progressContainer = rootView.findViewById(R.id.playlistProgressContainer);
		_listContainer = rootView.findViewById(R.id.playlistListContainer);

		_playlistButton = (ImageButton) rootView.findViewById(R.id.playlistButton);
		_playlistButton.setOnClickListener(this);

		_bookmarkButton = (ImageButton) rootView.findViewById(R.id.bookmarkButton);
		_bookmarkButton.setOnClickListener(this);

		if (_playlistMode) {
			_playlistButton.setSelected(true);
		} else {
			_bookmarkButton.setSelected(true);
		}

		_editOrderButton = (ImageButton) rootView.findViewById(R.id.editOrderButton);
		_editOrderButton.setOnClickListener(this);

		_skipBackButton = (ImageButton) rootView.findViewById(R.id.skipBackButton);
		_skipBackButton.setOnClickListener(this);
		_skipForwardButton = (ImageButton) rootView.findViewById(R.id.skipForwardButton);
		_skipForwardButton.setOnClickListener(this);

		_playButton = (ImageButton) rootView.findViewById(R.id.playButton);
		_playButton.setOnClickListener(this);

		_playingLabel = (TextView) rootView.findViewById(R.id.playingLabel);
		_itemProgress = rootView.findViewById(R.id.itemProgress);
		_timeLabel = (TextView) rootView.findViewById(R.id.timeLabel);

		View signInLabel = rootView.findViewById(R.id.signInLabel);
		signInLabel.setOnClickListener(this);
		
		// Before the adapter exists the count is taken as 0, so play and both skip buttons start
		// disabled.
		updateButtonStates();
		
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The binding made here is released in onStop, so it lasts only while the fragment is
		// started.
		bindToMediaService();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Marks the playlist entry, but only if the layout holds a navigation bar.
		NavigationFragment navBar = (NavigationFragment) getFragmentManager().findFragmentById(R.id.navigationBar);
		if (navBar != null) {
			navBar.selectNavigationItem(NavigationItem.PLAYLIST);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		_handler.removeCallbacks(_timeDisplayUpdater);

		if (_mediaService != null) {
			// Only a connected service is unregistered. The binding is released even if no
			// connection has come yet.
			_mediaService.unregisterListener(this);
		}
		getActivity().unbindService(_mediaServiceConnection);

		// Sends any pending reorder before the fragment stops.
		updateOrder();
	}

	/**
	 * Both overrides route ListFragment's show calls to this fragment's own progress and list
	 * containers.
	 */
	@Override
	public void setListShown(boolean shown) {
		setListShown(shown, true);
	}

	@Override
	public void setListShownNoAnimation(boolean shown) {
		setListShown(shown, false);
	}

	@Override
	public Loader<List<KiroFile>> onCreateLoader(int id, Bundle args) {
		return new KiroFileLoader(getActivity(), 
				(_playlistMode ? KiroFileType.PLAYLIST : KiroFileType.BOOKMARK),
				null, _userId);
	}

	@Override
	public void onLoadFinished(Loader<List<KiroFile>> loader,
			List<KiroFile> data) {

		// setData may move _currentItem, so it must run before the buttons and media status are
		// refreshed.
		_adapter.setData(data);

		// The fade animation is used only while resumed; otherwise the containers switch
		// instantly.
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}

		updateButtonStates();
		// If the service is already playing this list's current row, the UI picks that up here.
		checkMediaStatus();
	}

	@Override
	public void onLoaderReset(Loader<List<KiroFile>> loader) {
		_adapter.clear();
		updateButtonStates();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.playButton:
			doTogglePlayButton();
			break;

		case R.id.bookmarkButton:
			setMode(false);
			break;

		case R.id.playlistButton:
			setMode(true);
			break;

		case R.id.editOrderButton:
			// The button's selected state is kept in step with _editOrderMode by setEditOrderMode,
			// so it tells which way to toggle.
			setEditOrderMode(!v.isSelected());
			break;

		case R.id.skipBackButton:
			// updateButtonStates enables back and forward only when a neighbour row exists, which
			// keeps these indices in range.
			selectItem(_currentItem - 1);
			break;

		case R.id.skipForwardButton:
			selectItem(_currentItem + 1);
			break;
			
		case R.id.signInLabel:
			// Passing this as the callback means a completed login arrives at onUserLoggedIn,
			// which reloads the list.
			_appInfoProvider.userLogIn(this);
			break;
		}
	}

	@Override
	public void onUserLoggedIn(String userId) {
		// The restarted loader reads this id in onCreateLoader.
		_userId = userId;
		
		_notLoggedInContainer.setVisibility(View.GONE);
		setListShown(false);
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void onUserLogInCancelled() {
		// Don't care
	}

	@Override
	public void onBufferingUpdate(int progress) {
		// Don't care
	}

	@Override
	public void onBuffering() {
		// Only this list's current row counts, as in checkMediaStatus; a stream started elsewhere
		// is not shown here.
		if (_adapter.getCount() > 0
				&& _mediaService.getStreamUrl().equals(_adapter.getItem(_currentItem).getMediaLink())) {
			// True shows the buffering view without starting the time updater.
			showPlaying(true);
		}
	}

	@Override
	public void onPlaying(String streamUrl) {
		// The status is re-checked so that only this list's current row is shown as playing.
		checkMediaStatus();
	}

	@Override
	public void onPaused() {
		// Pause and stop look the same on screen; both also tell the host nothing is playing.
		showStopped();
	}

	@Override
	public void onStopped() {
		showStopped();
	}

	/**
	 * When not resumed only the flag is stored; onCreateView and onCreateLoader apply it later.
	 */
	public void setPlaylistMode(boolean isPlaylistMode) {
		if (isResumed()) {
			setMode(isPlaylistMode);
		} else {
			_playlistMode = isPlaylistMode;
		}
	}

	// Private methods
	private void checkMediaStatus() {
		// Needs a connected service that is playing and a non-empty list, and then matches the
		// stream URL against the current row's media link.
		if (_mediaService != null && _mediaService.isPlaying() 
				&& _adapter != null && _adapter.getCount() > 0) {

			KiroFile currentFile = _adapter.getItem(_currentItem);
			if (_mediaService.getStreamUrl().equals(currentFile.getMediaLink())) {
				showPlaying(false);

				// Marking media as initialised makes the next play press resume instead of
				// restarting the stream.
				_isMediaInitialized = true;
			}
		}
	}

	private void setListShown(boolean shown, boolean animate) {
		// Calls that ask for the current state do nothing, so animations are not replayed.
		if (_listShown != shown) {
			_listShown = shown;
			if (shown) {
				if (animate) {
					_progressContainer.startAnimation(AnimationUtils.loadAnimation(
							getActivity(), android.R.anim.fade_out));
					_listContainer.startAnimation(AnimationUtils.loadAnimation(
							getActivity(), android.R.anim.fade_in));
				}
				_progressContainer.setVisibility(View.GONE);
				_listContainer.setVisibility(View.VISIBLE);
			} else {
				if (animate) {
					_progressContainer.startAnimation(AnimationUtils.loadAnimation(
							getActivity(), android.R.anim.fade_in));
					_listContainer.startAnimation(AnimationUtils.loadAnimation(
							getActivity(), android.R.anim.fade_out));
				}
				_progressContainer.setVisibility(View.VISIBLE);
				_listContainer.setVisibility(View.INVISIBLE);
				// The label is cleared while loading; updateButtonStates fills it again once data
				// arrives.
				_playingLabel.setText("");
			}
		}
	}

	private void bindToMediaService() {
		Context context = getActivity();

		Intent intent = new Intent(context, MediaService.class);
		// Starting the service as well as binding lets it keep running after unbindService in
		// onStop.
		context.startService(intent);

		context.bindService(intent, _mediaServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Buffering shows only the progress view; playing refreshes the duration and starts the time
	 * updater. Both report the current row to the host as now playing in the active mode.
	 */
	private void showPlaying(boolean isBuffering) {
		_playButton.setSelected(true);
		if (isBuffering) {
			_itemProgress.setVisibility(View.VISIBLE);
		} else {
			int duration = _mediaService.getDuration();
			// The duration string is rebuilt only when the value changes, e.g. 185000 ms becomes
			// "03:05".
			if (duration != _duration) {
				_duration = duration;
				_durationString = formatTime(_duration);
			}
			_itemProgress.setVisibility(View.INVISIBLE);

			_handler.removeCallbacks(_timeDisplayUpdater);
			_handler.post(_timeDisplayUpdater);
		}

		_appInfoProvider.nowPlaying(_adapter.getItem(_currentItem), 
								(_playlistMode ? NowPlayingType.PLAYLIST : NowPlayingType.BOOKMARK));
	}

	private void showStopped() {
		_playButton.setSelected(false);
		_itemProgress.setVisibility(View.INVISIBLE);

		_handler.removeCallbacks(_timeDisplayUpdater);

		_appInfoProvider.nowStopped();
	}

	/**
	 * With 3 rows: at index 0 back is off and forward on (0 < 2); at index 2 forward is off. With
	 * 0 rows, 0 < -1 fails, so everything is disabled.
	 */
	private void updateButtonStates() {
		int count = (_adapter == null ? 0 : _adapter.getCount());

		_skipBackButton.setEnabled(count > 0 && _currentItem > 0);
		_skipForwardButton.setEnabled(_currentItem < count - 1);
		_playButton.setEnabled(count > 0);

		if (count > 0) {
			KiroFile file = _adapter.getItem(_currentItem);
			_playingLabel.setText(file.getTitle());
		} else {
			_playingLabel.setText("");
		}
	}

	private void setMode(boolean isPlayList) {
		if (_playlistMode != isPlayList) {
			// This must run while _playlistMode still holds the old mode, because updateOrder
			// picks the playlist or bookmark API from it.
			setEditOrderMode(false);

			_currentItem = 0;
			_timeLabel.setVisibility(View.INVISIBLE);

			_playlistMode = isPlayList;
			_playlistButton.setSelected(isPlayList);
			_bookmarkButton.setSelected(!isPlayList);

			// Playback from the old list is stopped only if this fragment started or adopted it.
			if (_isMediaInitialized) {
				_mediaService.stop();
				_isMediaInitialized = false;
			}

			// Reload
			setListShown(false);
			getLoaderManager().restartLoader(0, null, this);
		}
	}

	private void doTogglePlayButton() {
		// Three states: playing pauses; nothing started plays the current row; started but paused
		// resumes.
		if (_playButton.isSelected()) {
			_mediaService.pause();
		} else if (!_isMediaInitialized){
			selectItem(_currentItem);
		} else {
			_mediaService.resume();
		}
	}

	private void setEditOrderMode(boolean isEditOrder) {
		if (_editOrderMode != isEditOrder) {
			// Any pending reorder is flushed before the mode flag flips.
			updateOrder();

			_editOrderMode = isEditOrder;
			_editOrderButton.setSelected(isEditOrder);
			// Rebinding the rows swaps the drag handle and the remove button in getView.
			getListView().invalidateViews();
		}
	}

	private void selectItem(int position) {
		// Row and skip selections are ignored while reordering, and until the service is connected.
		if (!_editOrderMode && _mediaService != null) {
			// getItem throws if the position is out of range, so callers must pass a valid index.
			KiroFile file = _adapter.getItem(position);
			Log.d(TAG, "Item selected: " + file.getTitle());

			_timeLabel.setVisibility(View.INVISIBLE);
			_currentItem = position;
			_playingLabel.setText(file.getTitle());
			_mediaService.playStream(file.getMediaLink(), StreamType.PODCAST, false);
			_isMediaInitialized = true;

			updateButtonStates();
		}
	}

	/**
	 * The position comes from the row's tag, set in getView.
	 */
	private void removeButtonClicked(final int position) {
		final KiroFile file = _adapter.getItem(position);

		AlertDialogFragment alert = AlertDialogFragment.newInstance(R.string.playlistRemoveTitle, 
				R.string.playlistRemoveMessage, true);
		alert.setAlertDialogFragmentListener(new AlertDialogFragmentListener() {
			@Override
			public void onAlertDialogPositiveButton(AlertDialogFragment dialog) {
				// Remove
				if (_playlistMode) {
					// The remote removal is requested by file id, and the row is removed locally
					// without waiting for a result.
					_appInfoProvider.getKiroApi().removeFileFromPlaylistForUser(_userId, file.getId());
				} else {
					_appInfoProvider.getKiroApi().removeBookmarkForUser(_userId, file.getId());
				}
				_adapter.remove(file);

				// With 5 rows and current 3: removing 1 gives current 2; removing 3 keeps index 3,
				// now the next file, and plays it. With current 4, removing 4 leaves 4 rows, so
				// current becomes 3.
				if (position < _currentItem) {
					_currentItem--;
				} else if (position == _currentItem) {
					if (position >= _adapter.getCount()) {
						_currentItem = _adapter.getCount() - 1;
					} else {
						_currentItem = position;
					}
					if (_adapter.getCount() > 0) {
						selectItem(_currentItem);
					}
				}

				updateButtonStates();
			}

			@Override
			public void onAlertDialogNegativeButton(AlertDialogFragment dialog) {
				// do nothing
			}			
		});
		alert.show(getFragmentManager(), "alert");
	}

	/**
	 * Moves one row and keeps _currentItem on the same file. From 1 to 3 with current 2 gives 1;
	 * from 3 to 1 with current 2 gives 3.
	 */
	private void moveItem(int from, int to) {
		if (from != to) {
			// The flag defers the API call to updateOrder, so several drags are sent as one
			// reorder.
			_wasOrderEdited = true;
			KiroFile file = _adapter.getItem(from);
			_adapter.remove(file);
			_adapter.insert(file, to);

			// The current index follows its row: the dragged one, or one the drag shifted by one.
			if (_currentItem == from){
				_currentItem = to;
			} else if (from < _currentItem && _currentItem <= to) {
				_currentItem--;
			} else if (to <= _currentItem && _currentItem < from) {
				_currentItem++;
			}

			updateButtonStates();
		}
	}
	
	private void updateOrder() {
		if (_wasOrderEdited) {
			// The flag is cleared first so the same edit is sent only once.
			_wasOrderEdited = false;

			if (_playlistMode) {
				// Sends the whole current adapter order, not just the moved rows.
				_appInfoProvider.getKiroApi().reorderPlaylistForUser(_userId, _adapter.getData());
			} else {
				_appInfoProvider.getKiroApi().reorderBookmarksForUser(_userId, _adapter.getData());
			}
		}
	}

	@SuppressLint("DefaultLocale") 
	private static String formatTime(int time) {
		long minutes = TimeUnit.MILLISECONDS.toMinutes(time);
		long seconds = TimeUnit.MILLISECONDS.toSeconds(time) 
						- TimeUnit.MINUTES.toSeconds(minutes);

		return String.format("%02d:%02d", minutes, seconds);
	}
	
	/**
	 * An inner class that reads and changes the fragment's _currentItem and mode flags, and acts
	 * as the drag-sort list's drop target.
	 */
	public class KiroFilePlaylistAdapter extends ArrayAdapter<KiroFile>
															  implements DropListener {

		private final LayoutInflater _inflater;

		public KiroFilePlaylistAdapter() {
			super(getActivity(), R.layout.playlist_list_item);
			_inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Replaces all rows, and moves _currentItem to the first row whose id matches the
		 * now-playing file for this mode; with no match the index is left as it was.
		 */
		public void setData(List<KiroFile> data) {
			clear();

			if (data != null) {
				int pos = 0;
				int itemToSelect = -1;

				KiroFile nowPlaying = getNowPlayingFileForMode();

				for (KiroFile item : data) {
					add(item);
					if (nowPlaying != null && itemToSelect < 0 
							&& nowPlaying.getId().equals(item.getId())) {
						itemToSelect = pos;
					}
					pos++;
				}

				if (itemToSelect >= 0) {
					_currentItem = itemToSelect;
				}
			}
		}

		/**
		 * Returns a new list holding the adapter's rows in their current order, used for the
		 * reorder calls.
		 */
		public List<KiroFile> getData() {
			List<KiroFile> items = new ArrayList<KiroFile>(getCount());
			for (int i = 0; i < getCount(); i++) {
				items.add(getItem(i));
			}			
			return items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			if (rowView == null) {
				rowView = _inflater.inflate(R.layout.playlist_list_item, parent, false);
			}

			KiroFile file = getItem(position);

			TextView itemTitle = (TextView) rowView.findViewById(R.id.itemTitle);
			itemTitle.setText(file.getTitle());
			// Both tags store the position from this bind. Recycled rows are re-tagged and get new
			// listeners each time, so clicks act on the row as currently shown.
			itemTitle.setTag(position);
			itemTitle.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectItem((Integer) v.getTag());
				}
			});

			View removeButton = rowView.findViewById(R.id.removeButton);
			removeButton.setTag(position);
			removeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					removeButtonClicked((Integer) v.getTag());
				}
			});

			View reorderHandle = rowView.findViewById(R.id.drag_handle);
			// Edit mode shows the drag handle and hides the remove button; otherwise the handle is
			// gone and remove is visible.
			if (_editOrderMode) {
				reorderHandle.setVisibility(View.VISIBLE);
				removeButton.setVisibility(View.INVISIBLE);
			} else {
				reorderHandle.setVisibility(View.GONE);
				removeButton.setVisibility(View.VISIBLE);
			}

			return rowView;
		}

		@Override
		public void drop(int from, int to) {
			moveItem(from, to);
		}

		private KiroFile getNowPlayingFileForMode() {
			NowPlayingType playingType = _appInfoProvider.getNowPlayingType();
			// FILE and PLAYLIST both count as the playlist list, and BOOKMARK counts as the
			// bookmark list; any other type gives null.
			if ((playingType == NowPlayingType.FILE || playingType == NowPlayingType.PLAYLIST)
					&& _playlistMode) {

				return _appInfoProvider.getNowPlayingFile();
			} else if (playingType == NowPlayingType.BOOKMARK && !_playlistMode) {

				return _appInfoProvider.getNowPlayingFile();
			}

			return null;
		}
	};

	private ServiceConnection _mediaServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast expects the service's local binder, which gives a direct reference to the
			// service object.
			_mediaService = ((MediaService.LocalBinder) service).getService();
			_mediaService.registerListener(PlaylistFragment.this);

			// Brings the UI in line with a stream that was already playing before the bind.
			checkMediaStatus();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// A null service makes the time updater stop on its next tick and makes selectItem
			// ignore selections.
			_mediaService = null;
		}
	};
}
