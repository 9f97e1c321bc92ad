/*
 * Lists the on-demand clips for the logged-in user, loaded in the background by a loader, and asks
 * the host activity to show a clip when its row is tapped. The host must implement
 * AppInfoProvider, which supplies the user id for the loader and opens the chosen file. The list
 * stays hidden behind a progress indicator until the first load finishes.
 */
package com.talvetix.KIROAM;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import java.util.List;

public class OnDemandClipsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<KiroFile>> {
  private static final String TAG = OnDemandClipsFragment.class.getSimpleName();

  private KiroFileAdapter _adapter;
  private AppInfoProvider _appInfoProvider;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    try {
      _appInfoProvider = (AppInfoProvider)activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement AppInfoProvider.");
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    _adapter = new KiroFileAdapter(getActivity(), _appInfoProvider);
    setListAdapter(_adapter);
    setListShown(false);

    // initLoader reuses an existing loader with id 0, such as one kept across a configuration
    // change, instead of always starting a new load.
    getLoaderManager().initLoader(0, null, this);
  }

  /**
   * View type TYPE_ITEM is a file row, and any other type is a header.
   */
  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    // only want to respond to clicks on item views, item clicked on headers shouldn't do anything
    if (_adapter.getItemViewType(position) == KiroFileAdapter.TYPE_ITEM) {
      KiroFile kiroFile = _adapter.getItem(position);
      Log.d(TAG, "Item clicked: " + kiroFile.getTitle());
      _appInfoProvider.showFile(kiroFile);
    }
  }

  @Override
  public Loader<List<KiroFile>> onCreateLoader(int id, Bundle args) {
    return new KiroFileLoader(getActivity(), KiroFileLoader.KiroFileType.CLIPS, null, _appInfoProvider.getLoggedInUserId());
  }

  @Override
  public void onLoadFinished(Loader<List<KiroFile>> loader, List<KiroFile> files) {
    _adapter.setData(files);

    // The list should now be shown.
    if (isResumed()) {
      // The list animates in only when the fragment is resumed and on screen; otherwise it appears
      // without animation.
      setListShown(true);
    } else {
      setListShownNoAnimation(true);
    }
  }

  @Override
  public void onLoaderReset(Loader<List<KiroFile>> loader) {
    // The loader's data is about to be released, so the adapter is given null in place of it.
    _adapter.setData(null);
  }

}
