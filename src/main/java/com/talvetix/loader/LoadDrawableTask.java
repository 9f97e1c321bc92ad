/*
 * Downloads an image with the Apache HTTP client on a background thread and decodes it into a
 * Drawable. On the UI thread it puts the image into an optional ImageView and reports it to an
 * optional callback. The tag given at construction is returned unchanged with the result, so a
 * shared callback can tell which request finished.
 */
package com.talvetix.loader;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class LoadDrawableTask extends AsyncTask<Void, Void, Drawable> {
	private static final String TAG = LoadDrawableTask.class.getSimpleName();	
	private String _drawableLink;
	private ImageView _imageView;
	private Object _tag;
	private LoadDrawableCallback _callback;
	
	public LoadDrawableTask(String drawableLink, ImageView imageView) {
		// Short form with no tag and no callback; only the ImageView is updated.
		this(drawableLink, imageView, null, null);
	}
	
	public LoadDrawableTask(String drawableLink, ImageView imageView, Object tag, LoadDrawableCallback callback) {
		_drawableLink = drawableLink;
		_imageView = imageView;
		_tag = tag;
		_callback = callback;
	}

	@Override
	protected Drawable doInBackground(Void... params) {
		return loadDrawableFromUrl(_drawableLink);
	}
	
	@Override
	protected void onPostExecute(Drawable result) {
		if (result != null && _imageView != null) {
			_imageView.setImageDrawable(result);
		}
		
		if (_callback != null) {
			_callback.onDrawableLoaded(_tag, result);
		}
	}
		
	protected Drawable loadDrawableFromUrl(String url) {
		Drawable drawable = null;
		InputStream inputStream = null;
		
		try {
			HttpGet httpRequest = new HttpGet(new URL(url).toURI());
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpRequest);
			HttpEntity entity = response.getEntity();

			// The whole response body is read into memory before decoding.
			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
			inputStream = bufHttpEntity.getContent();
			drawable = Drawable.createFromStream(inputStream, "");
		} catch (Exception exception) {
			Log.e(TAG, "Exception while loading drawable.", exception);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ioe) {
					Log.e(TAG, "IOException closing stream.", ioe);
				}
			}
		}

		return drawable;
	}
	
		
	public interface LoadDrawableCallback {
		public void onDrawableLoaded(Object tag, Drawable drawable);
	}
	
}
