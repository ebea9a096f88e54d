/*
 * Tests the capture paths into the upload queue: a camera photo, a gallery image, a recorded or
 * picked video, and then the upload of queued entries and its failure alerts. A pick is simulated
 * by registering a content Uri's stream with the shadow content resolver and delivering it as
 * Library's activity result, after which the helpers wait for Library's copy to open the next
 * screen. useAndCaption walks a preview through Use and Caption_Image and returns the entry that
 * was queued. The upload tests seed prefs "jList" directly and follow Library.uploadTask,
 * Library.uploadCheck and the server's stored objects and items.
 */
package uk.co.telbeto.www.telbeto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import com.amazonaws.util.json.JSONArray;
import com.amazonaws.util.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

public class CaptureTest extends AppTest {

	static void write(File file, byte[] bytes) throws Exception {
		// The TelbeTo folder may not exist yet, so its parents are created first.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
	}

	/** The intent a screen started for a result, taken off both of its lists. */
	static Intent requested(Activity activity) {
		// Dropping the plain entry keeps a later next() call from finding this request instead of
		// the screen that follows it.
		shadowOf(activity).getNextStartedActivity();
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	/**
	 * Gives the picker's or recorder's result: a content Uri whose stream is the bytes, or none
	 * when null, then waits for Library to copy it and open the next screen.
	 */
	static void pick(final Library library, String action, byte[] bytes) throws Exception {
		Intent request = requested(library);
		assertEquals(action, request.getAction());
		// nanoTime makes each Uri distinct, so a stream registered by an earlier pick is not read
		// again.
		Uri uri = Uri.parse("content://media/picked/" + System.nanoTime());
		// With null bytes nothing is registered, so Library's copy finds nothing to read; the
		// callers then expect an alert instead of a new screen.
		if (bytes != null) {
			shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
		}
		shadowOf(library).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
		// Waits only when a successful copy will open a screen; the failing case is checked by its
		// alert.
		if (bytes != null) {
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return shadowOf(library).peekNextStartedActivity() != null;
				}
			});
		}
	}

	/** Use on a preview, then a caption: the queue's last entry. */
	JSONObject useAndCaption(Activity preview, String caption) throws Exception {
		preview.findViewById(R.id.btUse).performClick();
		Caption_Image captionScreen = next(preview, Caption_Image.class);
		((EditText) captionScreen.findViewById(R.id.edCaption)).setText(caption);
		captionScreen.findViewById(R.id.btOkay).performClick();
		// okayClick finishes the caption screen whether or not the queue write succeeded.
		assertTrue(captionScreen.isFinishing());
		JSONArray jList = new JSONArray(prefs().getString("jList", ""));
		// The last entry is taken because the queue may already hold entries from earlier steps.
		return jList.getJSONObject(jList.length() - 1);
	}

	@Test
	public void cameraPhotoIsPreviewedAndQueued() throws Exception {
		signIn();
		Library library = Robolectric.buildActivity(Library.class).setup().get();
		// The before and after stamps bracket the click, so the name must match one of them even
		// if the second changes during the click.
		String before = new SimpleDateFormat("ddMMyyyy_HHmmss").format(new Date());
		library.findViewById(R.id.btCamera).performClick();
		String after = new SimpleDateFormat("ddMMyyyy_HHmmss").format(new Date());
		Intent camera = requested(library);
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		String name = prefs().getString("f_name", "");
		// The file the camera is asked to write and the name in f_name must be the same.
		assertEquals(photo.getName(), name);
		assertTrue(name.equals("android_" + userId + "_" + before + ".jpeg") || name.equals("android_" + userId + "_" + after + ".jpeg"));
		assertEquals("TelbeTo", photo.getParentFile().getName());

		// The camera writes straight to EXTRA_OUTPUT, so the test writes the file itself and
		// returns no data intent.
		write(photo, png());
		shadowOf(library).receiveResult(camera, Activity.RESULT_OK, null);
		Image_Preview preview = next(library, Image_Preview.class);
		final ImageView photoView = (ImageView) preview.findViewById(R.id.photoImg);
		// The preview loads the photo asynchronously, so the test waits until the view has a
		// drawable.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return photoView.getDrawable() != null;
			}
		});
		JSONObject entry = useAndCaption(preview, "sunset");
		// The four fields are joined so one assertion shows them all: type 11, the file's byte
		// length, the name from prefs and the caption.
		assertEquals("11 " + photo.length() + " " + name + " sunset", entry.getString("id") + " " + entry.getString("size") + " "
				+ entry.getString("name") + " " + entry.getString("caption"));

		// A preview built with no intent still cancels the file named in f_name, which is the
		// photo above.
		preview = Robolectric.buildActivity(Image_Preview.class).setup().get();
		preview.findViewById(R.id.btCancel).performClick();
		assertFalse(photo.exists());
	}

	@Test
	public void galleryImageIsCopiedAndAFailedCopyAlerts() throws Exception {
		signIn();
		Library library = Robolectric.buildActivity(Library.class).setup().get();
		library.findViewById(R.id.btGallery).performClick();
		pick(library, Intent.ACTION_PICK, png());
		next(library, Image_Preview.class);
		// The test expects the copy under the app's files directory, in TelbeTo, named by f_name.
		File copy = new File(new File(RuntimeEnvironment.getApplication().getFilesDir(), "TelbeTo"), prefs().getString("f_name", ""));
		assertArrayEquals(png(), java.nio.file.Files.readAllBytes(copy.toPath()));

		library.findViewById(R.id.btGallery).performClick();
		pick(library, Intent.ACTION_PICK, null);
		// A pick whose stream cannot be read must end in the image-not-found alert.
		waitForAlert(string(R.string.image_not_found));
	}

	@Test
	public void videoIsRecordedOrPickedThenPreviewedWithPlayPause() throws Exception {
		signIn();
		Library library = Robolectric.buildActivity(Library.class).setup().get();
		library.findViewById(R.id.btVideo).performClick();
		// Item 0 of the video dialog records; item 1, used below, picks from the gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		byte[] recorded = { 4, 5, 6, 7 };
		pick(library, MediaStore.ACTION_VIDEO_CAPTURE, recorded);
		Video_Lay_gallery preview = next(library, Video_Lay_gallery.class);
		File copy = new File(new File(RuntimeEnvironment.getApplication().getFilesDir(), "TelbeTo"), prefs().getString("f_name", ""));
		assertTrue(copy.getName().startsWith("android_" + userId + "_") && copy.getName().endsWith(".mp4"));
		assertArrayEquals(recorded, java.nio.file.Files.readAllBytes(copy.toPath()));
		JSONObject entry = useAndCaption(preview, "clip");
		// "9 4" is the video type and the four recorded bytes.
		assertEquals("9 4", entry.getString("id") + " " + entry.getString("size"));

		library.findViewById(R.id.btVideo).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		pick(library, Intent.ACTION_PICK, new byte[] { 1, 2, 3 });
		preview = next(library, Video_Lay_gallery.class);
		// The second pick writes a new file named in prefs, in the same folder.
		copy = new File(copy.getParentFile(), prefs().getString("f_name", ""));
		assertEquals(3, copy.length());
		preview.findViewById(R.id.btPlay).performClick();
		// Each play click flips the preview's playing flag.
		assertTrue(preview.playing);
		preview.findViewById(R.id.btPlay).performClick();
		assertFalse(preview.playing);
		preview.findViewById(R.id.btCancel).performClick();
		// Cancel deletes the copied video.
		assertFalse(copy.exists());
	}

	@Test
	public void queueIsUploadedOneEntryAtATimeAndAMissingFileDropped() throws Exception {
		signIn();
		File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "TelbeTo");
		final File photo = new File(folder, "up.jpeg");
		byte[] bytes = png();
		write(photo, bytes);
		// The first entry names a file that does not exist; only the second, up.jpeg, is on disk
		// with its real size.
		prefs().edit().putString("jList", "[{\"id\":\"11\",\"size\":\"1\",\"name\":\"gone.jpeg\",\"caption\":\"x\"},"
				+ "{\"id\":\"11\",\"size\":\"" + bytes.length + "\",\"name\":\"up.jpeg\",\"caption\":\"pic\"}]").commit();
		ActivityController<Library> controller = Robolectric.buildActivity(Library.class).create().start().resume();
		final Library library = controller.get();
		// "/2" reflects both queued entries before any are processed.
		assertEquals("/2", library.tvTotal.getText().toString());
		// once the missing file is dropped, the next upload runs as the only chain: a resume starts none
		final AsyncTask<?, ?, ?> first = Library.uploadTask;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Library.uploadTask != first;
			}
		});
		AsyncTask<?, ?, ?> next = Library.uploadTask;
		// Pausing and resuming must reuse the running task rather than start a second one.
		controller.pause().resume();
		assertSame(next, Library.uploadTask);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Done when the queue is empty, the local file is deleted and uploadCheck is back
				// to 0.
				return prefs().getString("jList", "").equals("[]") && !photo.exists() && Library.uploadCheck == 0;
			}
		});
		// The store keeps the bytes under the bucket telbeto and the key users/<userID>/up.jpeg.
		assertArrayEquals(bytes, server.object("telbeto/users/" + userId + "/up.jpeg"));
		List<StandInServer.Item> items = server.items(userId);
		// Exactly one item, because the entry with the missing file was dropped without creating
		// one.
		assertEquals(1, items.size());
		assertEquals("pic", items.get(0).title);
		assertEquals(100, library.pBar.getProgress());
		// Dropping a missing file must not raise an alert.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void failedCredentialsCallAlertsAndKeepsTheQueue() throws Exception {
		signIn();
		// A key the server does not know makes the credentials call fail.
		prefs().edit().putString("securityKey", "unknown").commit();
		String queue = "[{\"id\":\"11\",\"size\":\"1\",\"name\":\"a.jpeg\",\"caption\":\"x\"}]";
		prefs().edit().putString("jList", queue).commit();
		Robolectric.buildActivity(Library.class).setup();
		waitForAlert("No Connectivity");
		// The failed call must leave the queue untouched.
		assertEquals(queue, prefs().getString("jList", ""));

		// a finish call that fails after the upload keeps the entry and its file for the next chain
		ShadowAlertDialog.reset();
		// The real key is restored so the upload itself can succeed this time.
		prefs().edit().putString("securityKey", securityKey).commit();
		File photo = new File(new File(RuntimeEnvironment.getApplication().getFilesDir(), "TelbeTo"), "a.jpeg");
		write(photo, new byte[] { 1 });
		Robolectric.buildActivity(Library.class).setup();
		// Waits up to 30 seconds for the upload task; get throws if it times out.
		Library.uploadTask.get(30, TimeUnit.SECONDS);
		// With the server stopped, the call that follows the upload cannot reach it, and an alert
		// is expected.
		server.stop();
		try {
			waitForAlert("No Connectivity");
		} finally {
			// Restarted in finally because AppRunner shares one server across the whole run, and
			// later tests need it.
			server.start();
		}
		assertEquals(queue, prefs().getString("jList", ""));
		// The file stays on disk so a later chain can upload it again.
		assertTrue(photo.exists());
	}
}
