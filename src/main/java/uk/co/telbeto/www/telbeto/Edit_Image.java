/*
 * Shows an image item either from the static imgBitmap, when one is set, or by downloading it with
 * LoadImage on a background thread. A successful download is stored back into imgBitmap before it
 * is shown; a failed one ends in the image-not-found alert.
 */
package uk.co.telbeto.www.telbeto;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Shows an image from its URL with its caption. The downloaded bitmap is kept in imgBitmap,
 * which Grid_Adapter clears before each open.
 */
public class Edit_Image extends Edit_Item {
	/**
	 * Static, so it outlives this screen; it is shown without any check of which URL it came from.
	 */
	static Bitmap imgBitmap;
	ImageView photoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUp(R.layout.image_edit, R.id.edCaption, getIntent().getStringExtra("caption"));
		photoView = (ImageView) findViewById(R.id.photoImg);
		if (imgBitmap != null) {
			photoView.setImageBitmap(imgBitmap);
		} else {
			new LoadImage().execute(getIntent().getStringExtra("URL"));
		}
	}

	private class LoadImage extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... urls) {
			try {
				// Runs on a worker thread; decodeStream returns null for data it cannot decode,
				// which reaches the same alert as a network exception.
				InputStream is = new URL(urls[0]).openStream();
				Bitmap b = BitmapFactory.decodeStream(is);
				is.close();
				return b;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap b) {
			if (b == null) {
				showMessageAlert(recR.getString(R.string.image_not_found), recR.getString(R.string.image_not_found_msg));
			} else {
				// onPostExecute runs on the UI thread, so the view can be set here.
				imgBitmap = b;
				photoView.setImageBitmap(b);
			}
		}
	}
}
