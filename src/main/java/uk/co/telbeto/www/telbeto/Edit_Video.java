/*
 * Shows a video with its caption for editing through Edit_Item's setUp, with the optional
 * "thumbURL" thumbnail covering the player. onCreate only binds the "URL" stream to the VideoView;
 * playClick then starts or pauses it and flips the flag that picks the button art and label.
 */
package uk.co.telbeto.www.telbeto;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

/**
 * Plays a video from its URL with play/pause and shows its caption.
 */
public class Edit_Video extends Edit_Item {
	VideoView videoView;
	boolean playing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUp(R.layout.video_edit, R.id.edCaption, getIntent().getStringExtra("caption"));
		if (getIntent().getStringExtra("thumbURL").length() > 0) {
			new ImageLoader(this).DisplayImage(getIntent().getStringExtra("thumbURL"), (ImageView) findViewById(R.id.videoThumb));
		}
		videoView = (VideoView) findViewById(R.id.surface_view);
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				showMessageAlert(recR.getString(R.string.video_not_found), recR.getString(R.string.video_not_found_msg));
				// Returning true marks the error handled, so VideoView shows no dialog of its own
				// and only this alert appears.
				return true;
			}
		});
		videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("URL")));
	}

	public void playClick(View v) {
		playing = !playing;
		v.setBackgroundResource(playing ? R.drawable.pause_video : R.drawable.play_video);
		((TextView) findViewById(R.id.tvPlay)).setText(playing ? R.string.con_rec_pause : R.string.con_rec_play);
		if (playing) {
			// The thumbnail is hidden on the first play and stays hidden after a pause.
			findViewById(R.id.videoThumb).setVisibility(View.GONE);
			videoView.start();
		} else {
			videoView.pause();
		}
	}
}
