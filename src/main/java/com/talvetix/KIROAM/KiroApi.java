/*
 * Wraps the app's remote web API: each public method builds a GET URL from string resources plus
 * query parameters, then hands it to a LoadDataTask together with a callback for the response.
 * Only authorizeUser reads the response body; it parses JSON and reports the user ID through
 * AuthorizeUserListener. All other calls treat a null response as failure and only log it, so
 * callers get no result. The stored Context is used only to read URL and key resources.
 */
package com.talvetix.KIROAM;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.talvetix.loader.LoadDataTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KiroApi {
  private static final String TAG = KiroApi.class.getSimpleName();

  /**
   * Receives the user ID parsed by authorizeUser, or null if the response was missing, unparsable,
   * rejected, or had no id.
   */
  public interface AuthorizeUserListener {
    void onFinishAuthorizeUser(String userId);
  }

  /**
   * Used only to look up the base URLs and the auth key from string resources.
   */
  private Context _context;

  public KiroApi(Context context) {
    _context = context;
  }

  public void authorizeUser(String username, String password, final AuthorizeUserListener listener) {
    // appendQueryParameter encodes each value, so usernames or passwords with spaces or '&' stay
    // within their own parameter.
    String url = Uri.parse(_context.getString(R.string.authUserUrl))
        .buildUpon()
        .appendQueryParameter("auth_key", _context.getString(R.string.authKey))
        .appendQueryParameter("user", username)
        .appendQueryParameter("password", password)
        .build()
        .toString();
    new LoadDataTask(url, new LoadDataTask.LoadDataCallback() {
      @Override
      public void onDataLoaded(String data) {
        // Stays null unless every check below passes, so null is the single failure signal sent to
        // the listener.
        String userId = null;
        if (data != null) {
          try {
            JSONObject json = new JSONObject(data);
            // Each has() check comes before getBoolean, because getBoolean throws JSONException
            // for a missing key; a present but non-boolean value still throws and is handled by
            // the catch below.
            if (json.has("auth_key") && json.getBoolean("auth_key")) {
              if (json.has("loginValid") && json.getBoolean("loginValid")) {
                if (json.has("id")) {
                  userId = json.getString("id");
                } else {
                  Log.e(TAG, "No ID value in auth response: " + data);
                }
              } else {
                Log.w(TAG, "Login is not valid.");
              }
            } else {
              Log.e(TAG, "Auth key is not valid.");
            }
          } catch (JSONException e) {
            Log.e(TAG, "JSONException parsing auth response.", e);
          }
        }
        // The listener is optional, and when present it is called on both success and failure, so
        // callers must handle a null ID.
        if (listener != null) {
          listener.onFinishAuthorizeUser(userId);
        }
      }
    }).execute();
  }

  /**
   * Sends only the user and a local timestamp; no file or show ID is passed.
   */
  public void addBookmarkForUser(String userId) {
    String url = Uri.parse(_context.getString(R.string.apiUrl))
        .buildUpon()
        .appendPath("add_bookmark_espn.php")
        .appendQueryParameter("user", userId)
        .appendQueryParameter("timestamp", getTimestamp())
        .build()
        .toString();
    new LoadDataTask(url, new LoadDataTask.LoadDataCallback() {
      @Override
      public void onDataLoaded(String data) {
        // A null response is the only failure checked here; any body the server returns is
        // ignored.
        if (data == null) {
          Log.e(TAG, "Failed to add bookmark.");
        }
      }
    }).execute();
  }

  /**
   * Unlike the add calls, no timestamp parameter is sent.
   */
  public void removeBookmarkForUser(String userId, String bookmarkId) {
    String url = Uri.parse(_context.getString(R.string.apiUrl))
        .buildUpon()
        .appendPath("remove_bookmark.php")
        .appendQueryParameter("user", userId)
        .appendQueryParameter("bookmarkid", bookmarkId)
        .build()
        .toString();
    new LoadDataTask(url, new LoadDataTask.LoadDataCallback() {
      @Override
      public void onDataLoaded(String data) {
        if (data == null) {
          Log.e(TAG, "Failed to remove bookmark.");
        }
      }
    }).execute();
  }

  public void reorderBookmarksForUser(String userId, List<KiroFile> files) {
    // Joins the IDs in list order with commas, with no leading separator: IDs 12, 7, 30 give
    // "12,7,30". An empty list gives an empty rank value.
    StringBuilder fileIds = new StringBuilder();
    String sep = "";
    for (KiroFile file : files) {
      fileIds.append(sep)
          .append(file.getId());
      sep = ",";
    }
    // The position of each ID in the rank string is the new order, so the caller's list order is
    // what gets saved.
    String url = Uri.parse(_context.getString(R.string.apiUrl))
        .buildUpon()
        .appendPath("reorder_bookmarks.php")
        .appendQueryParameter("user", userId)
        .appendQueryParameter("rank", fileIds.toString())
        .build()
        .toString();
    new LoadDataTask(url, new LoadDataTask.LoadDataCallback() {
      @Override
      public void onDataLoaded(String data) {
        if (data == null) {
          Log.e(TAG, "Failed to reorder bookmarks.");
        }
      }
    }).execute();
  }

  /**
   * Adds the show to the user's favorites, stamped with the current local time.
   */
  public void addFavoriteForUser(String userId, String showId) {
    String url = Uri.parse(_context.getString(R.string.apiUrl))
        .buildUpon()
        .appendPath("add_favorite.php")
        .appendQueryParameter("user", userId)
        .appendQueryParameter("show", showId)
        .appendQueryParameter("timestamp", getTimestamp())
        .build()
        .toString();
    new LoadDataTask(url, new LoadDataTask.LoadDataCallback() {
      @Override
      public void onDataLoaded(String data) {
        if (data == null) {
          Log.e(TAG, "Failed to add favorite.");
        }
      }
    }).execute();
  }

  /**
   * Sends the same parameters as addFavoriteForUser to the removal endpoint.
   */
  public void removeFavoriteForUser(String userId, String showId) {
    String url = Uri.parse(_context.getString(R.string.apiUrl))
        .buildUpon()
        .appendPath("remove_favorite.php")
        .appendQueryParameter("user", userId)
        .appendQueryParameter("show", showId)
        .appendQueryParameter("timestamp", getTimestamp())
        .build()
        .toString();
    new LoadDataTask(url, new LoadDataTask.LoadDataCallback() {
      @Override
      public void onDataLoaded(String data) {
        if (data == null) {
          Log.e(TAG, "Failed to remove favorite.");
        }
      }
    }).execute();
  }

  /**
   * Passes the file ID as "audioid", the same name the removal and recommend calls use.
   */
  public void addFileToPlaylistForUser(String userId, String fileId) {
    String url = Uri.parse(_context.getString(R.string.apiUrl))
        .buildUpon()
        .appendPath("add_playlist.php")
        .appendQueryParameter("user", userId)
        .appendQueryParameter("audioid", fileId)
        .appendQueryParameter("timestamp", getTimestamp())
        .build()
        .toString();
    new LoadDataTask(url, new LoadDataTask.LoadDataCallback() {
      @Override
      public void onDataLoaded(String data) {
        if (data == null) {
          Log.e(TAG, "Failed to add to playlist.");
        }
      }
    }).execute();
  }

  public void removeFileFromPlaylistForUser(String userId, String fileId) {
    String url = Uri.parse(_context.getString(R.string.apiUrl))
        .buildUpon()
        .appendPath("remove_playlist.php")
        .appendQueryParameter("user", userId)
        .appendQueryParameter("audioid", fileId)
        .build()
        .toString();
    new LoadDataTask(url, new LoadDataTask.LoadDataCallback() {
      @Override
      public void onDataLoaded(String data) {
        if (data == null) {
          Log.e(TAG, "Failed to remove from playlist.");
        }
      }
    }).execute();
  }

  /**
   * Builds the rank string exactly as reorderBookmarksForUser does and posts it to the playlist
   * endpoint.
   */
  public void reorderPlaylistForUser(String userId, List<KiroFile> files) {
    StringBuilder fileIds = new StringBuilder();
    String sep = "";
    for (KiroFile file : files) {
      fileIds.append(sep)
          .append(file.getId());
      sep = ",";
    }
    String url = Uri.parse(_context.getString(R.string.apiUrl))
        .buildUpon()
        .appendPath("reorder_playlist.php")
        .appendQueryParameter("user", userId)
        .appendQueryParameter("rank", fileIds.toString())
        .build()
        .toString();
    new LoadDataTask(url, new LoadDataTask.LoadDataCallback() {
      @Override
      public void onDataLoaded(String data) {
        if (data == null) {
          Log.e(TAG, "Failed to reorder playlist.");
        }
      }
    }).execute();
  }

  /**
   * Takes no user ID, so only the file is identified to the server.
   */
  public void recommendFile(String fileId) {
    String url = Uri.parse(_context.getString(R.string.apiUrl))
        .buildUpon()
        .appendPath("add_recommend.php")
        .appendQueryParameter("audioid", fileId)
        .build()
        .toString();
    new LoadDataTask(url, new LoadDataTask.LoadDataCallback() {
      @Override
      public void onDataLoaded(String data) {
        if (data == null) {
          Log.e(TAG, "Failed to recommend file.");
        }
      }
    }).execute();
  }

  /**
   * Builds a new formatter on every call and uses the device's default time zone and locale, e.g.
   * "2024-03-05 14:07:09".
   */
  @SuppressLint("SimpleDateFormat")
  private String getTimestamp() {
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    return dateFormat.format(new Date());
  }
}
