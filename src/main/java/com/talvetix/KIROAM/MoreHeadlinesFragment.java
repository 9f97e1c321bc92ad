/*
 * Loads headline items with a FeedLoader from a configured feed link and lists them, each row
 * showing date, title and description; tapping a row opens its link in BrowserLarge. A progress
 * container shows until the load finishes, then the list container takes its place, with a fade
 * only when the fragment is resumed. The public setListShown methods are routed to a private
 * version that works on this layout's own progressContainer and listContainer.
 */
package com.talvetix.KIROAM;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetix.loader.FeedLoader;
import com.talvetix.view.BrowserLarge;

import java.util.List;

public class MoreHeadlinesFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<FeedItem>> {

	private View _progressContainer;
	private View _listContainer;
	private FeedItemAdapter _adapter;
	/**
	 * Starts as true so the first setListShown(false) passes the change check and actually swaps
	 * in the progress view.
	 */
	private boolean _listShown = true;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		_adapter = new FeedItemAdapter(getActivity());
		// The adapter is attached before initLoader because onLoadFinished can run straight away
		// when the loader already holds data.
		setListAdapter(_adapter);
		setListShown(false);
		// Id 0 is the only loader here; initLoader reuses an existing one across configuration
		// changes instead of fetching again.
		getLoaderManager().initLoader(0, null, this);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.more_headlines, container, false);
    	// These containers must exist before onActivityCreated calls setListShown, which runs
    	// after this method.
    	_progressContainer = view.findViewById(R.id.progressContainer);
    	_listContainer = view.findViewById(R.id.listContainer);
    	View v = view.findViewById(R.id.backButton);
    	if (v != null) {
    		v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	    			getFragmentManager().popBackStack();
				}
    		});
    	}
    	v = view.findViewById(R.id.showName);
    	if (v != null) {
    		((TextView)v).setText(R.string.moreLatestHeadlines);
    	}
    	return view;
    }
	
	/**
	 * Overrides ListFragment's version so its show calls work on this layout's containers.
	 */
	public void setListShown(boolean shown) {
		setListShown(shown, true);
	}
	
	public void setListShownNoAnimation(boolean shown) {
		setListShown(shown, false);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		FeedItem feedItem = _adapter.getItem(position);
		launchBrowser(feedItem.getLink());
	}

	@Override
	public Loader<List<FeedItem>> onCreateLoader(int id, Bundle args) {
		return new FeedLoader(getActivity(), getString(R.string.moreLatestHeadlinesFeedLink));
	}

	@Override
	public void onLoadFinished(Loader<List<FeedItem>> loader, List<FeedItem> data) {
		_adapter.setData(data);
		// Fade only when resumed; a result delivered while the screen is still starting switches
		// instantly.
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

	@Override
	public void onLoaderReset(Loader<List<FeedItem>> loader) {
		// The loader's data is about to become invalid, so the adapter drops its items.
		_adapter.clear();
	}
	
	private void setListShown(boolean shown, boolean animate) {
		// Asking for the state already shown does nothing, so repeated calls do not restart the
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
				// INVISIBLE, not GONE, keeps the list container taking up its layout space while
				// hidden.
				_listContainer.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	private void launchBrowser(String link) {
		if (link != null && link.length() > 0) {
			Intent i = new Intent(getActivity(), BrowserLarge.class);
			i.putExtra("link", link);
			i.putExtra("anim", R.anim.slide_out_right);
			startActivity(i);
			getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.do_nothing);
		}		
	}

	public static class FeedItemAdapter extends ArrayAdapter<FeedItem> {
		private final LayoutInflater _inflater;
		
		public FeedItemAdapter(Context context) {
			super(context, R.layout.more_headlines_list_item);
			_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public void setData(List<FeedItem> data) {
			clear();
			// Null data leaves the list cleared and empty rather than throwing.
			if (data != null) {
				for (FeedItem item : data) {
					add(item);
				}
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// Recycled rows are reused, and all three texts are set on every call, so no text from
			// an earlier row is left behind.
			if (convertView == null) {
				view = _inflater.inflate(R.layout.more_headlines_list_item, parent, false);
			} else {
				view = convertView;
			}
			
			FeedItem item = getItem(position);
			((TextView)view.findViewById(R.id.itemDate)).setText(item.getDate());
			((TextView)view.findViewById(R.id.itemTitle)).setText(item.getTitle());
			((TextView)view.findViewById(R.id.itemDescription)).setText(item.getDescription());
			return view;
		}
	}
}
