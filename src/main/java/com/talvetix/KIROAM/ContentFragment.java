/*
 * Base for content screens. On each resume it highlights its own navigation item in the navigation
 * bar, and skips this when the layout has no such bar. Subclasses set _navigationItem.
 */
package com.talvetix.KIROAM;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class ContentFragment extends Fragment {

	protected NavigationFragment.NavigationItem _navigationItem = null;
	
	public void onResume() {
		super.onResume();
		
		// update selected navigation item
		FragmentManager fragmentManager = getFragmentManager();
		NavigationFragment navigationFragment = (NavigationFragment)fragmentManager.findFragmentById(R.id.navigationBar);
		if (navigationFragment != null) {
			navigationFragment.selectNavigationItem(_navigationItem);
		}
	}
	
}
