/*
 * Replacement for the image loader library the screens use (not served): it downloads and
 * decodes a picture off the UI thread and sets it on the view on the UI thread, unless the view
 * was bound to another URL meanwhile.
 */
package com.google.android.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

public final class ImageLoader {

	/** The URL each view was bound to last. */
	private static final Map<ImageView, String> bindings = new WeakHashMap<ImageView, String>();

	public interface Callback {
		void onImageLoaded(ImageView view, String url);

		void onImageError(ImageView view, String url, Throwable error);
	}

	public void bind(BaseAdapter adapter, ImageView view, String url) {
		bind(view, url, null);
	}

	public void bind(final ImageView view, final String url, final Callback callback) {
		synchronized (bindings) {
			bindings.put(view, url);
		}
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... params) {
				try {
					InputStream in = new URL(url).openStream();
					try {
						Bitmap bitmap = BitmapFactory.decodeStream(in);
						return bitmap != null ? bitmap : new IOException("not a picture: " + url);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					return e;
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				synchronized (bindings) {
					if (!url.equals(bindings.get(view)))
						return;
				}
				if (result instanceof Bitmap) {
					view.setImageBitmap((Bitmap) result);
					if (callback != null)
						callback.onImageLoaded(view, url);
				} else if (callback != null) {
					callback.onImageError(view, url, (Throwable) result);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
