package com.fendario.android.lib.cityguide.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.common.utils.FIFOMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Loads pictures by URL: from the memory cache, from the media storage folder (the file named
 * getImageFormatedName(url)) or, when absent, from the network.
 */
public class ImageManagerHelper {

	private static final int MEMORY_CACHE_SIZE = 20;
	private static final int CONNECT_TIMEOUT = 10000;
	private static final Pattern EXTENSION = Pattern.compile("\\.[a-zA-Z0-9]{1,4}$");

	protected FIFOMap<String, Bitmap> mMemoryCache;

	public ImageManagerHelper() {
		init();
	}

	/**
	 * Sizes the memory cache; subclasses give it their own size.
	 */
	protected void init() {
		mMemoryCache = new FIFOMap<String, Bitmap>(MEMORY_CACHE_SIZE);
	}

	/**
	 * Told on the UI thread once a download ends, with a null bitmap on failure.
	 */
	public interface IImageDownloader {
		public void onMediaLoaded(Bitmap bitmap, String url, Object tag);
	}

	/**
	 * The name a picture is stored under: the URL without scheme and host, each character other
	 * than a letter or digit turned into '_', then the URL's own extension.
	 * Example: http://host/photos/my.png gives photos_my_png.png.
	 */
	public static String getImageFormatedName(String url) {
		String name = url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/]*", "").replaceFirst("^/+", "");
		Matcher extension = EXTENSION.matcher(name);
		return name.replaceAll("[^a-zA-Z0-9]", "_") + (extension.find() ? extension.group() : "");
	}

	/**
	 * Deletes a file of the media folder, given its formatted name.
	 */
	public static boolean deleteImageFromStorage(String formatedName) {
		return new File(getMediaDir(), formatedName).delete();
	}

	public String getLocalImagePath(String url) {
		return getMediaDir().getAbsolutePath() + "/" + getImageFormatedName(url);
	}

	/**
	 * The picture from the memory cache or the stored file, or null. Never goes to the network.
	 */
	public Bitmap getLocally(String url) {
		if (url == null) {
			return null;
		}
		Bitmap bitmap = getFromMemoryCache(url);
		if (bitmap == null) {
			bitmap = decodeFile(getLocalImagePath(url));
		}
		return bitmap;
	}

	/**
	 * Like getLocally, but keeps the decoded thumbnail in the memory cache for the next rows.
	 */
	public Bitmap getThumbnailLocallyForListView(String url) {
		Bitmap bitmap = getLocally(url);
		if (bitmap != null) {
			putInMemoryCache(url, bitmap);
		}
		return bitmap;
	}

	/**
	 * Downloads the picture in the background, stores it (saveLocally) and/or keeps it in the
	 * memory cache, then tells the listener with the given tag.
	 */
	public void getRemotely(final String url, final Object tag, final boolean isSavedLocally, final boolean isCachedInMemory,
			final IImageDownloader listener) {
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap bitmap = null;
				try {
					ByteArrayBuffer data = synchronousRequest(url);
					bitmap = BitmapFactory.decodeByteArray(data.buffer(), 0, data.length());
					if (bitmap != null && isSavedLocally) {
						saveLocally(url, bitmap);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null && isCachedInMemory) {
					putInMemoryCache(url, bitmap);
				}
				if (listener != null) {
					listener.onMediaLoaded(bitmap, url, tag);
				}
			}
		}.execute();
	}

	/**
	 * Downloads the whole response. Not for the UI thread; any failure is thrown.
	 */
	public ByteArrayBuffer synchronousRequest(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		try {
			InputStream is = new BufferedInputStream(connection.getInputStream(), 8192);
			ByteArrayBuffer data = new ByteArrayBuffer(8192);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = is.read(buffer)) != -1) {
				data.append(buffer, 0, read);
			}
			is.close();
			return data;
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Writes the downloaded bytes unchanged to the local path of the URL.
	 */
	public void saveLocally(String url, ByteArrayBuffer data) throws IOException {
		FileOutputStream fos = new FileOutputStream(getLocalImagePath(url));
		try {
			fos.write(data.buffer(), 0, data.length());
		} finally {
			fos.close();
		}
	}

	/**
	 * Writes a decoded picture to the local path of the URL (PNG for a .png name, else JPEG).
	 */
	protected void saveLocally(String url, Bitmap bitmap) {
		String path = getLocalImagePath(url);
		try {
			FileOutputStream fos = new FileOutputStream(path);
			try {
				bitmap.compress(path.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 80, fos);
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The stored file of the URL as bytes, for an upload.
	 */
	public byte[] getMediaFromStorageInBytes(String url) throws IOException {
		File file = new File(getLocalImagePath(url));
		byte[] data = new byte[(int) file.length()];
		FileInputStream fis = new FileInputStream(file);
		try {
			int offset = 0;
			int read;
			while (offset < data.length && (read = fis.read(data, offset, data.length - offset)) != -1) {
				offset += read;
			}
		} finally {
			fis.close();
		}
		return data;
	}

	private static File getMediaDir() {
		return CGContext.getInstance().mStorageManager.mMediaDir;
	}

	private Bitmap decodeFile(String path) {
		if (!new File(path).exists()) {
			return null;
		}
		try {
			return BitmapFactory.decodeFile(path);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}
	}

	private Bitmap getFromMemoryCache(String url) {
		synchronized (mMemoryCache) {
			return mMemoryCache.get(url);
		}
	}

	private void putInMemoryCache(String url, Bitmap bitmap) {
		synchronized (mMemoryCache) {
			mMemoryCache.put(url, bitmap);
		}
	}
}
