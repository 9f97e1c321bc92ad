/*
 * Lists the talkback shows in a custom layout with a back button and a title, and hands the tapped
 * show to the host activity. The host must implement AppInfoProvider: onAttach captures it,
 * onActivityCreated uses it to fetch the show list into the nested adapter, and the adapter uses
 * it to load each row's image. onCreateView must run before onActivityCreated so the progress and
 * list containers exist for the setListShown overrides, which switch between those containers with
 * optional fades.
 */
package com.talvetix.KIROAM;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class TalkBackAllShowsFragment extends ListFragment {
	
	private static final String TAG = TalkBackAllShowsFragment.class.getSimpleName();
	
	private KiroTalkbackShowAdapter _adapter;
	private AppInfoProvider _appInfoProvider;
	/**
	 * Starts true to match the list container being visible. setListShown compares the requested
	 * state against this and skips all work when it is unchanged.
	 */
	private boolean _listShown = true;
    private View _progressContainer;
    private View _listContainer;

	@Override
	public void onAttach(Activity activity) {
		Log.d(TAG, "onAttach");
		super.onAttach(activity);
		// Fails early with a descriptive ClassCastException if the host does not implement
		// AppInfoProvider, because list loading, row images and item clicks all call it.
		try {
			_appInfoProvider = (AppInfoProvider) activity;			
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement AppInfoProvider.");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		_adapter = new KiroTalkbackShowAdapter(getActivity(), _appInfoProvider);		
		setListAdapter(_adapter);
        // Because _listShown starts true, this returns without change unless the list was hidden
        // earlier.
        setListShown(true);
        // The provider's list is loaded synchronously right here, so the progress container is
        // never shown first.
        _adapter.setData(_appInfoProvider.getTalkbackShows());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.talkback_all_shows, container, false);
		_progressContainer = view.findViewById(R.id.progressContainer);
		_listContainer = view.findViewById(R.id.listContainer);

		// The back button and the title are both optional in the layout, and each is wired only if
		// it is found. Back pops the fragment back stack.
		View viewTmp = view.findViewById(R.id.backButton);
		if (viewTmp != null) {
			viewTmp.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getFragmentManager().popBackStack();		
				}
			});
		}
		viewTmp = view.findViewById(R.id.showName);
		if (viewTmp != null) {
			((TextView) viewTmp).setText(R.string.talkbackSelectShow);
		}
		return view;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Passes the tapped show to the host, which decides what screen follows.
		RadioShow show = _adapter.getItem(position); 
		_appInfoProvider.showTalkBackForShow(show);
	}

    /**
     * Control whether the list is being displayed.  You can make it not
     * displayed if you are waiting for the initial data to show in it.  During
     * this time an indeterminant progress indicator will be shown instead.
     * 
     * @param shown If true, the list view is shown; if false, the progress
     * indicator.  The initial value is true.
     */
    @Override
	public void setListShown(boolean shown) {
        setListShown(shown, true);
    }
    
    /**
     * Like {@link #setListShown(boolean)}, but no animation is used when
     * transitioning from the previous state.
     */
    @Override
	public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }
    
    /**
     * Both public overrides route here. Showing removes the progress view from layout (GONE) and
     * makes the list visible. Hiding makes the list INVISIBLE, so it keeps its space while the
     * progress view shows. Animations start before the visibility change so the fade plays across
     * it.
     */
    private void setListShown(boolean shown, boolean animate) {
        if (_listShown == shown) {
            return;
        }
        _listShown = shown;
        if (shown) {
            if (animate) {
            	_progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_out));
            	_listContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_in));
            }
        	_progressContainer.setVisibility(View.GONE);
        	_listContainer.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
            	_progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_in));
            	_listContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_out));
            }
        	_progressContainer.setVisibility(View.VISIBLE);
        	_listContainer.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Array-backed adapter that renders each show as an image plus a name in the
     * ondemand_shows_list_item layout.
     */
    public static class KiroTalkbackShowAdapter extends ArrayAdapter<RadioShow> {
		private final LayoutInflater _inflater;
		private AppInfoProvider _appInfoProvider;
		
		public KiroTalkbackShowAdapter(Context context, AppInfoProvider appInfoProvider) {
			super(context, R.layout.ondemand_shows_list_item);
			_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			_appInfoProvider = appInfoProvider;
		}
		
		/**
		 * Replaces the contents by clearing first and then adding in list order. A null list
		 * leaves the adapter empty.
		 */
		public void setData(List<RadioShow> data) {
			clear();
			if (data != null) {
				for (RadioShow item : data) {
					add(item);
				}
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a row only when the ListView offers no recycled view. In a recycled row,
			// the image and name are overwritten below.
			if (convertView == null) {
				convertView = _inflater.inflate(R.layout.ondemand_shows_list_item, parent, false);
			}
			RadioShow show = getItem(position);
			// Image loading is handed to the provider, with the row's image view as the target.
			_appInfoProvider.loadImage(show.getImageLink(), convertView.findViewById(R.id.showImage),
					AppInfoProvider.LoadImageProperty.IMAGE_DRAWABLE, 100, 64);
			((TextView) convertView.findViewById(R.id.showName)).setText(show.getName());
			return convertView;
		}
	}
}
