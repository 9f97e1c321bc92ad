package com.talvetix.KIROAM;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talvetix.view.HeightAnimation;

import java.util.HashMap;

/**
 * Bottom bar with five buttons, at most one of them selected, plus a Now Playing indicator that
 * collapses and expands.
 */
public class NavigationFragment extends Fragment implements View.OnClickListener {
  public enum NavigationItem { ONDEMAND, PLAYLIST, LIVENOW, TALKBACK, MORE }

  public static interface NavigationSupportActivity {
    void onNavigationItemSelected(NavigationItem navigationItem);
    void onNowPlayingClicked();
  }

  private NavigationSupportActivity _listener;
  private HashMap<NavigationItem, ImageButton> _navButtons = new HashMap<NavigationItem, ImageButton>(5);
  private View _alertIcon;
  private TextView _nowPlaying;
  /**
   * Measured once, at the first layout. _showAnimation and _hideAnimation stay null until then.
   */
  private int _shownHeight;
  private Animation _showAnimation;
  private Animation _hideAnimation;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    try {
      _listener = (NavigationSupportActivity)activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement NavigationSupportActivity.");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.navigation, container, false);

    _alertIcon = view.findViewById(R.id.alertIcon);

    _nowPlaying = (TextView)view.findViewById(R.id.nowPlaying);
    _nowPlaying.setOnClickListener(this);
    // Reads the indicator's natural height on the first layout, then removes itself. Otherwise the
    // collapse to 0 would trigger another layout and overwrite _shownHeight with 0.
    _nowPlaying.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @SuppressWarnings("deprecation")
      @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
      @Override
      public void onGlobalLayout() {
        _shownHeight = _nowPlaying.getHeight();
        // The listener removal method was renamed in API 16, so older devices use the deprecated
        // name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
          _nowPlaying.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        else
          _nowPlaying.getViewTreeObserver().removeGlobalOnLayoutListener(this);

        // collapse the indicator now that its full height is known
        _nowPlaying.getLayoutParams().height = 0;
        _nowPlaying.requestLayout();
        
        // setup animations
        _showAnimation = new HeightAnimation(_nowPlaying, 0, _shownHeight);
        // Both animations run for 1000 ms, between 0 and the measured height.
        _showAnimation.setDuration(1000);
        
        _hideAnimation = new HeightAnimation(_nowPlaying, _shownHeight, 0);
        _hideAnimation.setDuration(1000);
      }
    });

    initializeButtons(view);

    return view;
  }

  @Override
  public void onClick(View v) {
    // Every other clicked view is a nav button whose tag is its NavigationItem, set in
    // initializeButtons.
    if (v.getId() == R.id.nowPlaying)
      _listener.onNowPlayingClicked();
    else
      selectNavigationItem((NavigationItem)v.getTag(), true);
  }

  /**
   * Programmatic selection does not notify the listener, so a caller syncing the bar does not get
   * called back.
   */
  public void selectNavigationItem(NavigationItem navigationItem) {
    selectNavigationItem(navigationItem, false);
  }

  /**
   * HashMap order is unspecified, but selectNavigationItem keeps at most one button selected.
   * LIVENOW is returned when none is selected.
   */
  public NavigationItem getSelectedNavigationItem() {
    for (NavigationItem navigationItem : _navButtons.keySet()) {
      ImageButton button = _navButtons.get(navigationItem);
      if (button.isSelected())
        return navigationItem;
    }
    
    return NavigationItem.LIVENOW;
  }

  public void showAlertIcon(boolean visible) {
    _alertIcon.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
  }
  
  /**
   * Causes the Now Playing indicator to be displayed within the navigation bar
   * @param text The text to display in the Now Playing indicator
   */
  public void showNowPlaying(String text) {
    // update the text and make it visible
    _nowPlaying.setText(text);
    
    // The text is set first so it is in place while the indicator grows. Before the first layout
    // there is no animation yet.
    if (_showAnimation != null)
      _nowPlaying.startAnimation(_showAnimation);
  }
  
  /**
   * Causes the Now Playing indicator to be hidden.
   */
  public void hideNowPlaying() {
    // Before the first layout there is no animation yet; that layout collapses the indicator.
    if (_hideAnimation != null)
      _nowPlaying.startAnimation(_hideAnimation);
  }

  private void initializeButtons(View navBar) {
    //  ONDEMAND, PLAYLIST, LIVENOW, TALKBACK, MORE
    ImageButton button = (ImageButton)navBar.findViewById(R.id.onDemandButton);
    button.setOnClickListener(this);
    // onClick reads this tag to map the button back to its item.
    button.setTag(NavigationItem.ONDEMAND);
    _navButtons.put(NavigationItem.ONDEMAND, button);

    button = (ImageButton)navBar.findViewById(R.id.playlistButton);
    button.setOnClickListener(this);
    button.setTag(NavigationItem.PLAYLIST);
    _navButtons.put(NavigationItem.PLAYLIST, button);

    button = (ImageButton)navBar.findViewById(R.id.liveNowButton);
    button.setOnClickListener(this);
    button.setTag(NavigationItem.LIVENOW);
    _navButtons.put(NavigationItem.LIVENOW, button);

    button = (ImageButton)navBar.findViewById(R.id.talkBackButton);
    button.setOnClickListener(this);
    button.setTag(NavigationItem.TALKBACK);
    _navButtons.put(NavigationItem.TALKBACK, button);

    button = (ImageButton)navBar.findViewById(R.id.moreButton);
    button.setOnClickListener(this);
    button.setTag(NavigationItem.MORE);
    _navButtons.put(NavigationItem.MORE, button);
  }

  /**
   * Selects the given navigation item to be active and notifies the listener if notify is true
   * @param navigationItem The item to select
   * @param notify True if the listener should be notified, false if not 
   */
  private void selectNavigationItem(NavigationItem navigationItem, boolean notify) {
    for (NavigationItem key : _navButtons.keySet()) {
      if (key == navigationItem) {
        // this is the new item to select
        ImageButton button = _navButtons.get(key);
        // The listener fires only when the selection actually changes, so tapping the current item
        // does nothing.
        if (!button.isSelected()) {
          button.setSelected(true);
          if (notify)
            _listener.onNavigationItemSelected(key);
        }
      }
      else {
        // Deselecting every other button keeps at most one selected.
        _navButtons.get(key).setSelected(false);
      }
    }
  }
}
