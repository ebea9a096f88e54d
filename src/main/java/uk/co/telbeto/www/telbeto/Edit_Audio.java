/*
 * Streams an audio item from its URL through one MediaPlayer that is prepared asynchronously, and
 * toggles play and pause only once preparation has finished. Playback errors and a failed data
 * source both end in the same not-found alert from Edit_Item.
 */
package uk.co.telbeto.www.telbeto;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Plays an audio item from its URL with play/pause and shows its caption.
 */
public class Edit_Audio extends Edit_Item {
	MediaPlayer player = new MediaPlayer();
	/**
	 * Set by the prepared listener; until then playClick ignores clicks, because starting an
	 * unprepared player throws.
	 */
	boolean prepared = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUp(R.layout.player_edit, R.id.edCaption, getIntent().getStringExtra("caption"));
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				prepared = true;
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				notFound();
				// Returning true marks the error as handled, so MediaPlayer does not go on to call
				// an OnCompletionListener.
				return true;
			}
		});
		try {
			player.setDataSource(getIntent().getStringExtra("URL"));
			// Returns at once; success arrives through onPrepared and failure through onError.
			player.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			notFound();
		}
	}

	private void notFound() {
		showMessageAlert(recR.getString(R.string.audio_not_found), recR.getString(R.string.audio_not_found_msg));
	}

	public void playClick(View v) {
		if (!prepared) {
			return;
		}
		// The button's background and label always show what the next click will do: pause while
		// playing, play while paused.
		if (player.isPlaying()) {
			player.pause();
			v.setBackgroundResource(R.drawable.play_video);
			((TextView) findViewById(R.id.tvPlay)).setText(R.string.con_rec_play);
		} else {
			player.start();
			v.setBackgroundResource(R.drawable.pause_video);
			((TextView) findViewById(R.id.tvPlay)).setText(R.string.con_rec_pause);
		}
	}

	@Override
	protected void onDestroy() {
		// Released here, where the screen is destroyed.
		player.release();
		super.onDestroy();
	}
}
