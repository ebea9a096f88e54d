package uk.co.telbeto.www.telbeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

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

	/** Puts a file into the stand-in store with the S3 client and lists it through postuploadprocess/finish. */
	String upload(String name, byte[] bytes, int type, String caption) throws Exception {
		AmazonS3Client s3 = new AmazonS3Client(new BasicSessionCredentials("a", "b", "c"));
		s3.setRegion(Region.getRegion(Regions.EU_CENTRAL_1));
		ObjectMetadata meta = new ObjectMetadata();
		meta.setContentLength(bytes.length);
		s3.putObject("telbeto", "users/" + userId + "/" + name, new ByteArrayInputStream(bytes), meta);
		return post("postuploadprocess/finish", "<PostUploadProcessFinishRequest>KEY<intContentObjectTypeID>" + type
				+ "</intContentObjectTypeID><strFileName>" + name + "</strFileName><strCaption>" + caption
				+ "</strCaption></PostUploadProcessFinishRequest>");
	}

	String addNote(String text) throws Exception {
		return post("text/add", "<CreateTextRequest>KEY<txtText>" + text + "</txtText></CreateTextRequest>");
	}

	static byte[] png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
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

	/** Waits for the grid itself, told by its adapter, to hold that many rows. */
	static void waitForRows(final Grid_Lib grid, final int rows) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.gridView.getCount() == rows;
			}
		});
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
