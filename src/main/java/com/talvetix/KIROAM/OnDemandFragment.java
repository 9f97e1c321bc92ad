/*
 * Hosts one of four list fragments under a row of buttons: a click passes the button's id to
 * showList, which swaps the child fragment and marks that button selected. _selectedButtonId
 * survives view recreation, so a recreated view reselects the last choice while the child fragment
 * manager keeps the list itself.
 */
package com.talvetix.KIROAM;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvetix.KIROAM.NavigationFragment.NavigationItem;

/**
 * The On Demand tab: four buttons choose the list shown below them (recommended files, shows,
 * clips or search), and the button of the list shown is selected.
 */
public class OnDemandFragment extends ContentFragment implements View.OnClickListener {
	private static final int[] BUTTON_IDS = { R.id.onDemandRecommendedButton, R.id.onDemandShowsButton,
											R.id.onDemandClipsButton, R.id.onDemandSearchButton };
	
	private View _view;
	/**
	 * Starts on Recommended, which is also showList's fallback for any id it does not know.
	 */
	private int _selectedButtonId = R.id.onDemandRecommendedButton;
	
	public OnDemandFragment() {
		_navigationItem = NavigationItem.ONDEMAND;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		_view = inflater.inflate(R.layout.ondemand, container, false);
		
		// All four buttons share this fragment as their listener; onClick tells them apart by view
		// id.
		for (int buttonId : BUTTON_IDS) {
			_view.findViewById(buttonId).setOnClickListener(this);
		}
		
		// The list shown before stays in the child fragment manager; only the first view gets one.
		if (getChildFragmentManager().findFragmentById(R.id.onDemandContentHolder) == null) {
			showList(_selectedButtonId);
		} else {
			selectButton(_selectedButtonId);
		}
		
		return _view;
	}

	@Override
	public void onClick(View v) {
		showList(v.getId());
	}
	
	private void showList(int buttonId) {
		Fragment fragment;
		
		switch (buttonId) {
		case R.id.onDemandShowsButton:
			fragment = new OnDemandShowsFragment();
			break;
		case R.id.onDemandClipsButton:
			fragment = new OnDemandClipsFragment();
			break;
		case R.id.onDemandSearchButton:
			fragment = new OnDemandSearchFragment();
			break;
		default:
			fragment = new OnDemandRecommendedFragment();
			break;
		}
		
		// The child fragment manager ties the list's lifetime to this fragment, and replace drops
		// whichever list was shown before.
		getChildFragmentManager().beginTransaction()
				.replace(R.id.onDemandContentHolder, fragment).commit();
		selectButton(buttonId);
	}
	
	/**
	 * Reads _view, so it is only called once onCreateView has inflated it.
	 */
	private void selectButton(int buttonId) {
		_selectedButtonId = buttonId;
		
		for (int id : BUTTON_IDS) {
			_view.findViewById(id).setSelected(id == buttonId);
		}
	}
}
