package uk.co.telbeto.www.telbeto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Shows the signed-in user and logs out: a running upload is cancelled, the session is removed
 * from prefs and Login opens. Library closes itself on its next onStart.
 */
public class Settings extends Activity {
	SharedPreferences prefs;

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
		setContentView(R.layout.settings);

		prefs = getSharedPreferences("arts", Context.MODE_PRIVATE);
		((TextView) findViewById(R.id.tvUser)).setText(prefs.getString("userName", ""));
	}

	public void logoutClick(View v) {
		if (Library.uploadTask != null && Library.uploadTask.getStatus() != AsyncTask.Status.FINISHED) {
			Library.uploadTask.cancel(true);
		}
		prefs.edit().remove("userName").remove("userID").remove("securityKey").commit();
		startActivity(new Intent(Settings.this, Login.class));
		finish();
	}
}
