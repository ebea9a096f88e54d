/*
 * Loads images into views. A URL already in the cache is set at once on the calling thread.
 * Otherwise one of this loader's three worker threads downloads and decodes it, caches the bitmap
 * and posts setImageBitmap to the main thread.
 */
package uk.co.telbeto.www.telbeto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads images off the UI thread, keeps them in a memory cache by URL and sets them on their
 * views on the UI thread.
 */
public class ImageLoader {
	/**
	 * Static, so every loader shares it; synchronized because worker threads write to it while the
	 * UI thread reads.
	 */
	private static Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private ExecutorService executorService = Executors.newFixedThreadPool(3);
	private Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		executorService.submit(new Runnable() {
			public void run() {
				try {
					InputStream is = new URL(url).openStream();
					final Bitmap b = BitmapFactory.decodeStream(is);
					is.close();
					// A stream that does not decode gives null, which is not cached and leaves the
					// view unchanged, so a later call for that URL downloads it again.
					if (b != null) {
						memoryCache.put(url, b);
						handler.post(new Runnable() {
							public void run() {
								imageView.setImageBitmap(b);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
