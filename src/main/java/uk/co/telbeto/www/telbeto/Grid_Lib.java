/*
 * Shows the user's library as a grid, filled from an XML list that is fetched with an HTTP POST on
 * a worker thread. GetDataTask clears the shared aList on the UI thread and then runs
 * libraryRequest in the background. libraryRequest turns each LibraryItem into a string map and
 * posts it to aList through addRow. A Handler message then refreshes the adapter and slides the
 * overlay (fLay) with its spinning image off screen. Pull-to-refresh, and onResume when
 * refreshCheck is 1, cancel the task held in gt and start a new full load.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Grid_Lib extends Activity {
	FrameLayout fLay;
	Resources recR;
	ConnectionDetector conDec;
	SharedPreferences prefs;
	/**
	 * Static flag that onResume reads; when it is 1 the grid reloads once, and it is reset to 0 so
	 * that later resumes do not reload again.
	 */
	static int refreshCheck;
	String requestData;
	/**
	 * Backing list shared with Grid_Adapter; in this class it is cleared in onPreExecute and
	 * appended in addRow, both of which run on the UI thread.
	 */
	ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
	GridView gridView;
	ImageView ivRotate;
	/**
	 * Created in onCreate on the main thread, so messages sent from the worker are handled on the
	 * UI thread; each empty message refreshes the grid and starts the overlay's slide-out.
	 */
	Handler handler;
	private PullToRefreshGridView mPullRefreshGridView;
	/**
	 * Most recently started load; every restart cancels the one held here first, so rows from a
	 * superseded load are dropped by addRow and by the loop check in libraryRequest.
	 */
	public AsyncTask<Void, Void, String[]> gt;
	Grid_Adapter gridAdap;

	@Override
	public void onStart() {
		super.onStart();
		// Clears the caption text held statically in Caption_Image whenever this screen becomes
		// visible.
		Caption_Image.captionString = "";
		// start tracker
		EasyTracker.getInstance(this).activityStart(this);
	}

	// stop GA tracker
	@Override
	public void onStop() {
		super.onStop();
		// stop tracker
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (refreshCheck == 1) {
			refreshCheck = 0;
			// Sends the adapter's paging back to the first page, matching the reload that follows.
			gridAdap.pageNum = 1;
			// Shows the loading overlay again; slideBottom's end listener is what hides it.
			fLay.setVisibility(View.VISIBLE);
			// cancel(false) does not interrupt an HTTP call already in progress, but its
			// isCancelled() becomes true, so its remaining rows are discarded.
			gt.cancel(false);
			gt = new GetDataTask();
			// On Honeycomb and later, execute() uses a serial executor, so the thread pool is
			// chosen here to keep the new load from queuing behind another AsyncTask.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

				gt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				gt.execute();
			}
			// The spinner runs only when online; offline, the task shows the network alert
			// instead.
			if (conDec.isConnectingToInternet()) {
				// start rotation animation
				startRotationProgress();
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.grid);

		fLay = (FrameLayout) findViewById(R.id.flLay);
		conDec = new ConnectionDetector(Grid_Lib.this);
		prefs = getSharedPreferences("arts", Context.MODE_PRIVATE);

		recR = this.getResources();
		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.gridView1);
		gridView = mPullRefreshGridView.getRefreshableView();
		mPullRefreshGridView.setOnRefreshListener(gridRefresh);

		gridAdap = new Grid_Adapter(Grid_Lib.this, aList);
		gridView.setAdapter(gridAdap);
		ivRotate = (ImageView) findViewById(R.id.rotateImg);
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				gridAdap.notifyDataSetChanged();
				fLay.startAnimation(slideBottom());
				
			}
		};
			// Initial load, started once the adapter and handler exist, because both are used by
			// the task and by libraryRequest.
			gt = new GetDataTask();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				gt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				gt.execute();
			}

			if (conDec.isConnectingToInternet()) {
				startRotationProgress();
			}

	

	}

	/**
	 * Both pull directions do the same thing: cancel the current task and reload from the start,
	 * since the request always asks for page 1. Neither starts the spinner.
	 */
	PullToRefreshBase.OnRefreshListener2<GridView> gridRefresh = new PullToRefreshBase.OnRefreshListener2<GridView>() {

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {

			gt.cancel(false);
			gt = new GetDataTask();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				gt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				gt.execute();
			}

		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
			gt.cancel(false);
			gt = new GetDataTask();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				gt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				gt.execute();
			}

		}
	};

	@Override
	protected void onDestroy() {
		// cancel(true) may interrupt the worker thread; rows it still produces are not added
		// because addRow checks isCancelled on the UI thread.
		gt.cancel(true);

		super.onDestroy();
	}

	private void startRotationProgress() {
		// Two full turns around the image's centre every 1200 ms, repeated until onAnimationStart
		// in slideBottom clears it.
		RotateAnimation mRotateAnimation = new RotateAnimation(0, 720, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mRotateAnimation.setInterpolator(new LinearInterpolator());
		mRotateAnimation.setDuration(1200);
		mRotateAnimation.setRepeatCount(Animation.INFINITE);
		mRotateAnimation.setRepeatMode(Animation.RESTART);
		ivRotate.startAnimation(mRotateAnimation);
	}

	private Animation slideBottom() {
		// Moves the overlay from its own position upward by its full height (-1.0 relative to
		// itself) over 750 ms, speeding up as it goes.
		Animation toTopAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				-1.0f);
		toTopAnim.setDuration(750);
		toTopAnim.setInterpolator(new AccelerateInterpolator());
		toTopAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
				ivRotate.clearAnimation();

			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				// GONE is set at the end because the translation alone leaves the view's real
				// position unchanged, so it would reappear once the animation finished.
				fLay.setVisibility(View.GONE);

			}
		});
		return toTopAnim;
	}

	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Old rows are cleared only when online, so offline the previous grid stays visible
			// behind the alert.
			if (conDec.isConnectingToInternet()) {
				aList.clear();
				gridAdap.notifyDataSetChanged();
				gridAdap.pageNum = 1;
			}
		}

		@Override
		protected String[] doInBackground(Void... params) {
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			if (conDec.isConnectingToInternet()) {
				libraryRequest(this);
			} else {
				// A dialog has to be built on the UI thread, so the offline alert is posted there
				// from the worker.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showNetAlert();
					}
				});
			}

			// The result is always null; onPostExecute does not use it.
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			
			
			// Tests the task currently stored in gt rather than this instance. When it passes, the
			// pull-to-refresh spinner is ended and a text empty view is installed for when aList
			// has no rows.
			if (!gt.isCancelled()) {
				mPullRefreshGridView.onRefreshComplete();
				TextView tv = new TextView(Grid_Lib.this);
				tv.setGravity(Gravity.CENTER);
				tv.setText("Empty View, pull down/up to refresh");
				mPullRefreshGridView.setEmptyView(tv);

				
				super.onPostExecute(result);
			}
		}
	}

	// Rows are added on the UI thread, where the grid reads aList, and only while their task runs.
	private void addRow(final HashMap<String, String> hMap, final AsyncTask<?, ?, ?> task) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!task.isCancelled()) {
					aList.add(hMap);
				}
			}
		});
	}

	/**
	 * Blocking call run on the worker thread. It posts an XML request that takes the security key
	 * and user id from prefs ("" if absent), language 1, level 2, page 1 and page size 50, then
	 * parses the reply.
	 */
	private void libraryRequest(AsyncTask<?, ?, ?> task) {
		HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(Constants.baseUrl + "library/list");
					try {
						StringEntity se = new StringEntity("<?xml version=\"1.0\" encoding=\"utf-8\" ?>" + "<LibraryListRequest>" + "<strKeyCode>" + Constants.androidKeyCode + "</strKeyCode>"
								+ "<strSecurityString>" + prefs.getString("securityKey", "") + "</strSecurityString>" + "<intLanguageID>" + "1" + "</intLanguageID>" + "<intObjectID>" + prefs.getString("userID", "")
								+ "</intObjectID>" + "<intLibraryGetLevelID>" + "2" + "</intLibraryGetLevelID>" + "<intPageNumber>" + "1" + "</intPageNumber>" + "<intPageSize>" + "50"
								+ "</intPageSize>" + "</LibraryListRequest>");

						se.setContentType("text/xml");
						httppost.setEntity(se);
						HttpResponse response = httpclient.execute(httppost);
						requestData = EntityUtils.toString(response.getEntity());
						DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
						// getBytes() uses the platform's default charset before the bytes are
						// handed to the XML parser.
						InputStream is = new ByteArrayInputStream(requestData.getBytes());
						Document doc = db.parse(is);
						doc.getDocumentElement().normalize();
						// Each item's ObjectTypeID attribute picks the row kind: 11 image, 9
						// video, 27 note, 10 audio and 12 document; any other value adds no row
						// but still counts toward i.
						NodeList nodeList = doc.getElementsByTagName("LibraryItem");
						// The loop also stops as soon as the task is cancelled, so a superseded
						// load stops parsing.
						for (int i = 0; i < nodeList.getLength() && !task.isCancelled(); i++) {
							Node fNode = nodeList.item(i);
							Element fstElmnt = (Element) fNode;
							if (fstElmnt.getAttribute("ObjectTypeID").equals("11")) {
								HashMap<String, String> hMap = new HashMap<String, String>();
								hMap.put("obj", "image");
								// ObjectID must have a text child; if it is missing, an exception
								// jumps to the catch block, and rows already posted stay in the
								// list.
								hMap.put("_ID", fstElmnt.getElementsByTagName("ObjectID").item(0).getChildNodes().item(0).getNodeValue());
								// Title, ThumbnailUrl and Url elements must exist; an existing but
								// empty element is stored as "".
								if (fstElmnt.getElementsByTagName("Title").item(0).hasChildNodes()) {
									hMap.put("caption", fstElmnt.getElementsByTagName("Title").item(0).getChildNodes().item(0).getNodeValue());
								} else {
									hMap.put("caption", "");
								}
								if (fstElmnt.getElementsByTagName("ThumbnailUrl").item(0).hasChildNodes()) {
									hMap.put("thumbURL", fstElmnt.getElementsByTagName("ThumbnailUrl").item(0).getChildNodes().item(0).getNodeValue());
								} else {
									hMap.put("thumbURL", "");
								}
								if (fstElmnt.getElementsByTagName("Url").item(0).hasChildNodes()) {
									hMap.put("URL", fstElmnt.getElementsByTagName("Url").item(0).getChildNodes().item(0).getNodeValue());
								} else {
									hMap.put("URL", "");
								}
								addRow(hMap, task);
							} else if (fstElmnt.getAttribute("ObjectTypeID").equals("9")) {
								HashMap<String, String> hMap = new HashMap<String, String>();
								hMap.put("obj", "video");
								hMap.put("_ID", fstElmnt.getElementsByTagName("ObjectID").item(0).getChildNodes().item(0).getNodeValue());
								if (fstElmnt.getElementsByTagName("Title").item(0).hasChildNodes()) {
									hMap.put("caption", fstElmnt.getElementsByTagName("Title").item(0).getChildNodes().item(0).getNodeValue());
								} else {
									hMap.put("caption", "");
								}
								if (fstElmnt.getElementsByTagName("ThumbnailUrl").item(0).hasChildNodes()) {
									hMap.put("thumbURL", fstElmnt.getElementsByTagName("ThumbnailUrl").item(0).getChildNodes().item(0).getNodeValue());
								} else {
									hMap.put("thumbURL", "");
								}
								if (fstElmnt.getElementsByTagName("Url").item(0).hasChildNodes()) {
									hMap.put("URL", fstElmnt.getElementsByTagName("Url").item(0).getChildNodes().item(0).getNodeValue());
								} else {
									hMap.put("URL", "");
								}
								addRow(hMap, task);
							} else if (fstElmnt.getAttribute("ObjectTypeID").equals("27")) {
								HashMap<String, String> hMap = new HashMap<String, String>();
								hMap.put("obj", "note");
								hMap.put("_ID", fstElmnt.getElementsByTagName("ObjectID").item(0).getChildNodes().item(0).getNodeValue());

								String note = "";
								if (fstElmnt.getElementsByTagName("Body").item(0).hasChildNodes()) {
									note = fstElmnt.getElementsByTagName("Body").item(0).getChildNodes().item(0).getNodeValue();
								}
								// Html.fromHtml interprets the body as HTML, and the string
								// concatenation keeps only its plain text, without styling.
								hMap.put("note", "" + Html.fromHtml(note));
								addRow(hMap, task);
							} else if (fstElmnt.getAttribute("ObjectTypeID").equals("10")) {
								HashMap<String, String> hMap = new HashMap<String, String>();
								// Audio and document rows carry no thumbURL key, unlike image and
								// video rows.
								hMap.put("obj", "audio");
								
								if (fstElmnt.getElementsByTagName("Title").item(0).hasChildNodes()) {
									hMap.put("caption", fstElmnt.getElementsByTagName("Title").item(0).getChildNodes().item(0).getNodeValue());
								} else {
									hMap.put("caption", "");
								}
								
								hMap.put("_ID", fstElmnt.getElementsByTagName("ObjectID").item(0).getChildNodes().item(0).getNodeValue());
								if (fstElmnt.getElementsByTagName("Url").item(0).hasChildNodes()) {
									hMap.put("URL", fstElmnt.getElementsByTagName("Url").item(0).getChildNodes().item(0).getNodeValue());
								} else {
									hMap.put("URL", "");
								}
								addRow(hMap, task);
							} else if (fstElmnt.getAttribute("ObjectTypeID").equals("12")) {
								HashMap<String, String> hMap = new HashMap<String, String>();
								hMap.put("obj", "document");
								
								if (fstElmnt.getElementsByTagName("Title").item(0).hasChildNodes()) {
									hMap.put("caption", fstElmnt.getElementsByTagName("Title").item(0).getChildNodes().item(0).getNodeValue());
								} else {
									hMap.put("caption", "");
								}
								
								hMap.put("_ID", fstElmnt.getElementsByTagName("ObjectID").item(0).getChildNodes().item(0).getNodeValue());
								if (fstElmnt.getElementsByTagName("Url").item(0).hasChildNodes()) {
									hMap.put("URL", fstElmnt.getElementsByTagName("Url").item(0).getChildNodes().item(0).getNodeValue());
								} else {
									hMap.put("URL", "");
								}
								addRow(hMap, task);
							}
							
							
							 // show the first batch once the tenth item is in, then refresh per item
							 if(nodeList.getLength()>8){
								 if(i>8){
								 if(i==9){
									 
						
								// addRow and runOnUiThread from this thread post to the same
								// main-thread queue as this message, so the first ten rows are
								// already in aList when the handler refreshes the grid.
								handler.sendEmptyMessage(0);
						 }else{
							 runOnUiThread(new Runnable() {
								 
									@Override
									public void run() {
										gridAdap.notifyDataSetChanged();
									}
								});
						 }	
						 }
						 }
							
							
						}
						// A reply with exactly 50 items fills the requested page, and a row whose
						// obj is "plus" is appended after them.
						if(nodeList.getLength()==50){
							HashMap<String, String> hMap = new HashMap<String, String>();
							hMap.put("obj", "plus");
							addRow(hMap, task);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									gridAdap.notifyDataSetChanged();
								}
							});
						}
						// With fewer than ten items the i == 9 branch never ran, so the overlay is
						// released here. Example: 9 items give i up to 8, and this line sends the
						// only message.
						if(nodeList.getLength()<10){
							handler.sendEmptyMessage(0);
						}
						 
					} catch (Exception e) {

						// The failure path also sends the handler message so the overlay and
						// spinner do not stay on screen, then shows the connection alert on the UI
						// thread.
						handler.sendEmptyMessage(0);
						runOnUiThread(new Runnable() {
							 
							@Override
							public void run() {
								showMessageAlert(recR.getString(R.string.connect_issues), recR.getString(R.string.connect_issues_msg));
							}
						});
						e.printStackTrace();
					}
					// Releases the client's connections after each request, whether parsing
					// succeeded or the catch block ran.
					httpclient.getConnectionManager().shutdown();

	}

	public void closeClick(View v) {
		finish();
	}

	/**
	 * Each of these click handlers opens an editor activity with no extras and leaves this grid on
	 * the back stack.
	 */
	public void audio(View v) {
		startActivity(new Intent(Grid_Lib.this, Edit_Audio.class));
	}

	public void video(View v) {
		startActivity(new Intent(Grid_Lib.this, Edit_Video.class));
	}

	public void text(View v) {
		startActivity(new Intent(Grid_Lib.this, Edit_Note.class));
	}

	public void pic(View v) {
		startActivity(new Intent(Grid_Lib.this, Edit_Image.class));
	}

	/**
	 * Offline alert: the positive button opens the system wireless settings, and the negative
	 * button only dismisses.
	 */
	public void showNetAlert() {
		AlertDialog.Builder alert = new AlertDialog.Builder(Grid_Lib.this);
		alert.setTitle(recR.getString(R.string.no_internet_title));

		alert.setMessage(recR.getString(R.string.no_internet_msg));
		alert.setPositiveButton(recR.getString(R.string.no_internet_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			
				startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			}
		});
		alert.setNegativeButton(recR.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		alert.show();
	}

	/**
	 * Generic one-button alert; the button cancels the dialog.
	 */
	private void showMessageAlert(String title, String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(Grid_Lib.this);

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
