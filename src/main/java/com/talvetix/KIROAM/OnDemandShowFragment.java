/*
 * Shows one show's files in a list and lets the user switch between the show's episodes and its
 * clips and toggle the show as a favorite. The show travels in the fragment arguments, so it
 * survives recreation, and onCreate reads it back into _show. The shows and clips buttons flip
 * _showsMode and restart loader 0, whose loader type is chosen from that flag. Pressing favorites
 * first asks the AppInfoProvider host to log the user in; the toggle happens only in the login
 * callback. The progress and list containers are swapped as in the search fragment.
 */
package com.talvetix.KIROAM;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class OnDemandShowFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<KiroFile>>, View.OnClickListener, AppInfoProvider.UserLogInCallbacks {
	private final static String TAG = OnDemandShowFragment.class.getSimpleName();

	private AppInfoProvider _appInfoProvider;
	private ArrayAdapter<KiroFile> _adapter;
	private View _progressContainer;
	private View _listContainer;
	private ImageButton _showsButton;
	private ImageButton _clipsButton;
	private ImageButton _favoritesButton;
	private KiroShow _show;
	/**
	 * Starts true so the first setListShown(false) hides the list and shows the progress view.
	 */
	private boolean _listShown = true;
	/**
	 * Picks the loader type: true loads SHOW files, false loads SHOW_CLIPS; onCreateLoader reads
	 * it at each restart.
	 */
	private boolean _showsMode = true;
	
	public static OnDemandShowFragment newInstance(KiroShow show) {
		OnDemandShowFragment f = new OnDemandShowFragment();
		// The show is turned into a Bundle here and rebuilt by KiroShow.fromBundle in onCreate.
		f.setArguments(show.toBundle());
		return f;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			_appInfoProvider = (AppInfoProvider) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement AppInfoProvider.");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		 _show = KiroShow.fromBundle(getArguments());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		_adapter = new ArrayAdapter<KiroFile>(getActivity(), R.layout.ondemand_show_list_item);
		setListAdapter(_adapter);
		
		setListShown(false);
		
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ondemand_show, container, false);
		
		// The root view's own id falls to the default case in onClick, so taps on it do nothing.
		v.setOnClickListener(this);
		
		_progressContainer = v.findViewById(R.id.progressContainer);
		_listContainer = v.findViewById(R.id.listContainer);

		_showsButton = (ImageButton)v.findViewById(R.id.showsButton);
		_showsButton.setOnClickListener(this);

		_clipsButton = (ImageButton)v.findViewById(R.id.clipsButton);
		_clipsButton.setOnClickListener(this);

		// Restores the selected tab from _showsMode, which keeps its value when only the view is
		// rebuilt.
		if (_showsMode) {
			_showsButton.setSelected(true);
		} else {
			_clipsButton.setSelected(true);
		}

		_favoritesButton = (ImageButton)v.findViewById(R.id.favoritesButton);
		_favoritesButton.setOnClickListener(this);

		if (_show.isFavorite()) {
			_favoritesButton.setSelected(true);
		}

		_appInfoProvider.loadImage(_show.getImageLink(), v.findViewById(R.id.showImage), AppInfoProvider.LoadImageProperty.IMAGE_DRAWABLE, AppInfoProvider.LOAD_IMAGE_SCREENSIZE, AppInfoProvider.LOAD_IMAGE_SCREENSIZE);
		
		View child = v.findViewById(R.id.backButton);
		// The back button and the name label may be absent from the layout, so both are looked up
		// with a null check.
		if (child != null) {
			child.setOnClickListener(this);
		}

		child = v.findViewById(R.id.showName);
		if (child != null) {
			((TextView) child).setText(_show.getShortName());
		}
		
		return v;
	}

	public void setListShown(boolean shown) {
		setListShown(shown, true);
	}

	public void setListShownNoAnimation(boolean shown) {
		setListShown(shown, false);
	}

	public void onListItemClick(ListView l, View v, int position, long id) {
		KiroFile item = _adapter.getItem(position);
		Log.d(TAG, "Item clicked: " + item.getTitle());
		// Gives the file its show's short name before the host opens it.
		item.setShowName(_show.getShortName());
		_appInfoProvider.showFile(item);
	}

	@Override
	public Loader<List<KiroFile>> onCreateLoader(int id, Bundle args) {
		return new KiroFileLoader(getActivity(), _showsMode ? KiroFileLoader.KiroFileType.SHOW : KiroFileLoader.KiroFileType.SHOW_CLIPS, _show.getId(), _appInfoProvider.getLoggedInUserId());
	}

	@Override
	public void onLoadFinished(Loader<List<KiroFile>> loader, List<KiroFile> data) {
		// Clears the old rows first; with null data the list is left empty.
		_adapter.clear();
		
		if (data != null) {
			for (KiroFile kiroFile : data) {
				_adapter.add(kiroFile);
			}
		}
		
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

	@Override
	public void onLoaderReset(Loader<List<KiroFile>> loader) {
		_adapter.clear();
	}

	private void setListShown(boolean shown, boolean animate) {
		if (_listShown != shown) {
			_listShown = shown;

			if (shown) {
				if (animate) {
					_progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
					_listContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
				}

				_progressContainer.setVisibility(View.GONE);
				_listContainer.setVisibility(View.VISIBLE);
			} else {
				if (animate) {
					_progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
					_listContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
				}

				_progressContainer.setVisibility(View.VISIBLE);
				_listContainer.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The shows and clips cases act only when the mode changes, so pressing the active tab
		// does not reload.
		switch (v.getId()) {
		case R.id.backButton:
			getFragmentManager().popBackStack();
			break;
			
		case R.id.showsButton:
			if (!_showsMode)
			{
				_showsMode = true;
				_showsButton.setSelected(true);
				_clipsButton.setSelected(false);
				// Sets the mode before restarting, since onCreateLoader reads _showsMode to pick
				// the file type.
				setListShown(false);
				getLoaderManager().restartLoader(0, null, this);
			}
			
			break;

		case R.id.clipsButton:
			if (_showsMode)
			{
				_showsMode = false;
				_showsButton.setSelected(false);
				_clipsButton.setSelected(true);
				setListShown(false);
				getLoaderManager().restartLoader(0, null, this);
			}
			
			break;
			
		case R.id.favoritesButton:
			doFavorites();
			
			break;
			
		default:
			break;
		}
	}

	private void doFavorites() {
		// Passes this fragment as the callback, so the toggle runs in onUserLoggedIn with the id
		// of the logged-in user.
		_appInfoProvider.userLogIn(this);
	}

	@Override
	public void onUserLoggedIn(String userId) {
		// Flips the local flag and the button state, then sends the matching add or remove call
		// for this user and show.
		if (_show.isFavorite()) {
			_show.setIsFavorite(false);
			_favoritesButton.setSelected(false);			
			_appInfoProvider.getKiroApi().removeFavoriteForUser(userId, _show.getId());
		} else {
			_show.setIsFavorite(true);
			_favoritesButton.setSelected(true);			
			_appInfoProvider.getKiroApi().addFavoriteForUser(userId, _show.getId());
		}
	}
	
	@Override
	public void onUserLogInCancelled() {
	}
}
