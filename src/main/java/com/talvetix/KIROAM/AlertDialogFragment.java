/*
 * Builds a one- or two-button alert dialog from arguments that a newInstance factory stores, so
 * the text survives fragment recreation. One factory takes resource ids for the title and message,
 * the other takes literal strings. onCreateDialog reads both kinds back and prefers the string.
 * Button clicks go to an optional listener set after creation, or otherwise just dismiss the
 * fragment.
 */
package com.talvetix.KIROAM;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class AlertDialogFragment extends DialogFragment {

	/**
	 * This is not stored in the arguments, so a fragment the system recreates starts with no
	 * listener and its buttons only dismiss.
	 */
	private AlertDialogFragmentListener _listener = null;
	
	public static AlertDialogFragment newInstance(int messageResource,
			boolean showCancel) {
		// A title id of 0 means the dialog gets no title.
		return AlertDialogFragment.newInstance(0, messageResource, showCancel);
	}

	public static AlertDialogFragment newInstance(int titleResource,
			int messageResource, boolean showCancel) {
		AlertDialogFragment alert = new AlertDialogFragment();
		Bundle args = new Bundle(3);
		args.putInt("titleResource", titleResource);
		args.putInt("messageResource", messageResource);
		args.putBoolean("showCancel", showCancel);
		alert.setArguments(args);

		return alert;
	}
	
	public static AlertDialogFragment newInstance(String title, String message, boolean showCancel) {
		AlertDialogFragment alert = new AlertDialogFragment();
		Bundle args = new Bundle(3);
		args.putString("titleString", title);
		args.putString("messageString", message);
		args.putBoolean("showCancel", showCancel);
		alert.setArguments(args);

		return alert;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// Each factory writes only one kind of key, and keys it did not write read back as 0 or
		// null. The checks below use this to tell which factory was used.
		int titleResource = args.getInt("titleResource");
		String titleString = args.getString("titleString");
		int messageResource = args.getInt("messageResource");
		String messageString = args.getString("messageString");
		boolean showCancel = args.getBoolean("showCancel");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setPositiveButton(R.string.alertDialogOK,
						new DialogInterface.OnClickListener() {
					@Override
							public void onClick(DialogInterface dialog, int id) {
								if (_listener != null) {
									_listener.onAlertDialogPositiveButton(AlertDialogFragment.this);
								}
								else {
									AlertDialogFragment.this.dismiss();
								}
								
							}
						});

		// Example: the string factory leaves titleResource at 0, so a null title string gives no
		// title at all.
		if (titleString != null) {
			builder.setTitle(titleString);
		}
		else if (titleResource != 0) {
			builder.setTitle(titleResource);
		}

		if (messageString != null) {
			builder.setMessage(messageString);
		}
		else if (messageResource != 0) {
			builder.setMessage(messageResource);
		}

		// Without showCancel the dialog has only the OK button.
		if (showCancel) {
			builder.setNegativeButton(R.string.alertDialogCancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (_listener != null) {
								_listener.onAlertDialogNegativeButton(AlertDialogFragment.this);
							}
							else {
								AlertDialogFragment.this.dismiss();
							}
						}
					});
		}

		return builder.create();
	}
	
	public interface AlertDialogFragmentListener {
		public void onAlertDialogPositiveButton(AlertDialogFragment fragment);
		public void onAlertDialogNegativeButton(AlertDialogFragment fragment);
	}

	public void setAlertDialogFragmentListener(AlertDialogFragmentListener listener) {
		_listener = listener;
	}
}
