/*
 * Shows file search results in a list, with a progress indicator while a search runs. Submitting
 * the search field stores the trimmed text in _keyWords and restarts loader 0, whose loader is
 * built from _keyWords. The finished list goes to the adapter, and the fragment swaps the progress
 * container for the list container. The host activity, as AppInfoProvider, supplies the logged-in
 * user id and opens a clicked file.
 */
package com.talvetix.KIROAM;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class OnDemandSearchFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<KiroFile>> {
	private final static String TAG = OnDemandSearchFragment.class.getSimpleName();

	private AppInfoProvider _appInfoProvider;
	private KiroFileAdapter _adapter;
	/**
	 * Takes the focus from the search field so that the field loses it once a search is submitted.
	 */
	private View _searchContent;
	private View _progressContainer;
	private View _listContainer;
	/**
	 * Starts true so the setListShown(false) call in onActivityCreated changes state and shows the
	 * progress view.
	 */
	private boolean _listShown = true;

	/**
	 * Holds the last submitted search text; onCreateLoader reads it, so it must be set before the
	 * loader restarts.
	 */
	private String _keyWords = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The host activity must implement AppInfoProvider; any other activity fails here at
		// attach time with a message naming it.
		try {
			_appInfoProvider = (AppInfoProvider) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement AppInfoProvider.");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated");
		
		super.onActivityCreated(savedInstanceState);
		
		_adapter = new KiroFileAdapter(getActivity(), _appInfoProvider);
		setListAdapter(_adapter);
		
		// Shows the progress view until the first load reports back through onLoadFinished.
		setListShown(false);
		
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");

		View v = inflater.inflate(R.layout.ondemand_search, container, false);
		
		_searchContent = v.findViewById(R.id.searchContents);
		_progressContainer = v.findViewById(R.id.progressContainer);
		_listContainer = v.findViewById(R.id.listContainer);
		
		EditText searchField = (EditText) v.findViewById(R.id.searchField);
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;
				
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Remove focus from the edittext.
					_searchContent.requestFocus();

					// Hiding the keyboard is posted so it runs after the focus change above has
					// been handled.
					_searchContent.post(new Runnable() {
						@Override
						public void run() {
							InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							inputManager.hideSoftInputFromWindow(_searchContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						}
					});

					performSearch(v.getText().toString());
					
					result = true;
				}
				
				return result;
			}
		});
		
		// Remove focus from the search field.
		searchField.clearFocus();
		
		return v;
	}

	public void setListShown(boolean shown) {
		setListShown(shown, true);
	}

	public void setListShownNoAnimation(boolean shown) {
		setListShown(shown, false);
	}

	/**
	 * Positions whose view type is not TYPE_ITEM are ignored, so only file rows open anything.
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Only items of view type TYPE_ITEM are files.
		if (_adapter.getItemViewType(position) == KiroFileAdapter.TYPE_ITEM) {
			KiroFile item = _adapter.getItem(position);
			Log.d(TAG, "Item clicked: " + item.getTitle());

			_appInfoProvider.showFile(item);
		}
	}

	public void setEmptyText(CharSequence text) {
		// The list's empty view must be a TextView, or this cast throws.
		TextView tv = (TextView) getListView().getEmptyView();
		tv.setText(text);
	}

	@Override
	public Loader<List<KiroFile>> onCreateLoader(int id, Bundle args) {
		return new KiroFileLoader(getActivity(), KiroFileLoader.KiroFileType.SEARCH, _keyWords, _appInfoProvider.getLoggedInUserId());
	}

	@Override
	public void onLoadFinished(Loader<List<KiroFile>> loader, List<KiroFile> data) {
		_adapter.setData(data);

		if (data == null || data.size() == 0) {
			// A blank search leaves the empty view without text; a search with words and no hits
			// shows the no-results message.
			if (_keyWords == null || _keyWords.length() == 0) {
				setEmptyText("");
			} else {
				setEmptyText(getString(R.string.onDemandNoResults));
			}
		}
		
		// Fades in only while the fragment is resumed; otherwise, as during recreation, the list
		// is switched in at once.
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

	@Override
	public void onLoaderReset(Loader<List<KiroFile>> loader) {
		_adapter.setData(null);
	}

	private void setListShown(boolean shown, boolean animate) {
		// A call with the current state does nothing, so a repeated call never replays the fade
		// animations.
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

	private void performSearch(String query) {
		Log.d(TAG, "Search: " + query);

		// The trimmed text becomes the new keywords, so "  news " is searched as "news".
		if (query != null) {
			query = query.trim();
		}
		
		// Text from the editor action is never null, so each submit reloads, even one that repeats
		// the previous words.
		if ((_keyWords != null && !_keyWords.equals(query))
				|| (query != null)) {
			_keyWords = query;
			setListShown(false);
			getLoaderManager().restartLoader(0, null, this);
		}
	}
}
