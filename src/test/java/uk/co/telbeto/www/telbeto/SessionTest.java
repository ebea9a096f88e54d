/*
 * Signs in through the Login screen against the server's user list and checks the three session
 * preferences it writes. Also checks the alerts for a refused password or an empty field, and
 * signing out through Settings. signInWith fills both fields, clicks login and returns the screen
 * so tests can wait on it.
 */
package uk.co.telbeto.www.telbeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SessionTest extends AppTest {

	private Login signInWith(String user, String password) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.edUser)).setText(user);
		((EditText) login.findViewById(R.id.edPassword)).setText(password);
		login.findViewById(R.id.btLogin).performClick();
		return login;
	}

	@Test
	public void signInSavesTheSessionAndOpensLibrary() throws Exception {
		final String id = server().addUser("bea", "secret");
		final Login login = signInWith("bea", "secret");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		assertEquals("bea", prefs().getString("userName", ""));
		assertEquals(id, prefs().getString("userID", ""));
		// The expected length of 36 is that of a UUID string, 32 hex digits plus four hyphens,
		// which is the form of the security string the server hands out at login.
		assertEquals(36, prefs().getString("securityKey", "").length());
		next(login, Library.class);
	}

	@Test
	public void refusedSignInAndEmptyFieldGetTheirAlerts() throws Exception {
		server().addUser("cid", "secret");
		Login login = signInWith("cid", "wrong");
		waitForAlert(string(R.string.login_failed));
		assertFalse(login.isFinishing());
		assertEquals("", prefs().getString("userName", ""));

		signInWith("cid", "");
		// No wait is needed here: the empty-field alert must already be showing right after the
		// click.
		assertEquals(string(R.string.login_notext_title), "" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void logOutClearsTheSessionAndLibraryClosesItself() throws Exception {
		signIn();
		Library library = Robolectric.buildActivity(Library.class).setup().get();
		library.findViewById(R.id.imageButton1).performClick();
		Settings settings = next(library, Settings.class);
		assertEquals(prefs().getString("userName", "-"), ((TextView) settings.findViewById(R.id.tvUser)).getText().toString());

		settings.findViewById(R.id.ibLogin).performClick();
		assertTrue(settings.isFinishing());
		assertFalse(prefs().contains("userName") || prefs().contains("userID") || prefs().contains("securityKey"));
		next(settings, Login.class);
		// With the session keys removed, Library must finish itself when started again.
		library.onStart();
		assertTrue(library.isFinishing());
	}
}
