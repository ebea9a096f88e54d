/*
 * Signs in by posting a UserLoginRequest to user/login on a background thread. doInBackground
 * reports three outcomes: a two-element array of user ID and security string, null with failed
 * still false when the reply lacks the login element, and null with failed set when any exception
 * occurs. onPostExecute maps these to saving the session and opening Library, a login-failed
 * alert, or a connection alert.
 */
package uk.co.telbeto.www.telbeto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Signs the user in. A reply with UserLoginResponse saves userName, userID and securityKey in
 * prefs and opens Library; a reply without it is a refusal.
 */
public class Login extends Activity {
	SharedPreferences prefs;
	EditText edUser, edPassword;
	Resources recR;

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
		setContentView(R.layout.login);

		prefs = getSharedPreferences("arts", Context.MODE_PRIVATE);
		recR = getResources();
		edUser = (EditText) findViewById(R.id.edUser);
		edPassword = (EditText) findViewById(R.id.edPassword);
	}

	public void loginClick(View v) {
		// The user name is trimmed but the password is not, so spaces in a password are sent.
		String user = edUser.getText().toString().trim();
		String password = edPassword.getText().toString();
		// Either field empty stops here, and no request is sent.
		if (user.length() == 0 || password.length() == 0) {
			showMessageAlert(recR.getString(R.string.login_notext_title), recR.getString(R.string.login_notext_msg));
		} else {
			new LoginTask().execute(user, password);
		}
	}

	private class LoginTask extends AsyncTask<String, Void, String[]> {
		/**
		 * Distinguishes a request that threw from a refusal, since both return null.
		 */
		boolean failed = false;
		/**
		 * Set in doInBackground and read in onPostExecute; AsyncTask makes values set in the
		 * background visible there.
		 */
		String user;

		@Override
		protected String[] doInBackground(String... params) {
			user = params[0];
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(Constants.baseUrl + "user/login");
			try {
				// No security string exists yet, so that element is sent empty; name and password
				// are escaped with htmlEncode.
				StringEntity se = new StringEntity("<?xml version=\"1.0\" encoding=\"utf-8\" ?><UserLoginRequest><strKeyCode>"
						+ Constants.androidKeyCode
						+ "</strKeyCode><strSecurityString></strSecurityString><intLanguageID>1</intLanguageID><strUserName>"
						+ TextUtils.htmlEncode(params[0])
						+ "</strUserName><strPassword>"
						+ TextUtils.htmlEncode(params[1])
						+ "</strPassword></UserLoginRequest>");
				se.setContentType("text/xml");
				httppost.setEntity(se);
				HttpResponse response = httpclient.execute(httppost);
				String requestData = EntityUtils.toString(response.getEntity());

				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new ByteArrayInputStream(requestData.getBytes()));
				doc.getDocumentElement().normalize();
				NodeList nList = doc.getElementsByTagName("UserLoginResponse");
				// A well-formed reply without the element is treated as a refusal, not an error.
				if (nList.getLength() == 0) {
					return null;
				}
				// Only the first UserLoginResponse is used; if it lacks a UserID or
				// SecurityString, item(0) is null, the call throws, and the catch reports a
				// connection problem instead of a refusal.
				Element fstElmnt = (Element) nList.item(0);
				return new String[] {
						fstElmnt.getElementsByTagName("UserID").item(0).getTextContent(),
						fstElmnt.getElementsByTagName("SecurityString").item(0).getTextContent() };
			} catch (Exception e) {
				failed = true;
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String[] result) {
			if (failed) {
				showMessageAlert(recR.getString(R.string.connect_issues), recR.getString(R.string.connect_issues_msg));
			} else if (result == null) {
				showMessageAlert(recR.getString(R.string.login_failed), recR.getString(R.string.login_failed_msg));
			} else {
				// Committed synchronously before Library starts, so Library can read the session
				// from prefs.
				prefs.edit().putString("userName", user).putString("userID", result[0])
						.putString("securityKey", result[1]).commit();
				startActivity(new Intent(Login.this, Library.class));
				// Finishing removes Login from the back stack, so back from Library does not
				// return here.
				finish();
			}
		}
	}

	/**
	 * Same dialog as in Edit_Item.
	 */
	private void showMessageAlert(String title, String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(Login.this);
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
