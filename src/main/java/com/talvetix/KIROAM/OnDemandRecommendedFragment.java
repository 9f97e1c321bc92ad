/*
 * Lists recommended files for the logged-in user, loading them in the background through a loader
 * and opening a tapped file through the host activity. onActivityCreated installs an empty
 * adapter, hides the list and starts loader 0; onCreateLoader builds a recommended-type
 * KiroFileLoader for the current user id, onLoadFinished fills the adapter and reveals the list,
 * and onLoaderReset empties it. The host must implement AppInfoProvider, which also loads each
 * row's banner image.
 */
package com.talvetix.KIROAM;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class OnDemandRecommendedFragment
	extends ListFragment
	implements LoaderManager.LoaderCallbacks<List<KiroFile>>
{
//*********************************************************** Constant Values
	private final static String TAG = OnDemandRecommendedFragment.class.getSimpleName();

//********************************************************** Member Variables
	private AppInfoProvider _appInfoProvider;
	private KiroFileRecommendedAdapter _adapter;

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
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		_adapter = new KiroFileRecommendedAdapter(getActivity(), _appInfoProvider);
		
		setListAdapter(_adapter);
		
		// The list stays hidden behind the progress indicator until the first load finishes.
		setListShown(false);
		
		// initLoader reuses an existing loader 0 and delivers its last result if one exists, as
		// after a configuration change, instead of loading again.
		getLoaderManager().initLoader(0, null, this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.ListFragment#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	public void onListItemClick(ListView listView, View v, int position, long id)
	{
		KiroFile file = _adapter.getItem(position);
		
		Log.d(TAG, "Item clicked: " + file.getTitle());
		
		_appInfoProvider.showFile(file);
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
	 */
	@Override
	public Loader<List<KiroFile>> onCreateLoader(int id, Bundle args)
	{
		// The user id is read only when the loader is created, so a later login does not change
		// what this loader fetches.
		return new KiroFileLoader(getActivity(),
									KiroFileLoader.KiroFileType.RECOMMENDED,
									null,
									_appInfoProvider.getLoggedInUserId());
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content.Loader, java.lang.Object)
	 */
	@Override
	public void onLoadFinished(Loader<List<KiroFile>> loader,
								List<KiroFile> data)
	{
		_adapter.setData(data);
		
        // The reveal is animated only when resumed; during a restore the list appears at once.
        if(isResumed())
        {
            setListShown(true);
        }
        else
        {
            setListShownNoAnimation(true);
        }
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.content.Loader)
	 */
	@Override
	public void onLoaderReset(Loader<List<KiroFile>> loader)
	{
		// Drops the rows, since the loader's data is being released.
		_adapter.setData(null);
	}

//************************************************************ Inner Classes
	/////////////////////////////////////////////// Kiro File Recommended Adapter
	public static class KiroFileRecommendedAdapter
		extends ArrayAdapter<KiroFile>
	{
		private final LayoutInflater _inflater;
		private AppInfoProvider _appInfoProvider;
		
		public KiroFileRecommendedAdapter(Context context,
											AppInfoProvider appInfoProvider)
		{
			super(context, R.layout.ondemand_recommended_list_item);
			
			_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			_appInfoProvider = appInfoProvider;
		}
		
		/////////////////////////////////////////////////// Set Data
		public void setData(List<KiroFile> data)
		{
			// Replaces the whole list; null just clears it. Each clear and add notifies the list
			// by default.
			clear();
			if(null != data)
			{
				for(KiroFile file : data)
					add(file);
			}
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final View view;
			// Reuses a recycled row when given; the image request and both texts are set again
			// below so it shows this position's file.
			if(convertView == null)
			{
				view = _inflater.inflate(R.layout.ondemand_recommended_list_item,
											parent,
											false);
			}
			else
			{
				view = convertView;
			}
			
			KiroFile file = getItem(position);
			
			_appInfoProvider.loadImage(file.getImageLink(),
										view.findViewById(R.id.imageBanner),
										AppInfoProvider.LoadImageProperty.IMAGE_DRAWABLE,
										AppInfoProvider.LOAD_IMAGE_SCREENSIZE,
										AppInfoProvider.LOAD_IMAGE_SCREENSIZE);
			
			TextView textView = (TextView)view.findViewById(R.id.showName);
			textView.setText(file.getShowName());
			
			textView = (TextView)view.findViewById(R.id.fileTitle);
			textView.setText(file.getTitle());
			
			return view;
		}
		
	}
}
