package uk.co.telbeto.www.telbeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** What the tests share: the stand-in server, a signed-in user, waiting and screen steps. */
@RunWith(AppRunner.class)
public abstract class AppTest {
	private static final AtomicInteger users = new AtomicInteger();
	StandInServer server;
	String userId, securityKey;

	StandInServer server() throws Exception {
		return server = AppRunner.server();
	}

	SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("arts", 0);
	}

	/** A new user on the stand-in, signed in through its user/login call and saved as Login does. */
	void signIn() throws Exception {
		String name = "user" + users.incrementAndGet();
		server().addUser(name, "pw");
		String reply = post("user/login", "<UserLoginRequest><strUserName>" + name
				+ "</strUserName><strPassword>pw</strPassword></UserLoginRequest>");
		userId = between(reply, "<UserID>", "</UserID>");
		securityKey = between(reply, "<SecurityString>", "</SecurityString>");
		prefs().edit().putString("userName", name).putString("userID", userId).putString("securityKey", securityKey).commit();
	}

	/** Posts a call to the stand-in as the app does; "KEY" in the body stands for the session's key. */
	String post(String path, String xml) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Constants.baseUrl + path).openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(xml.replace("KEY", "<strSecurityString>" + securityKey + "</strSecurityString>").getBytes("UTF-8"));
		out.close();
		return read(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream());
	}

	static String read(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Library.copyStream(in, bytes);
		in.close();
		return bytes.toString("UTF-8");
	}

	static String between(String s, String from, String to) {
		int start = s.indexOf(from) + from.length();
		return s.substring(start, s.indexOf(to, start));
	}

	/** Runs the main looper until the condition holds, while background tasks go on. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	static void waitForAlert(final String title) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
				return alert != null && title.equals("" + shadowOf(alert).getTitle());
			}
		});
	}

	/** The screen the given one started next, built and shown. */
	static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
