/*
 * Shows the splash layout as a dialog fragment: onCreate picks a full-screen, title-less style and
 * makes it non-cancelable, and onCreateView only inflates the layout.
 */
package com.talvetix.KIROAM;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The full-screen splash that MainActivity shows at start and dismisses after four seconds.
 * It can't be cancelled, so back does nothing while it is up.
 */
public class SplashDialogFragment extends DialogFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// setStyle must run before the dialog is created, which is why it sits in onCreate.
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		setCancelable(false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.splash, container, false);
	}
}
