/*
 * Follows a note and an audio recording from the Library screen to the server. listed polls until
 * the server holds exactly one item, of the given type; this is how both tests know an upload
 * landed. The note test stops the server to force the retry path. The recording test writes the
 * file the recorder would have filled.
 */
package uk.co.telbeto.www.telbeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class NotesAudioTest extends AppTest {

	private Callable<Boolean> listed(final int type) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return server.items(userId).size() == 1 && server.items(userId).get(0).type == type;
			}
		};
	}

	@Test
	public void noteIsSentAndAFailedOneIsSentOnTheNextResume() throws Exception {
		signIn();
		ActivityController<Library> library = Robolectric.buildActivity(Library.class).setup();
		library.get().findViewById(R.id.btNotes).performClick();
		Note_Save note = next(library.get(), Note_Save.class);
		((EditText) note.findViewById(R.id.edNote)).setText("buy <milk> & eggs");
		note.findViewById(R.id.btOkay).performClick();

		// With the server down, the resume must show No Connectivity and keep the note's type, 27,
		// in reqKey as pending work. The server is restarted in finally so later steps and tests
		// still reach it if an assertion fails.
		server.stop();
		try {
			library.pause().resume();
			waitForAlert("No Connectivity");
			assertEquals(27, prefs().getInt("reqKey", 0));
		} finally {
			server.start();
		}
		library.pause().resume();
		waitFor(listed(27));
		assertEquals("buy <milk> & eggs", server.items(userId).get(0).body);
		// reqKey returns to 0 once the pending note has been delivered on the next resume.
		assertEquals(0, prefs().getInt("reqKey", 0));
	}

	@Test
	public void recordingIsQueuedAsAudioAndUploaded() throws Exception {
		signIn();
		ActivityController<Library> library = Robolectric.buildActivity(Library.class).setup();
		library.get().findViewById(R.id.btAudio).performClick();
		Audio_Recording recording = next(library.get(), Audio_Recording.class);
		recording.findViewById(R.id.btRecord).performClick();
		// The recording's file name is read from the f_name preference, inside the TelbeTo folder
		// of the app's files directory.
		File file = new File(new File(RuntimeEnvironment.getApplication().getFilesDir(), "TelbeTo"), prefs().getString("f_name", ""));
		// the microphone is a device: the test writes what it recorded
		CaptureTest.write(file, new byte[] { 4, 5, 6 });
		// 1.1 seconds of looper time must move the timer to 00:01.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals("00:01", ((TextView) recording.findViewById(R.id.tvTimer)).getText().toString());
		recording.findViewById(R.id.btRecord).performClick();
		recording.findViewById(R.id.btUse).performClick();
		Caption_Image caption = next(recording, Caption_Image.class);
		caption.findViewById(R.id.btOkay).performClick();

		library.pause().resume();
		waitFor(listed(10));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Library.uploadCheck == 0;
			}
		});
		// After the upload finishes and Library.uploadCheck is back at 0, the local recording must
		// be gone.
		assertFalse(file.exists());

		recording = Robolectric.buildActivity(Audio_Recording.class).setup().get();
		recording.findViewById(R.id.btRecord).performClick();
		file = new File(file.getParentFile(), prefs().getString("f_name", ""));
		CaptureTest.write(file, new byte[] { 7 });
		recording.findViewById(R.id.btCancel).performClick();
		assertFalse(file.exists());
	}
}
