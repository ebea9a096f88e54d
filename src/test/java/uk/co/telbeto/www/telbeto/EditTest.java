/*
 * Drives the item editors from the library grid under Robolectric. Each test builds a Grid_Lib,
 * waits for its rows, clicks a row by position to open the matching Edit_ screen, and checks what
 * that screen shows or sends. Saves are checked in the server's item list and by the grid
 * reloading on its next resume. Failures are checked through the alerts the screens raise.
 */
package uk.co.telbeto.www.telbeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class EditTest extends AppTest {

	private ActivityController<Grid_Lib> grid(int rows) throws Exception {
		ActivityController<Grid_Lib> grid = Robolectric.buildActivity(Grid_Lib.class).setup();
		waitForRows(grid.get(), rows);
		return grid;
	}

	/**
	 * A row opens its editor through a click on the view the adapter builds for that position. The
	 * started editor is then taken from next as the requested class.
	 */
	private <T extends Edit_Item> T open(Grid_Lib grid, int position, Class<T> screen) {
		grid.gridAdap.getView(position, null, grid.gridView).performClick();
		return next(grid, screen);
	}

	private static String text(Edit_Item screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void eachItemOpensFromItsRowAndShowsItself() throws Exception {
		signIn();
		// Items are added oldest first, and the test expects the grid to list them newest first:
		// the note added last is row 0 and the document added first is row 4. Each third upload
		// argument matches the type the row is later described with: 12 document, 10 audio, 9
		// video, 11 image.
		upload("d.pdf", new byte[] { 1 }, 12, "doc");
		upload("a.3gp", new byte[] { 2 }, 10, "song");
		upload("v.mp4", new byte[] { 3 }, 9, "clip");
		upload("i.png", png(), 11, "pic");
		addNote("hello");
		Grid_Lib grid = grid(5).get();
		String files = Constants.baseUrl + "files/telbeto/users/" + userId + "/";

		assertEquals("hello", text(open(grid, 0, Edit_Note.class), R.id.edNote));
		final Edit_Image image = open(grid, 1, Edit_Image.class);
		assertEquals("pic", text(image, R.id.edCaption));
		// The picture is not set synchronously, so both the view's drawable and the static
		// Edit_Image.imgBitmap are polled until set.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) image.findViewById(R.id.photoImg)).getDrawable() != null && Edit_Image.imgBitmap != null;
			}
		});
		Edit_Video video = open(grid, 2, Edit_Video.class);
		assertEquals(files + "v.mp4", shadowOf((VideoView) video.findViewById(R.id.surface_view)).getVideoURIString());
		video.findViewById(R.id.btPlay).performClick();
		assertTrue(video.playing);

		// Robolectric's ShadowMediaPlayer needs info registered for a data source before it can
		// prepare it. The info is therefore added before the screen opens: 1000 ms long, with no
		// preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files + "a.3gp"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		final Edit_Audio audio = open(grid, 3, Edit_Audio.class);
		assertEquals("song", text(audio, R.id.edCaption));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return audio.prepared;
			}
		});
		audio.findViewById(R.id.btPlay).performClick();
		assertTrue(audio.player.isPlaying());

		Edit_Document doc = open(grid, 4, Edit_Document.class);
		assertEquals(files + "d.pdf", shadowOf((WebView) doc.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void editedCaptionAndNoteReachTheServerAndTheGridReloads() throws Exception {
		signIn();
		upload("i.png", png(), 11, "pic");
		addNote("old");
		final ActivityController<Grid_Lib> grid = grid(2);

		final Edit_Note note = open(grid.get(), 0, Edit_Note.class);
		((EditText) note.findViewById(R.id.edNote)).setText("new & improved");
		note.findViewById(R.id.btOkay).performClick();
		final Edit_Image image = open(grid.get(), 1, Edit_Image.class);
		((EditText) image.findViewById(R.id.edCaption)).setText("sunset");
		image.findViewById(R.id.btOkay).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return note.isFinishing() && image.isFinishing();
			}
		});
		// Index 0 is the image and index 1 the note, the reverse of their grid rows.
		assertEquals("sunset", server.items(userId).get(0).title);
		assertEquals("new & improved", server.items(userId).get(1).body);
		// A save leaves Grid_Lib.refreshCheck at 1. The pause and resume below must then reload
		// the grid, show the new caption in row 1 and reset the flag to 0.
		assertEquals(1, Grid_Lib.refreshCheck);
		grid.pause().resume();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.get().gridAdap.getCount() == 2
						&& "sunset, image".equals(grid.get().gridAdap.getView(1, null, grid.get().gridView).getContentDescription());
			}
		});
		assertEquals(0, Grid_Lib.refreshCheck);
	}

	@Test
	public void failedSaveAndMissingMediaGetTheirAlerts() throws Exception {
		signIn();
		// The image editor is pointed at a file the server never stored, so loading it must end in
		// the image_not_found alert.
		Intent missing = new Intent().putExtra("URL", Constants.baseUrl + "files/none.png").putExtra("caption", "c").putExtra("_ID", "1");
		Robolectric.buildActivity(Edit_Image.class, missing).setup();
		waitForAlert(string(R.string.image_not_found));

		// A security key the server never issued makes the note save fail, which must show
		// connect_issues.
		prefs().edit().putString("securityKey", "unknown").commit();
		Edit_Note note = Robolectric.buildActivity(Edit_Note.class, new Intent().putExtra("note", "n").putExtra("_ID", "1")).setup().get();
		note.findViewById(R.id.btOkay).performClick();
		waitForAlert(string(R.string.connect_issues));
	}
}
