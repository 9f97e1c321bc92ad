/*
 * Loads the user's shows through a loader and lists them with letter header rows. onAttach takes
 * the activity as AppInfoProvider, onActivityCreated builds the adapter and starts loader 0,
 * onCreateLoader makes a KiroShowLoader for the logged-in user, and onLoadFinished fills the
 * adapter and swaps the progress view for the list. Taps and image loading both go through
 * AppInfoProvider.
 */
package com.talvetix.KIROAM;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Lists the on-demand shows in alphabetical order under a header row for each first letter. A tap
 * on a show opens its page. The hosting activity must implement AppInfoProvider.
 */
public class OnDemandShowsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<KiroShow>> {
	
	private KiroShowAdapter _adapter;
	private AppInfoProvider _appInfoProvider;
	private View _progressContainer;
	private View _listContainer;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The cast fails at attach rather than at first use, with a message that names the
		// activity.
		try {
			_appInfoProvider = (AppInfoProvider) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement AppInfoProvider.");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ondemand_shows, container, false);
		
		_progressContainer = view.findViewById(R.id.progressContainer);
		_listContainer = view.findViewById(R.id.listContainer);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		_adapter = new KiroShowAdapter(getActivity(), _appInfoProvider);
		setListAdapter(_adapter);
		
		// initLoader reuses an existing loader 0, for example after a configuration change, so its
		// last result is delivered again instead of loading anew.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Header rows are disabled through isEnabled, so ListView only reports clicks on show rows
		// here.
		_appInfoProvider.showShow(_adapter.getItem(position));
	}

	@Override
	public Loader<List<KiroShow>> onCreateLoader(int id, Bundle args) {
		return new KiroShowLoader(getActivity(), _appInfoProvider.getLoggedInUserId());
	}

	@Override
	public void onLoadFinished(Loader<List<KiroShow>> loader, List<KiroShow> shows) {
		_adapter.setData(shows);
		
		_progressContainer.setVisibility(View.GONE);
		_listContainer.setVisibility(View.VISIBLE);
	}

	@Override
	public void onLoaderReset(Loader<List<KiroShow>> loader) {
		// The loader's data is going away, so the adapter is emptied rather than left holding its
		// shows.
		_adapter.setData(null);
	}
	
	/**
	 * Show rows and, for each first letter, a header row that sorts in before the shows it heads.
	 */
	public static class KiroShowAdapter extends ArrayAdapter<KiroShow> {
		private static final int TYPE_SHOW = 0;
		private static final int TYPE_HEADER = 1;
		
		private final LayoutInflater _inflater;
		private AppInfoProvider _appInfoProvider;
		
		public KiroShowAdapter(Context context, AppInfoProvider appInfoProvider) {
			super(context, R.layout.ondemand_shows_list_item);
			_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			_appInfoProvider = appInfoProvider;
		}
		
		public void setData(List<KiroShow> shows) {
			// Cleared first, so a null list leaves the adapter empty.
			clear();
			
			if (shows != null) {
				// Headers go into a copy, leaving the loader's own list untouched.
				ArrayList<KiroShow> rows = new ArrayList<KiroShow>(shows);
				ArrayList<String> letters = new ArrayList<String>();
				
				for (KiroShow show : shows) {
					// Upper-cased in Locale.US so grouping does not change with the device locale;
					// for example "bebop" and "Blues" share one "B" header, added only for the
					// first of them.
					String letter = show.getAlphaName().substring(0, 1).toUpperCase(Locale.US);
					
					if (!letters.contains(letter)) {
						letters.add(letter);
						rows.add(KiroShow.showSectionHeader(letter));
					}
				}
				
				// Orders headers and shows together by KiroShow's own ordering.
				Collections.sort(rows);
				
				for (KiroShow row : rows) {
					add(row);
				}
			}
		}
		
		@Override
		public int getViewTypeCount() {
			// Two view types make ListView recycle header views only into header rows and show
			// views only into show rows, which the casts in getView rely on.
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			// A row counts as a header when its id is "0".
			return "0".equals(getItem(position).getId()) ? TYPE_HEADER : TYPE_SHOW;
		}
		
		@Override
		public boolean isEnabled(int position) {
			return getItemViewType(position) == TYPE_SHOW;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			KiroShow show = getItem(position);
			
			if (getItemViewType(position) == TYPE_HEADER) {
				if (convertView == null) {
					convertView = _inflater.inflate(R.layout.listview_section_item, parent, false);
				}
				// The section layout's root view is the TextView itself.
				((TextView) convertView).setText(show.getAlphaName());
			} else {
				if (convertView == null) {
					convertView = _inflater.inflate(R.layout.ondemand_shows_list_item, parent, false);
				}
				// Asks AppInfoProvider to load the show's image into showImage as a drawable at
				// 100 by 64.
				_appInfoProvider.loadImage(show.getImageLink(), convertView.findViewById(R.id.showImage),
						AppInfoProvider.LoadImageProperty.IMAGE_DRAWABLE, 100, 64);
				((TextView) convertView.findViewById(R.id.showName)).setText(show.getShortName());
			}
			
			return convertView;
		}
	}
}
