/*
 * Records microphone audio to a 3GP file and hands the file on for captioning. One button drives
 * both states: recordClick starts a MediaRecorder when none exists and otherwise calls
 * stopRecording, so a non-null recorder is what marks a recording in progress. While recording,
 * timerTick reposts itself on the UI thread to show the elapsed time. The file name is written to
 * prefs "f_name" because Caption_Image reads it from there rather than from the intent.
 */
package uk.co.telbeto.www.telbeto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records audio into android_<userID>_<time>.3gp in the TelbeTo folder with a running timer. Use
 * passes it to Caption_Image with id 10, the audio type; Cancel and back delete it.
 */
public class Audio_Recording extends Activity {
	/**
	 * Shared "arts" preferences: userID is read from here for the file name, and f_name is written
	 * here.
	 */
	SharedPreferences prefs;
	/**
	 * Non-null exactly while a recording runs; recordClick and stopRecording both test it to
	 * decide what to do.
	 */
	MediaRecorder recorder;
	/**
	 * The last file a recording was started into; it stays set after stopping so useClick and
	 * onBackPressed can still size or delete it.
	 */
	File file;
	TextView tvTimer, tvTimerMilli;
	Button btRecord;
	long startTime;
	Handler timerHandler = new Handler();

	Runnable timerTick = new Runnable() {
		public void run() {
			// Example: 75430 ms elapsed gives 75430 / 60000 = 1 and (75430 / 1000) % 60 = 15,
			// shown as "01:15", then 430 / 10 = 43, shown as ".43".
			long elapsed = SystemClock.uptimeMillis() - startTime;
			tvTimer.setText(String.format("%02d:%02d", elapsed / 60000, (elapsed / 1000) % 60));
			tvTimerMilli.setText(String.format(".%02d", (elapsed % 1000) / 10));
			// Reposts itself every 50 ms until stopRecording removes it; minutes are not wrapped,
			// so 100 minutes or more shows three digits.
			timerHandler.postDelayed(this, 50);
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_recording);

		prefs = getSharedPreferences("arts", Context.MODE_PRIVATE);
		tvTimer = (TextView) findViewById(R.id.tvTimer);
		tvTimerMilli = (TextView) findViewById(R.id.tvTimerMilli);
		btRecord = (Button) findViewById(R.id.btRecord);
	}

	public void recordClick(View v) {
		if (recorder != null) {
			stopRecording();
			return;
		}
		File dir;
		// Uses external storage only when it is mounted, otherwise the app's own files directory.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = new File(Environment.getExternalStorageDirectory(), "TelbeTo");
		} else {
			dir = new File(getFilesDir(), "TelbeTo");
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The time stamp has one-second resolution, so two recordings started by the same user
		// within one second get the same name.
		String name = "android_" + prefs.getString("userID", "") + "_"
				+ new SimpleDateFormat("ddMMyyyy_HHmmss").format(new Date()) + ".3gp";
		file = new File(dir, name);
		// Committed before the recorder starts so the name is in prefs by the time Caption_Image
		// runs.
		prefs.edit().putString("f_name", name).commit();
		try {
			recorder = new MediaRecorder();
			// MediaRecorder needs this order: source, then format, then encoder and output file,
			// then prepare and start; calling these out of order throws IllegalStateException.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(file.getAbsolutePath());
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			// Clearing recorder keeps the next click starting a fresh attempt instead of trying to
			// stop a recorder that never started.
			recorder = null;
			return;
		}
		btRecord.setText(R.string.con_rec_stop);
		startTime = SystemClock.uptimeMillis();
		timerHandler.post(timerTick);
	}

	private void stopRecording() {
		if (recorder != null) {
			// Removing the callback first freezes the timer text at its last value.
			timerHandler.removeCallbacks(timerTick);
			try {
				// stop throws when no valid audio was captured, for example right after start;
				// catching it still lets release run and the button reset.
				recorder.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			recorder.release();
			recorder = null;
			btRecord.setText(R.string.con_rec_record);
		}
	}

	public void useClick(View v) {
		stopRecording();
		// file is null only when no recording was ever started here, in which case Use does
		// nothing.
		if (file != null) {
			startActivity(new Intent(Audio_Recording.this, Caption_Image.class).putExtra("video", 10).putExtra("size", "" + file.length()));
			finish();
		}
	}

	public void cancelClick(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		stopRecording();
		// Cancel also lands here, so both discard the recording, whether or not it was stopped
		// first.
		if (file != null && file.exists()) {
			file.delete();
		}
		super.onBackPressed();
	}
}
