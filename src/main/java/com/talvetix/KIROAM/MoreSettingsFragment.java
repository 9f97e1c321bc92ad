/*
 * Settings screen that shows which account is signed in, with one label that toggles between
 * signing in and signing out. The host activity must implement AppInfoProvider, which holds the
 * account state. updateLabels reads the user's email from the provider and sets both labels and
 * _isSignedIn. Each click then chooses its action from that flag. Signing out refreshes the labels
 * at once, while signing in finishes later through onUserLoggedIn.
 */
package com.talvetix.KIROAM;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class MoreSettingsFragment extends Fragment implements View.OnClickListener, AppInfoProvider.UserLogInCallbacks {
  private AppInfoProvider _appInfoProvider;
  private TextView _signedInAsLabel;
  private TextView _signOutLabel;
  /**
   * Caches the result of the last updateLabels call; a null email counts as signed out.
   */
  private boolean _isSignedIn = false;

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
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.more_settings, container, false);

    View v = view.findViewById(R.id.backButton);
    if (v != null)
      v.setOnClickListener(this);

    v = view.findViewById(R.id.showName);
    if (v != null)
      ((TextView)v).setText(R.string.moreSettings);

    _signedInAsLabel = (TextView)view.findViewById(R.id.signedInAsLabel);
    _signOutLabel = (TextView)view.findViewById(R.id.signOutLabel);
    // Both labels must be looked up before updateLabels runs, because it sets their text directly.
    _signOutLabel.setOnClickListener(this);

    updateLabels();

    return view;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.backButton:
        getFragmentManager().popBackStack();
        break;
      case R.id.signOutLabel:
        doToggleSignOut();
        break;
    }
  }

  @Override
  public void onUserLoggedIn(String userId) {
    updateLabels();
  }

  @Override
  public void onUserLogInCancelled() {
    // do nothing, nothing has changed
  }

  private void doToggleSignOut() {
    if (_isSignedIn) {
      // sign out
      _appInfoProvider.userLogOut();
      // The labels are rebuilt from the provider's current email rather than set to fixed values,
      // so the flag and the text always follow whatever state the provider now reports.
      updateLabels();
    }
    else {
      // sign in
      _appInfoProvider.userLogIn(this);
    }
  }

  private void updateLabels() {
    String email = _appInfoProvider.getUserEmail();
    if (email == null) {
      // not signed in with an active account
      _isSignedIn = false;
      _signedInAsLabel.setText(R.string.settingsNotSignedIn);
      _signOutLabel.setText(R.string.signIn);
    }
    else {
      _isSignedIn = true;
      _signedInAsLabel.setText(getString(R.string.settingsSignedInAsFormat, email));
      _signOutLabel.setText(R.string.signOut);
    }
  }
}
