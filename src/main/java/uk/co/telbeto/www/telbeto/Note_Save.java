package uk.co.telbeto.www.telbeto;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Writes a note. Save keeps the text in prefs "notes" and sets "reqKey" to 27, so Library sends
 * it with addNotes on its next onResume.
 */
public class Note_Save extends Activity {
	EditText edNote;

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
		setContentView(R.layout.note_save);
		edNote = (EditText) findViewById(R.id.edNote);
	}

	public void saveClick(View v) {
		getSharedPreferences("arts", Context.MODE_PRIVATE).edit().putString("notes", edNote.getText().toString())
				.putInt("reqKey", 27).commit();
		finish();
	}
}
