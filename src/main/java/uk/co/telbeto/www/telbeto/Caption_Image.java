package uk.co.telbeto.www.telbeto;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.amazonaws.util.json.JSONArray;
import com.amazonaws.util.json.JSONObject;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * Takes a caption for the file named by prefs "f_name" and queues it for upload: an entry
 * {id, size, name, caption} is appended to the JSON array in prefs "jList", where "id" is the
 * content type passed as the "video" extra (11 image, 9 video, 10 audio).
 */
public class Caption_Image extends Activity {
	static String captionString = "";
	SharedPreferences prefs;
	EditText edCaption;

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
		setContentView(R.layout.caption_image);

		prefs = getSharedPreferences("arts", Context.MODE_PRIVATE);
		edCaption = (EditText) findViewById(R.id.edCaption);
	}

	public void okayClick(View v) {
		captionString = edCaption.getText().toString();
		try {
			JSONArray jList = new JSONArray(prefs.getString("jList", "[]"));
			JSONObject jo = new JSONObject();
			jo.put("id", "" + getIntent().getIntExtra("video", 11));
			jo.put("size", getIntent().getStringExtra("size"));
			jo.put("name", prefs.getString("f_name", ""));
			jo.put("caption", captionString);
			jList.put(jo);
			prefs.edit().putString("jList", jList.toString()).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finish();
	}
}
