package uk.co.telbeto.www.telbeto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: the README's start command. Starts the app in Robolectric from its launcher entry
 * and prints the screen it reached.
 */
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> entry = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity first = Robolectric.buildActivity(entry, launch).setup().get();
		System.out.println("Started " + entry.getSimpleName());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		System.out.println(entry.getSimpleName() + " opened " + shadowOf(first).getNextStartedActivity().getComponent().getShortClassName().substring(1));
	}
}
