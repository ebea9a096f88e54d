/*
 * Previews a file, named by the "f_name" preference, inside a TelbeTo folder on external storage,
 * or in the app's files directory when storage is not mounted. Without a "video" extra, a
 * background task decodes the image downsampled to about 1024 px and rotates it by its EXIF
 * orientation. With that extra, a video thumbnail is made on the main thread. The shown bitmap is
 * kept in static photoBitmap so it can be set again after a configuration change. Accepting opens
 * Caption_Image with a type code and the file size; cancelling or going back deletes the file.
 */
package uk.co.telbeto.www.telbeto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.FileInputStream;

public class Image_Preview extends Activity {
	ImageView photoView;
	File file;
	SharedPreferences prefs;
	/**
	 * Target limit for the longer side when choosing a decode sample size.
	 */
	final int IMAGE_MAX_SIZE = 1024;
	static Bitmap photoBitmap;
	RelativeLayout botLay;

	@Override
	public void onStart() {
		super.onStart();
	
		EasyTracker.getInstance(this).activityStart(this);
	}

	// stop GA tracker
	@Override
	public void onStop() {
		super.onStop();
		
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.image_preview);

		prefs = Image_Preview.this.getSharedPreferences("arts", Context.MODE_PRIVATE);
		botLay = (RelativeLayout) findViewById(R.id.botLay);
		// Cleared on every create so that a bitmap from an earlier preview is not shown again.
		photoBitmap = null;
		photoView = (ImageView) findViewById(R.id.photoImg);
		if (getIntent().getStringExtra("video") == null) {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				file = new File(Environment.getExternalStorageDirectory(), "TelbeTo");
			} else {
				file = new File(Image_Preview.this.getFilesDir(), "TelbeTo");
			}
			// The leading separator still resolves under the TelbeTo folder, because File(parent,
			// child) joins the two paths.
			file = new File(file, File.separator + prefs.getString("f_name", ""));
			new LoadImagesFromSDCard().execute();

		} else {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				file = new File(Environment.getExternalStorageDirectory(), "TelbeTo");
			} else {
				file = new File(Image_Preview.this.getFilesDir(), "TelbeTo");
			}
			file = new File(file, File.separator + prefs.getString("f_name", ""));
			// Runs synchronously on the main thread; if no thumbnail can be made, null is stored
			// and the image view is left empty.
			Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
			photoBitmap = bitmap;
			photoView.setImageBitmap(bitmap);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Puts back the bitmap held in photoBitmap, which is null until a decode or thumbnail has
		// finished.
		photoView.setImageBitmap(photoBitmap);
	}

	private Bitmap decodeFile(File f) {
		Bitmap b = null;
		try {
			//Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;

			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();

			int scale = 1;
			if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
				// Picks the power of two closest to size/1024. Example: for 3000x2000, 1024/3000 ≈
				// 0.341, log(0.341)/log(0.5) ≈ 1.55, which rounds to 2, so the scale is 4 and the
				// result is 750x500.
				scale = (int) Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
			}

			//Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			// The decoder treats inSampleSize as a divisor of each side, so a scale of 4 keeps
			// about a sixteenth of the pixels.
			o2.inSampleSize = scale;
			FileInputStream fis1 = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fis1, null, o2);
			fis1.close();
			photoBitmap = b;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return b;
	}

	public void useClick(View v) {
		if (getIntent().getStringExtra("video") == null) {
			// The type code is 11 for an image and 9 for a video. "size" is the file length in
			// bytes as a decimal string, which is 0 if the file does not exist.
			startActivity(new Intent(Image_Preview.this, Caption_Image.class).putExtra("video", 11).putExtra("size", "" + file.length()));
		} else {
			startActivity(new Intent(Image_Preview.this, Caption_Image.class).putExtra("video", 9).putExtra("size", "" + file.length()));
		}
		finish();
	}

	public void cancelClick(View v) {
		photoBitmap = null;
		String state = Environment.getExternalStorageState();
		File file;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			file = new File(Environment.getExternalStorageDirectory(), "TelbeTo");
		} else {
			file = new File(Image_Preview.this.getFilesDir(), "TelbeTo");
		}
		file = new File(file, File.separator + prefs.getString("f_name", ""));
		if (file.exists()) {
			// Discards the file the preview was for, so rejecting it leaves nothing behind in the
			// TelbeTo folder.
			file.delete();
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		String state = Environment.getExternalStorageState();
		File file;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			file = new File(Environment.getExternalStorageDirectory(), "TelbeTo");
		} else {
			file = new File(Image_Preview.this.getFilesDir(), "TelbeTo");
		}
		file = new File(file, File.separator + prefs.getString("f_name", ""));
		// Going back deletes the file in the same way the cancel button does.
		if (file.exists()) {
			file.delete();
		}
		super.onBackPressed();
	}

	public class LoadImagesFromSDCard extends AsyncTask<String, Void, Void> {
		Bitmap mBitmap;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(String... urls) {
			try {
				//Decode image size
				BitmapFactory.Options o = new BitmapFactory.Options();
				// Reads only the image dimensions, without allocating pixels, so the sample size
				// can be picked before the real decode.
				o.inJustDecodeBounds = true;

				FileInputStream fis = new FileInputStream(file);
				BitmapFactory.decodeStream(fis, null, o);
				fis.close();

				int scale = 1;
				if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
					scale = (int) Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
				}

				//Decode with inSampleSize
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inSampleSize = scale;
				FileInputStream fis1 = new FileInputStream(file);
				Bitmap bitmap = BitmapFactory.decodeStream(fis1, null, o2);
				fis1.close();

				// Orientation is read from the file on disk, and the rotation is applied to the
				// already downsampled bitmap.
				ExifInterface exif = new ExifInterface(file.getAbsolutePath());
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

				if (bitmap != null) {
					mBitmap = bitmap;
					Matrix m = new Matrix();

					if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
						m.postRotate(180);

						// createBitmap applies the rotation matrix with filtering and returns a
						// new bitmap with width and height swapped for 90 and 270 degrees.
						mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), m, true);

					} else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {

						m.postRotate(90);

						mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), m, true);

					} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
						m.postRotate(270);

						mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), m, true);

					}
				}

			} catch (Exception e) {
				// Any failure, such as a missing file, cancels the task, so onCancelled shows the
				// not-found toast and onPostExecute is skipped.
				cancel(true);
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			Toast.makeText(Image_Preview.this, R.string.image_not_found_msg, Toast.LENGTH_LONG).show();
		}

		@Override
		protected void onPostExecute(Void param) {
			// mBitmap stays null when decoding returned null without throwing, and in that case
			// the view is not changed.
			if (mBitmap != null) {
				photoBitmap = mBitmap;
				photoView.setImageBitmap(mBitmap);
			}
		}
	}

}
