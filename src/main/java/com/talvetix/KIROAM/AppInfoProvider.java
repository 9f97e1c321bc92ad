package com.talvetix.KIROAM;

import android.support.v4.app.Fragment;
import android.view.View;

import com.facebook.android.Facebook;

import java.util.List;

/**
 * Defines what the hosting screen offers its fragments: the API client, user and login state, and
 * Facebook access. It also covers navigation to shows, files and fragments, the now-playing file
 * and how it is played, image loading into views, and event tagging. A login request finishes
 * through the callbacks passed to userLogIn. Live schedule results go to listeners added with
 * registerLiveScheduleListener and taken away with unregisterLiveScheduleListener.
 */
public interface AppInfoProvider {
	public static final int FACEBOOK_ACTIVITY_CODE = 7712;
	public static final int LOAD_IMAGE_SCREENSIZE = -88;
	public static final int LOAD_IMAGE_FULLSIZE = -15;
	
	public static enum LoadImageProperty { IMAGE_DRAWABLE, BACKGROUND };

	public KiroApi getKiroApi();
	public String getLoggedInUserId();
	public String getUserEmail();
	public Facebook getFacebookApi();
	public void showAllShows();
	public void showShow(KiroShow show);
	public void recordMessageForRadioShow(RadioShow show);
	public void showTalkBackForShow(RadioShow show);
	
	public interface UserLogInCallbacks {
		public void onUserLoggedIn(String userId);
		public void onUserLogInCancelled();
	}
	public void userLogIn(UserLogInCallbacks callbacks);
	public void userLogOut();
	
	public interface LiveScheduleLoadedListener {
		public void onLiveScheduleLoaded(LiveSchedule liveSchedule);
	}
	public void registerLiveScheduleListener(LiveScheduleLoadedListener listener);
	public void unregisterLiveScheduleListener(LiveScheduleLoadedListener listener);
	
	public void showFragment(Fragment fragment, String tag);
	public void showFile(KiroFile file);
	public void nowPlaying(KiroFile kiroFile, NowPlayingType nowPlayingType);
	public void nowStopped();
	public KiroFile getNowPlayingFile();
	public NowPlayingType getNowPlayingType();
	
	public static enum NowPlayingType {
		NONE,
		FILE,
		PLAYLIST,
		BOOKMARK,
		OTHER
	}
	
	public void loadImage(String imageUrl, View view, LoadImageProperty property, int width, int height);
	
	public void onNavigationItemSelected(NavigationFragment.NavigationItem navigationItem);
	public void tagEvent(String event);
	
	public List<RadioShow> getTalkbackShows();
}
