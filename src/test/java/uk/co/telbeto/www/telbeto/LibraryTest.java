/*
 * Checks the library grid reached from the Library screen. It covers a row per item type, the
 * thumbnail download, paging with a load-more row, and the alerts for no network and for a server
 * error. openGrid opens the grid with a known row count, and row inspects adapter views by
 * position. Two tests also make loads overlap, through a repeated pull or a repeated tap, and
 * check the resulting row count.
 */
package uk.co.telbeto.www.telbeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class LibraryTest extends AppTest {

	private Grid_Lib openGrid(int rows) throws Exception {
		Library library = Robolectric.buildActivity(Library.class).setup().get();
		library.findViewById(R.id.imageButtonLib).performClick();
		Grid_Lib grid = next(library, Grid_Lib.class);
		waitForRows(grid, rows);
		return grid;
	}

	private View row(Grid_Lib grid, int position) {
		// A new view is built from the adapter on each call, so it reflects the data at that
		// moment and must be fetched again after a change.
		return grid.gridView.getAdapter().getView(position, null, grid.gridView);
	}

	@Test
	public void pageOneShowsARowForEachTypeAndReloadsOnPull() throws Exception {
		signIn();
		upload("d.pdf", new byte[] { 1 }, 12, "doc");
		upload("a.3gp", new byte[] { 2 }, 10, "song");
		upload("v.mp4", new byte[] { 3 }, 9, "clip");
		upload("i.png", png(), 11, "pic");
		addNote("a &amp; note");
		Grid_Lib grid = openGrid(5);

		// The note was stored with the entity &amp; and must show with it decoded to a plain
		// ampersand.
		assertEquals("a & note", ((TextView) row(grid, 0).findViewById(R.id.tvNote)).getText().toString());
		assertEquals("pic, image", row(grid, 1).getContentDescription());
		assertEquals(View.INVISIBLE, row(grid, 1).findViewById(R.id.gridThumbnail).getVisibility());
		assertEquals("clip, video", row(grid, 2).getContentDescription());
		assertEquals(View.VISIBLE, row(grid, 2).findViewById(R.id.gridThumbnail).getVisibility());
		assertEquals("song, audio", row(grid, 3).getContentDescription());
		assertEquals("doc, document", row(grid, 4).getContentDescription());
		// The main looper runs for a second so that whatever hides fLay after loading has had its
		// turn.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, grid.fLay.getVisibility());

		// a second pull while the first still loads replaces it; rows come only through the UI thread
		addNote("newer");
		grid.gridRefresh.onPullDownToRefresh(null);
		final AsyncTask<?, ?, ?> first = grid.gt;
		grid.gridRefresh.onPullDownToRefresh(null);
		// The main looper is not run during the sleep. A count of 0 therefore shows that the pull
		// cleared the adapter and that no rows were added from a background thread.
		Thread.sleep(300);
		assertEquals(0, grid.gridAdap.getCount());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return first.getStatus() == AsyncTask.Status.FINISHED && grid.gt.getStatus() == AsyncTask.Status.FINISHED;
			}
		});
		// The count is six rows, not twelve: the replaced load must not add its results as well.
		assertEquals(6, grid.gridAdap.getCount());
		waitForRows(grid, 6);
		grid.findViewById(R.id.btCancel).performClick();
		assertTrue(grid.isFinishing());
	}

	@Test
	public void thumbnailIsDownloadedIntoItsRow() throws Exception {
		signIn();
		upload("i.png", png(), 11, "pic");
		Grid_Lib grid = openGrid(1);
		final ImageView thumb = (ImageView) row(grid, 0).findViewById(R.id.gridImage);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return thumb.getDrawable() != null;
			}
		});
	}

	@Test
	public void loadMoreAppendsTheNextPage() throws Exception {
		signIn();
		// the oldest note is empty and comes on page 2
		addNote("");
		for (int i = 1; i <= 51; i++) {
			addNote("note " + i);
		}
		// With 50 item rows per page, the 52 notes put note 51 down to note 2 on page one, with
		// the load-more row at position 50. Page two brings note 1 and the empty note, for 52 rows
		// and no load-more row.
		Grid_Lib grid = openGrid(51);
		assertEquals(string(R.string.con_load_more), row(grid, 50).getContentDescription());
		// a failed page brings "load more" back, to ask for the same page again
		prefs().edit().putString("securityKey", "a&b").commit();
		row(grid, 50).performClick();
		waitForAlert(string(R.string.connect_issues));
		assertEquals(string(R.string.con_load_more), row(grid, 50).getContentDescription());
		ShadowAlertDialog.reset();
		prefs().edit().putString("securityKey", securityKey).commit();
		// a second tap while the page loads is dropped; rows come only through the UI thread
		View plus = row(grid, 50);
		plus.performClick();
		plus.performClick();
		Thread.sleep(300);
		// The count drops from 51 to 50 because the load-more row leaves the adapter on the first
		// tap, before any of page two arrives.
		assertEquals(50, grid.gridAdap.getCount());
		waitForRows(grid, 52);
		assertEquals("note 51", ((TextView) row(grid, 0).findViewById(R.id.tvNote)).getText().toString());
		assertEquals("note 1", ((TextView) row(grid, 50).findViewById(R.id.tvNote)).getText().toString());
		assertEquals("", ((TextView) row(grid, 51).findViewById(R.id.tvNote)).getText().toString());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void noConnectionAndServerErrorGetTheirAlerts() throws Exception {
		signIn();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connected = cm.getActiveNetworkInfo();
		// With no active network, the grid must raise the no_internet alert. The saved network
		// info is put back for the server-error case.
		shadowOf(cm).setActiveNetworkInfo(null);
		Robolectric.buildActivity(Grid_Lib.class).setup();
		waitForAlert(string(R.string.no_internet_title));

		shadowOf(cm).setActiveNetworkInfo(connected);
		prefs().edit().putString("securityKey", "a&b").commit();
		Robolectric.buildActivity(Grid_Lib.class).setup();
		waitForAlert(string(R.string.connect_issues));
	}
}
