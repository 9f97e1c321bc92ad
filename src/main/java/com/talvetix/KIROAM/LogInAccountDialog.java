/*
 * Shows a title-less sign-in dialog with email and password fields and reports the result to the
 * hosting activity, which must implement LogInAccountDialogListener or the cast in each callback
 * throws. Sign-in first checks that both fields are non-empty and then that the email matches the
 * platform email pattern. If either check fails, it shows an alert and leaves this dialog open.
 * Forgot password, back and cancel all go through finishWithNoSignIn, so the activity gets the
 * boolean overload instead of credentials.
 */
package com.talvetix.KIROAM;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

public class LogInAccountDialog extends DialogFragment implements OnClickListener {

	/**
	 * The two overloads let the host tell a credential submission from an exit without one; the
	 * boolean is true only for the forgot-password button.
	 */
	public interface LogInAccountDialogListener {
		void onFinishLogInAccountDialog(String emailAddress, String password);
		void onFinishLogInAccountDialog(boolean forgotPassword);
	}
	
	/**
	 * Bound in onCreateView and read by doSignIn, so sign-in only works once the view exists.
	 */
	private EditText _emailField;
	private EditText _passwordField;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.login_account_dialog, container);
		view.findViewById(R.id.signInButton).setOnClickListener(this);
		view.findViewById(R.id.forgotPasswordButton).setOnClickListener(this);
		view.findViewById(R.id.backButton).setOnClickListener(this);
		_emailField = (EditText)view.findViewById(R.id.emailField);
		_passwordField = (EditText)view.findViewById(R.id.passwordField);
		// Focusing the email field and asking for a visible soft keyboard lets the user start
		// typing as soon as the dialog appears.
		_emailField.requestFocus();
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.signInButton:
			doSignIn();
			break;
		case R.id.forgotPasswordButton:
			dismiss();
			finishWithNoSignIn(true);
			break;
		// Any other registered id, which here is only the back button, closes the dialog without
		// signing in.
		default:
			dismiss();
			finishWithNoSignIn(false);
			break;
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancel comes from the back key or a touch outside; it is reported as a plain exit, not
		// as forgot password.
		super.onCancel(dialog);
		finishWithNoSignIn(false);
	}
	
	private void doSignIn() {
		// length() counts characters, so a field holding only spaces passes this check and is sent
		// on as typed.
		if (_emailField.length() == 0 || _passwordField.length() == 0) {
			AlertDialogFragment alert = AlertDialogFragment.newInstance(R.string.loginIncompleteAccountInfo, false);
			alert.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
				@Override
				public void onAlertDialogPositiveButton(AlertDialogFragment dialog) {
					dialog.dismiss();
				}
				@Override
				public void onAlertDialogNegativeButton(AlertDialogFragment dialog) {
					dialog.dismiss();
				}
			});
			alert.show(getFragmentManager(), "alert");
		} else {
			if (!validateEmail(_emailField.getText().toString())) {
				AlertDialogFragment alert = AlertDialogFragment.newInstance(R.string.loginInvalidEmail, false);
				alert.show(getFragmentManager(), "alert");
			} else {
				// Dismissing before notifying means the dialog is already closing when the
				// activity reacts to the credentials.
				dismiss();
				LogInAccountDialogListener activity = (LogInAccountDialogListener)getActivity();
				activity.onFinishLogInAccountDialog(_emailField.getText().toString(), _passwordField.getText().toString());
			}
		}
	}
	
	private void finishWithNoSignIn(boolean forgotPassword) {
		LogInAccountDialogListener activity = (LogInAccountDialogListener)getActivity();
		activity.onFinishLogInAccountDialog(forgotPassword);		
	}
	
	private boolean validateEmail(String emailAddress) {
		return Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches();
	}
}
