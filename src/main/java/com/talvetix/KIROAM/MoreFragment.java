/*
 * A menu screen whose buttons open in-app screens through the activity's showFragment, open links
 * in the BrowserLarge activity, open the dialer, or open an email chooser. The hosting activity
 * must implement AppInfoProvider, which onAttach checks. Most taps are logged first through its
 * tagEvent under a "More_" name. A long press on the banner shows the app and library version in a
 * toast.
 */
package com.talvetix.KIROAM;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.talvetix.KIROAM.NavigationFragment.NavigationItem;
import com.talvetix.view.BrowserLarge;

import java.util.Locale;

public class MoreFragment extends ContentFragment implements OnClickListener, OnLongClickListener {

	/**
	 * Application meta-data key read by onLongClick for the library version number.
	 */
	public static final String MEDIA_LIBRARY_VERSION = "com.quavaren.medialibrary.version";
	private AppInfoProvider _appInfoProvider;
	
	public MoreFragment() {
		// _navigationItem is inherited from ContentFragment and is set in the constructor, so it
		// is in place before the fragment is attached.
		_navigationItem = NavigationItem.MORE;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			_appInfoProvider = (AppInfoProvider)activity;
		} catch (ClassCastException e) {
			// Rethrown with a message naming the activity, so the failure shows which host lacks
			// the interface.
			throw new ClassCastException(activity.toString() + " must implement AppInfoProvider.");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.more, container, false);
		
		view.findViewById(R.id.onAirScheduleButton).setOnClickListener(this);
		view.findViewById(R.id.websiteButton).setOnClickListener(this);
		view.findViewById(R.id.scoresButton).setOnClickListener(this);
		view.findViewById(R.id.telephoneButton).setOnClickListener(this);
		view.findViewById(R.id.myNorthwestButton).setOnClickListener(this);
		view.findViewById(R.id.latestHeadlinesButton).setOnClickListener(this);
		view.findViewById(R.id.settingsButton).setOnClickListener(this);
		view.findViewById(R.id.alarmButton).setOnClickListener(this);
		view.findViewById(R.id.facebookButton).setOnClickListener(this);
		view.findViewById(R.id.twitterButton).setOnClickListener(this);
		view.findViewById(R.id.quavarenWeb).setOnClickListener(this);
		view.findViewById(R.id.quavarenEmail).setOnClickListener(this);
		view.findViewById(R.id.moreBanner).setOnLongClickListener(this);
		
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.onAirScheduleButton:
			_appInfoProvider.tagEvent("More_OnAirSchedule");
			// The button's own label becomes the title passed to showFragment.
			_appInfoProvider.showFragment(new MoreOnAirScheduleFragment(), ((Button)v).getText().toString());
			break;
		case R.id.websiteButton:
			_appInfoProvider.tagEvent("More_Website");
			launchBrowser(getString(R.string.moreWebsiteLink), getString(R.string.moreWebsite), false);
			break;
		case R.id.scoresButton:
			_appInfoProvider.tagEvent("More_Scores");
			launchBrowser(getString(R.string.moreScoresLink), getString(R.string.moreScores), false);
			break;
		case R.id.telephoneButton:
			_appInfoProvider.tagEvent("More_Telephone");
			callNumber(getString(R.string.moreTelephoneNumber));
			break;
		case R.id.myNorthwestButton:			
			launchBrowser(getString(R.string.moreMyNorthwestLink), getString(R.string.moreMyNorthwest), false);
			break;
		case R.id.latestHeadlinesButton:
			_appInfoProvider.tagEvent("More_Headlines");
			_appInfoProvider.showFragment(new MoreHeadlinesFragment(), ((Button)v).getText().toString());
			break;
		case R.id.settingsButton:
			_appInfoProvider.showFragment(new MoreSettingsFragment(), ((Button)v).getText().toString());
			break;
		case R.id.alarmButton:
			_appInfoProvider.tagEvent("More_Alarm");
			_appInfoProvider.showFragment(new MoreAlarmFragment(), getString(R.string.alarmTitle));
			break;
		case R.id.facebookButton:
			// A null title makes launchBrowser leave out the "title" extra.
			launchBrowser(getString(R.string.moreFacebookLink), null, false);
			break;
		case R.id.twitterButton:
			launchBrowser(getString(R.string.moreTwitterLink), null, false);
			break;
		case R.id.quavarenWeb:
			// This is the only link that asks the browser to hide its title bar.
			launchBrowser(getString(R.string.quavarenWebLink), null, true);
			break;
		case R.id.quavarenEmail:
			doSendQuavarenEmail();
			break;
		}
	}
	
	@Override
	public boolean onLongClick(View v) {
		// Returning true marks the long press as handled; it turns false only when the package
		// lookup fails.
		boolean result = true;
		try {
			PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
			// Bundle.getInt returns 0 when the key is absent, which prints as M00.
			int mediaLibraryVersion = packageInfo.applicationInfo.metaData.getInt(MEDIA_LIBRARY_VERSION);
			// Locale.US keeps the digits ASCII; for example versionName "2.1", versionCode 45 and
			// library version 7 give "Version 2.1 (45/M07)".
			String version = String.format(Locale.US, "Version %s (%d/M%02d)", packageInfo.versionName, packageInfo.versionCode, mediaLibraryVersion);
			Toast.makeText(getActivity(), version, Toast.LENGTH_LONG).show();
		} catch (NameNotFoundException e) {
			result = false;
		}
		return result;
	}
	
	private void doSendQuavarenEmail() {
		// Only the subject is URI-encoded, so spaces and ampersands in it survive inside the
		// mailto query.
		Uri data = Uri.parse("mailto:" + getString(R.string.quavarenEmail)
				+ "?subject=" + Uri.encode(getString(R.string.emailShareSubject)));
		// ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, data);
		startActivity(Intent.createChooser(emailIntent, getString(R.string.sendEmailChooser)));
	}

	private void launchBrowser(String link, String title, boolean hideTitleBar) {
		// A null or empty link does nothing, so buttons whose link string is empty are inert.
		if (link != null && link.length() > 0) {
			Intent i = new Intent(getActivity(), BrowserLarge.class);
			i.putExtra("link", link);
			if (title != null) i.putExtra("title", title);
			if (hideTitleBar)
				i.putExtra("hideTitle", true);
			// The exit animation resource id is handed to BrowserLarge, and
			// overridePendingTransition below sets the opening slide while do_nothing holds this
			// screen still.
			i.putExtra("anim", R.anim.slide_out_right);
			startActivity(i);
			getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.do_nothing);
		}
	}

	private void callNumber(String number) {
		// ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
		startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
	}
}
