/*
 * Wraps a DiskLruCache of one value per key, capped at the given byte size, storing each bitmap
 * compressed with the given format and quality. put writes through an Editor and commits only when
 * compression succeeded; reads copy the whole entry into memory and decode it, optionally
 * downsampled. IOExceptions are logged and become no-ops, false or null instead of being thrown.
 * clearCache empties the cache and reopens it.
 */
package com.talvetix.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bitmaps kept on disk, in the app's cache directory under the given name, as compressed image
 * files in a DiskLruCache. Keys must suit DiskLruCache: lower-case letters, digits, '_' and '-'.
 */
public class DiskLruImageCache {
	private static final String TAG = DiskLruImageCache.class.getSimpleName();
	/**
	 * DiskLruCache records this in its journal and discards the existing entries when opened with
	 * a different value.
	 */
	private static final int APP_VERSION = 1;
	/**
	 * One file per entry, written and read as index 0.
	 */
	private static final int VALUE_COUNT = 1;
	
	private final File _directory;
	private final long _maxSize;
	private final CompressFormat _compressFormat;
	private final int _compressQuality;
	private DiskLruCache _diskCache;
	
	public DiskLruImageCache(Context context, String uniqueName, int diskCacheSize, 
										CompressFormat compressFormat, int quality) {
		_directory = new File(context.getCacheDir(), uniqueName);
		// Taken as an int, so the cap is at most Integer.MAX_VALUE bytes.
		_maxSize = diskCacheSize;
		_compressFormat = compressFormat;
		_compressQuality = quality;
		open();
	}
	
	private void open() {
		try {
			_diskCache = DiskLruCache.open(_directory, APP_VERSION, VALUE_COUNT, _maxSize);
		} catch (IOException e) {
			Log.e(TAG, "IOException opening the disk cache.", e);
		}
	}
	
	public void put(String key, Bitmap bitmap) {
		DiskLruCache.Editor editor = null;
		
		try {
			editor = _diskCache.edit(key);
			
			// Null while another edit of the same key is in progress.
			if (editor == null) {
				return;
			}
			
			OutputStream out = editor.newOutputStream(0);
			boolean written = bitmap.compress(_compressFormat, _compressQuality, out);
			// Closed before commit so every compressed byte is written to the entry first.
			out.close();
			
			if (written) {
				editor.commit();
				// flush writes the journal at once, so the new entry is recorded even if the
				// process ends soon after.
				_diskCache.flush();
			} else {
				// A failed compression leaves no partial entry behind.
				editor.abort();
			}
		} catch (IOException e) {
			Log.e(TAG, "IOException writing " + key, e);
			
			try {
				if (editor != null) {
					// abort releases the key so a later put can edit it again.
					editor.abort();
				}
			} catch (IOException ignored) { }
		}
	}
	
	public boolean containsKey(String key) {
		boolean contained = false;
		
		try {
			DiskLruCache.Snapshot snapshot = _diskCache.get(key);
			contained = (snapshot != null);
			
			if (snapshot != null) {
				// Closing the snapshot frees the file it holds open.
				snapshot.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "IOException reading " + key, e);
		}
		
		return contained;
	}
	
	/**
	 * The stored bitmap at its full size, or null when the key is missing.
	 */
	public Bitmap getBitmap(String key) {
		byte[] data = readBytes(key);
		
		return (data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length));
	}
	
	/**
	 * The stored bitmap reduced by the largest power of two that keeps it at least as wide and
	 * as tall as asked, or null when the key is missing.
	 */
	public Bitmap getBitmap(String key, int width, int height) {
		byte[] data = readBytes(key);
		
		if (data == null) {
			return null;
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// A bounds-only decode fills outWidth and outHeight without allocating any pixels.
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		
		int sampleSize = 1;
		// Example: stored 800x600, asked 200x150. 400>=200 and 300>=150 gives 2; 200>=200 and
		// 150>=150 gives 4; 100<200 stops, so it decodes at 4, as 200x150.
		while ((options.outWidth / (sampleSize * 2)) >= width 
				&& (options.outHeight / (sampleSize * 2)) >= height) {
			sampleSize *= 2;
		}
		
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
	
	private byte[] readBytes(String key) {
		DiskLruCache.Snapshot snapshot = null;
		
		try {
			snapshot = _diskCache.get(key);
			
			if (snapshot == null) {
				return null;
			}
			
			InputStream in = snapshot.getInputStream(0);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			
			// The whole entry is kept in memory so getBitmap can decode it twice, once for bounds
			// and once for pixels.
			return out.toByteArray();
		} catch (IOException e) {
			Log.e(TAG, "IOException reading " + key, e);
			return null;
		} finally {
			if (snapshot != null) {
				snapshot.close();
			}
		}
	}
	
	/**
	 * Deletes every stored file and starts again with an empty cache.
	 */
	public void clearCache() {
		try {
			// delete also closes the cache, so open must follow for later calls to work.
			_diskCache.delete();
		} catch (IOException e) {
			Log.e(TAG, "IOException clearing the disk cache.", e);
		}
		
		open();
	}
	
	public void close() {
		try {
			_diskCache.close();
		} catch (IOException e) {
			Log.e(TAG, "IOException closing the disk cache.", e);
		}
	}
}
