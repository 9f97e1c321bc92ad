/*
 * Shows the talkback screen for one show: its name, its image, and buttons to email the show, open
 * its Facebook or Twitter page in an in-app browser, record a message, or list all shows. The show
 * travels in the fragment arguments as a RadioShow Bundle plus a live flag; newInstance sets both
 * and onCreate reads them back before onCreateView uses them. In live mode on Honeycomb and later,
 * an action-bar item also opens all shows. Opening all shows or recording hides that item and
 * registers a back stack listener that restores it when the user comes back. All navigation and
 * recording requests go through the host AppInfoProvider captured in onAttach.
 */
package com.talvetix.KIROAM;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvetix.view.BrowserLarge;

public class TalkBackFragment extends ContentFragment implements View.OnClickListener {
	private RadioShow _show;
	private AppInfoProvider _appInfoProvider;
	/**
	 * Live mode swaps the back button for an all-shows button and enables the options menu.
	 */
	private boolean _isLive = false;
	/**
	 * True while another screen is stacked above this one, so onCreateOptionsMenu leaves the
	 * all-shows item out.
	 */
	private boolean _hideMenuItems = false;
	/**
	 * At most one listener is registered at a time. It removes itself when it restores the menu,
	 * and onDestroy removes one that is still pending.
	 */
	private FragmentManager.OnBackStackChangedListener _backStackListener;

	public static TalkBackFragment newInstance(RadioShow show, boolean isLive) {
		TalkBackFragment fragment = new TalkBackFragment();
		Bundle args = show.toBundle();
		// The extra key sits beside the show fields, and the RadioShow Bundle constructor ignores
		// it.
		args.putBoolean("talkbackIsLive", isLive);
		fragment.setArguments(args);
		return fragment;
	}

	public TalkBackFragment() {
		_navigationItem = NavigationFragment.NavigationItem.TALKBACK;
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
		Bundle args = getArguments();
		_show = new RadioShow(args);
		_isLive = args.getBoolean("talkbackIsLive");
		// The menu is requested only in live mode on API 11 and later, where
		// Activity.invalidateOptionsMenu, used below, exists.
		if (_isLive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setHasOptionsMenu(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.talkback, container, false);

		View viewTmp = view.findViewById(R.id.backButton);
		// The all-shows button is configured only when the layout has a back button. Live mode
		// hides the back button but keeps its space (INVISIBLE). Non-live mode removes the
		// all-shows button entirely (GONE).
		if (viewTmp != null) {
			if (_isLive) {
				viewTmp.setVisibility(View.INVISIBLE);
				viewTmp = view.findViewById(R.id.allShowsButton);
				viewTmp.setOnClickListener(this);
			}
			else {
				viewTmp.setOnClickListener(this);
				viewTmp = view.findViewById(R.id.allShowsButton);
				viewTmp.setVisibility(View.GONE);	
			}
		}
		viewTmp = view.findViewById(R.id.showName);
		if (viewTmp != null) {
			((TextView) viewTmp).setText(_show.getName());
		}
		// These four buttons are looked up without null checks, so the talkback layout must
		// contain them.
		view.findViewById(R.id.emailButton).setOnClickListener(this);
		view.findViewById(R.id.facebookButton).setOnClickListener(this);
		view.findViewById(R.id.twitterButton).setOnClickListener(this);
		view.findViewById(R.id.recordButton).setOnClickListener(this);

		_appInfoProvider.loadImage(_show.getImageLink(),
				view.findViewById(R.id.showImage),
				AppInfoProvider.LoadImageProperty.IMAGE_DRAWABLE,
				AppInfoProvider.LOAD_IMAGE_SCREENSIZE, AppInfoProvider.LOAD_IMAGE_SCREENSIZE);
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters a listener still waiting for the user to return, so it cannot call into this
		// fragment after destruction.
		if (_backStackListener != null) {
			getFragmentManager().removeOnBackStackChangedListener(_backStackListener);
			_backStackListener = null;
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// This runs again on each invalidateOptionsMenu, and _hideMenuItems keeps the item out
		// while all-shows or recording is on top.
		if (_isLive && !_hideMenuItems && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			inflater.inflate(R.menu.talkback_menu, menu);
			MenuItem item = menu.findItem(R.id.all_shows);
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The all-shows item is consumed and returns true; every other item goes to the
		// superclass.
		if (item.getItemId() == R.id.all_shows) {
			doAllShows();
		}
		else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			getFragmentManager().popBackStack();
			break;
		case R.id.allShowsButton:
			doAllShows();
			break;
		case R.id.emailButton:
			doEmailTheShow();
			break;
		case R.id.facebookButton:
			doFacebookForShow();
			break;
		case R.id.twitterButton:
			doTwitterForShow();
			break;
		case R.id.recordButton:
			doRecordForShow();
			break;
		default:
			break;
		}
	}
	
	public String getShowId() {
		return _show.getId();
	}

	private void doAllShows() {
		// Hides the menu item, then replaces any earlier listener with one that restores the item.
		if (_isLive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			_hideMenuItems = true;
			getActivity().invalidateOptionsMenu();
			if (_backStackListener != null) {
				getFragmentManager().removeOnBackStackChangedListener(_backStackListener);
			}
			// Shows the menu items again once the back stack shrinks below its first recorded size
			_backStackListener = new FragmentManager.OnBackStackChangedListener() {
				// A value of -1 means no change has been seen yet. The first callback stores the
				// count it sees, for example 2. A later callback with a smaller count, for example
				// 1, restores the item and unregisters the listener.
				private int _count = -1;
				@Override
				public void onBackStackChanged() {
					int count = getFragmentManager().getBackStackEntryCount();
					if (_count < 0) {
						_count = count;
					}
					else if (_count > count ) {
						_hideMenuItems = false;
						getActivity().invalidateOptionsMenu();
						getFragmentManager().removeOnBackStackChangedListener(this);
						_backStackListener = null;
					}
				}
			};
			getFragmentManager().addOnBackStackChangedListener(_backStackListener);
		}
		// Runs in every mode; the menu bookkeeping above applies only to live mode on API 11 and
		// later.
		_appInfoProvider.showAllShows();		
	}

	private void doEmailTheShow() {
		String emails = _show.getEmailContact();
		if (emails != null && emails.length() > 0) {
			Intent emailIntent;

			// A comma-separated list goes to ACTION_SEND with the addresses in an EXTRA_EMAIL
			// array. split keeps any spaces around each address, so "a, b" gives "a" and " b".
			if (emails.contains(",")) {
				emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(Intent.EXTRA_TEXT, "");
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.talkbackEmailSubject));				
				emailIntent.putExtra(Intent.EXTRA_EMAIL, emails.split(","));				
			} else {
				// A single address becomes a mailto URI with the encoded subject as a query
				// parameter, handled by ACTION_SENDTO.
				emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + emails + "?subject=" + Uri.encode(getString(R.string.talkbackEmailSubject))));
			}
			startActivity(Intent.createChooser(emailIntent, getString(R.string.talkbackEmail)));			
		}
	}

	private void doFacebookForShow() {
		launchBrowser(_show.getFacebookLink());
	}

	private void doTwitterForShow() {
		launchBrowser(_show.getTwitterLink());
	}
	
	private void launchBrowser(String link) {
		// A null or empty link does nothing. The browser activity receives the link, the show name
		// as its title and an exit animation id. overridePendingTransition must follow
		// startActivity for the entry slide to apply.
		if (link != null && link.length() > 0) {		
			Intent browserIntent = new Intent(getActivity(), BrowserLarge.class);
			browserIntent.putExtra("link", link);
			browserIntent.putExtra("title", _show.getName());
			browserIntent.putExtra("anim", R.anim.slide_out_right);
			startActivity(browserIntent);
			getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.do_nothing);
		}		
	}

	private void doRecordForShow() {
		// Recording happens only for shows whose talkback attribute was exactly "1".
		if (_show.usesTalkback()) {
			if (_isLive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				_hideMenuItems = true;
				getActivity().invalidateOptionsMenu();
				if (_backStackListener != null) {
					getFragmentManager().removeOnBackStackChangedListener(_backStackListener);
				}
				// Ignores the first back stack change (the push), restores the menu items on the next one
				_backStackListener = new FragmentManager.OnBackStackChangedListener() {
					// The first callback, taken as the recording screen being pushed, only sets
					// _start. The next callback restores the menu item and unregisters the
					// listener.
					private boolean _start = false;
					@Override
					public void onBackStackChanged() {
						if (!_start) {
							_start = true;
						}
						else {
							_hideMenuItems = false;
							getActivity().invalidateOptionsMenu();
							getFragmentManager().removeOnBackStackChangedListener(this);
							_backStackListener = null;
						}
					}
				};
				getFragmentManager().addOnBackStackChangedListener(_backStackListener);
			}
			// The record request goes to the host in every mode, as long as the show uses
			// talkback.
			_appInfoProvider.recordMessageForRadioShow(_show);
		}
	}
}
