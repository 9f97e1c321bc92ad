/*
 * Offers three ways into login in a title-less dialog and reports exactly one LogInChoice to the
 * hosting activity, which must implement LogInChoicesDialogListener. A button tap and a cancel
 * both end in a single onFinishLogInChoicesDialog call. The don't-want-to-register button and
 * cancelling both map to CANCEL.
 */
package com.talvetix.KIROAM;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

public class LogInChoicesDialog extends DialogFragment implements OnClickListener {
	
	public enum LogInChoice {
		CANCEL,
		HAVE_ACCOUNT,
		NEW_ACCOUNT
	}
	
	public interface LogInChoicesDialogListener {
		void onFinishLogInChoicesDialog(LogInChoice choice);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.login_choice_dialog, container);
		view.findViewById(R.id.haveAccountButton).setOnClickListener(this);
		view.findViewById(R.id.newAccountButton).setOnClickListener(this);
		view.findViewById(R.id.dontWantToRegisterButton).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// CANCEL is the default because the don't-want-to-register button has no case of its own
		// and falls through to it.
		LogInChoice choice = LogInChoice.CANCEL;
		switch (v.getId()) {
		case R.id.haveAccountButton:
			choice = LogInChoice.HAVE_ACCOUNT;
			break;
		case R.id.newAccountButton:
			choice = LogInChoice.NEW_ACCOUNT;
			break;
		}
		// The dialog is dismissed before the host is told, so the host can open the next dialog
		// without this one on screen.
		dismiss();
		LogInChoicesDialogListener activity = (LogInChoicesDialogListener)getActivity();
		activity.onFinishLogInChoicesDialog(choice);		
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Back key or an outside touch reports CANCEL, the same as the don't-want-to-register
		// button.
		super.onCancel(dialog);
		LogInChoicesDialogListener activity = (LogInChoicesDialogListener)getActivity();
		activity.onFinishLogInChoicesDialog(LogInChoice.CANCEL);		
	}

}
