/*
 * Shows an AlertDialog whose title and items come from the two resource ids that newInstance
 * stores in the fragment arguments, and reports the position of the tapped item to an optional
 * listener.
 */
package com.talvetix.KIROAM;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ListDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
	/**
	 * Both values are resource ids: title is a string resource, and list is an array resource
	 * passed to setItems.
	 */
	public static ListDialogFragment newInstance(int title, int list) {
	    final ListDialogFragment fragment = new ListDialogFragment();
	        
	    final Bundle args = new Bundle(2);
	    args.putInt("title", title);
	    args.putInt("list", list);
	    fragment.setArguments(args);

	    return fragment;
	}
	
	/**
	 * The listener is held only in this field, not in the arguments, so a fragment recreated by
	 * the system has none until it is set again.
	 */
	private ListDialogFragmentListener _listener;
	
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final  Bundle args = getArguments();
		final int title = args.getInt("title");
		final int list = args.getInt("list");
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
	                .setTitle(title)
	                .setItems(list, this);

	    return builder.create();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// With no listener the click just dismisses the dialog; with one, the listener receives
		// this fragment and the item position.
		if (_listener != null)
			_listener.onListDialogResult(this, which);
		else
			dismiss();
	}
	
	public void setListDialogFragmentListener(ListDialogFragmentListener listener) {
		_listener = listener;
	}
	
	public interface ListDialogFragmentListener {
        public void onListDialogResult(ListDialogFragment source, int which);
    }
}
