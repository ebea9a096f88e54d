/*
 * Base for the item screens: each subclass calls setUp in onCreate, which sets the layout and
 * fills prefs, recR and edCaption for the rest of the class. saveClick hands the text to SaveTask,
 * which posts a LibraryUpdateRequest with the session key from prefs and the intent's "_ID" as the
 * object, putting the text in the element named by field. A reply that parses and contains a
 * LibraryUpdateResponse element counts as saved: Grid_Lib.refreshCheck is set and the screen
 * closes; anything else shows the connection alert.
 */
package uk.co.telbeto.www.telbeto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * What the item screens share: the editable caption (a note: its text) and its save call,
 * library/update, after which Grid_Lib reloads page 1 on its onResume.
 */
public abstract class Edit_Item extends Activity {
	/**
	 * prefs, recR and edCaption stay null until setUp runs.
	 */
	SharedPreferences prefs;
	Resources recR;
	EditText edCaption;
	// the request element that carries the edited text
	String field = "strCaption";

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

	/**
	 * Must run before saveClick or showMessageAlert, which both use what it sets; a null text
	 * leaves the box empty.
	 */
	void setUp(int layout, int textId, String text) {
		setContentView(layout);
		prefs = getSharedPreferences("arts", Context.MODE_PRIVATE);
		recR = getResources();
		edCaption = (EditText) findViewById(textId);
		edCaption.setText(text);
	}

	public void saveClick(View v) {
		// The text is read on the UI thread and passed in as params[0].
		new SaveTask().execute(edCaption.getText().toString());
	}

	private class SaveTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(Constants.baseUrl + "library/update");
			try {
				// Only the edited text is escaped with htmlEncode, so a caption such as a<b is
				// sent as a&lt;b; the key and object ID go in as they are.
				StringEntity se = new StringEntity("<?xml version=\"1.0\" encoding=\"utf-8\" ?><LibraryUpdateRequest><strKeyCode>"
						+ Constants.androidKeyCode
						+ "</strKeyCode><strSecurityString>"
						+ prefs.getString("securityKey", "")
						+ "</strSecurityString><intLanguageID>1</intLanguageID><intObjectID>"
						+ getIntent().getStringExtra("_ID")
						+ "</intObjectID><" + field + ">"
						+ TextUtils.htmlEncode(params[0])
						+ "</" + field + "></LibraryUpdateRequest>");
				se.setContentType("text/xml");
				httppost.setEntity(se);
				HttpResponse response = httpclient.execute(httppost);
				String requestData = EntityUtils.toString(response.getEntity());
				// Success depends only on the element being present, not on anything inside it; a
				// body that is not XML throws and ends as false.
				return DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new ByteArrayInputStream(requestData.getBytes()))
						.getElementsByTagName("LibraryUpdateResponse").getLength() > 0;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean saved) {
			if (saved) {
				// A flag that Grid_Lib reads.
				Grid_Lib.refreshCheck = 1;
				finish();
			} else {
				showMessageAlert(recR.getString(R.string.connect_issues), recR.getString(R.string.connect_issues_msg));
			}
		}
	}

	/**
	 * Builds and shows the dialog on this screen, so it must be called on the UI thread.
	 */
	void showMessageAlert(String title, String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(title);
		alert.setMessage(message);
		alert.setPositiveButton(recR.getString(R.string.okay), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		alert.show();
	}
}
