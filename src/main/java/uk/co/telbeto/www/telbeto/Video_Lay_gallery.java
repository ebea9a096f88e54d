/*
 * Previews a recorded video whose file name is stored under "f_name" in the "arts" preferences,
 * inside a TelbeTo folder on external storage when it is mounted, or in app-internal files
 * otherwise. onCreate makes a thumbnail, publishes it through Image_Preview.photoBitmap and loads
 * the video. playClick toggles between play and pause using one playing flag, which the completion
 * listener resets. useClick hands off to Caption_Image, while cancelClick and back clear the
 * shared bitmap and delete the file if it exists.
 */
package uk.co.telbeto.www.telbeto;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;

public class Video_Lay_gallery extends Activity {

	File file;
	SharedPreferences prefs;
	RelativeLayout botLay;
	ImageButton playBt;
	/**
	 * Set on the first play, so the thumbnail-hiding message is scheduled only once per activity.
	 */
	boolean firstTime = false;
	boolean playing = false;
	ImageView videoThumb;

	@Override
	public void onStart() {
		super.onStart();

		// Report the activity start to analytics
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Stop the analytics tracking
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// videoView is assigned in onCreate; stopPlayback is only called while the video is still
		// playing.
		if (videoView.isPlaying())
			videoView.stopPlayback();
	}

	private VideoView videoView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_preview);

		prefs = getSharedPreferences("arts", Activity.MODE_PRIVATE);

		videoView = (VideoView) findViewById(R.id.surface_view);
		botLay = (RelativeLayout) findViewById(R.id.botLay);
		playBt = (ImageButton) findViewById(R.id.btPlay);

		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			botLay.setVisibility(View.GONE);
		}

		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			file = new File(Environment.getExternalStorageDirectory(), "TelbeTo");
		} else {
			file = new File(getFilesDir(), "TelbeTo");
		}

		// This path must match the one rebuilt in cancelClick and onBackPressed, or those would
		// delete a different file than the one previewed.
		file = new File(file, File.separator + prefs.getString("f_name", ""));

		final Bitmap bMap = ThumbnailUtils.createVideoThumbnail(
				file.getAbsolutePath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
		// The static field is cleared again in cancelClick and onBackPressed.
		Image_Preview.photoBitmap = bMap;
		videoThumb = (ImageView) findViewById(R.id.videoThumb);
		videoThumb.setImageBitmap(bMap);

		videoView.setVideoURI(Uri.fromFile(file));
		videoView.requestFocus();

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer arg0) {
				playBt.setBackgroundResource(R.drawable.play_video);
				((TextView) findViewById(R.id.tvPlay)).setText(R.string.con_rec_play);
				// Resetting the flag makes the next playClick restart playback instead of pausing.
				playing = false;
			}
		});

	}

	public void playClick(View v) {
		if (!playing) {
			v.setBackgroundResource(R.drawable.pause_video);
			((TextView) findViewById(R.id.tvPlay)).setText(R.string.con_rec_pause);
			playBt.setContentDescription(getResources().getString(
					R.string.con_rec_pause));
			playing = true;
			videoView.start();

			// The thumbnail overlays the video until the delayed message below hides it.
			videoView.setVisibility(View.VISIBLE);
			if (!firstTime) {
				firstTime = true;

				// Hide the thumbnail shortly after playback begins
				Handler t = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						videoThumb.setVisibility(View.GONE);
					}
				};
				// The thumbnail is hidden 500 ms after the first start; later plays skip this
				// because firstTime stays true.
				t.sendEmptyMessageDelayed(0, 500);

			}
		} else {
			v.setBackgroundResource(R.drawable.play_video);
			((TextView) findViewById(R.id.tvPlay)).setText(R.string.con_rec_play);
			playBt.setContentDescription(getResources().getString(
					R.string.con_rec_play));
			playing = false;
			videoView.pause();
		}
	}

	public void useClick(View v) {
		startActivity(new Intent(Video_Lay_gallery.this, Caption_Image.class)
				.putExtra("video", 9).putExtra("size", "" + file.length()));
		// Finishing here means this preview is not returned to from the next screen.
		finish();
	}

	public void cancelClick(View v) {
		Image_Preview.photoBitmap = null;
		String state = Environment.getExternalStorageState();
		File file;

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			file = new File(Environment.getExternalStorageDirectory(), "TelbeTo");
		} else {
			file = new File(getFilesDir(), "TelbeTo");
		}

		// The stored name is read again at click time rather than reusing the field built in
		// onCreate.
		File f = new File(file, File.separator + prefs.getString("f_name", ""));

		if (f.exists()) {
			f.delete();
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		Image_Preview.photoBitmap = null;
		String state = Environment.getExternalStorageState();
		File file;

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			file = new File(Environment.getExternalStorageDirectory(), "TelbeTo");
		} else {
			file = new File(getFilesDir(), "TelbeTo");
		}

		File f = new File(file, File.separator + prefs.getString("f_name", ""));

		if (f.exists()) {
			f.delete();
		}
		// The file is deleted before super.onBackPressed, which finishes the activity.
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Orientations other than landscape or portrait leave the bar's visibility unchanged.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			botLay.setVisibility(View.GONE);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			botLay.setVisibility(View.VISIBLE);
		}
	}

}
