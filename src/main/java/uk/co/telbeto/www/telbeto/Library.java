/*
 * Home screen that lets a signed-in user capture or pick photos and videos into a TelbeTo folder,
 * open the notes, audio, library and settings screens, and work through a stored upload queue.
 * Each capture or pick ends with a file named from the user ID and a timestamp, and that name is
 * committed under f_name before the next screen opens. The queue is a JSON array under jList in
 * the "arts" preferences. uploadContent fetches temporary credentials for the head entry and puts
 * its file into S3. finishAPI then reports the upload, drops the entry, deletes the local file and
 * starts uploadContent again until the queue is empty. The static uploadCheck flag stops onResume
 * from starting a second chain, and progress reaches the bar through local "my-event" broadcasts.
 */
package uk.co.telbeto.www.telbeto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.util.json.JSONArray;
import com.amazonaws.util.json.JSONObject;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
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

public class Library extends Activity {

	SharedPreferences prefs;
	/**
	 * In-memory copy of the upload queue; each entry holds id, size, name and caption. It is
	 * static, so the tasks and every Library instance share it, and onResume and finishAPI reload
	 * it from the jList preference.
	 */
	static JSONArray jList;

	/**
	 * Set to 0 when no upload chain runs, to 1 from onPreExecute while one does, and to 10 after a
	 * missing file was dropped while entries remain. Being static, it outlives a recreated
	 * activity, so a rotated or reopened instance does not start a second chain.
	 */
	static int uploadCheck = 0;
	static ArrayList<HashMap<String, String>> fileMap;
	/**
	 * The current link of the upload chain. Every cancelled check in the tasks reads this
	 * reference, so it is replaced before each new run starts.
	 */
	public static AsyncTask<Uri, String, TaskResult> uploadTask;
	public static final int REQUEST_CODE_GALLERY = 0x1;
	public static final int REQUEST_CODE_TAKE_PICTURE = 0x2;
	public static final int REQUEST_CODE_CROP_IMAGE = 0x3;
	public static final int REQUEST_CODE_VIDEO_ROLL = 0x4;
	ProgressBar pBar;
	TextView tvLoad, tvTotal;
	RelativeLayout loadLay;
	ImageButton ibGal, ibCam, ibAudio, ibVideo, ibNote;

	File file;
	ConnectionDetector conDec;
	SimpleDateFormat dateFormat;

	/**
	 * Bytes sent so far for the file being uploaded, summed from progress events. It is reset on
	 * completion or failure so the next file's percentage starts from zero.
	 */
	static long totalProg;
	/**
	 * Rebuilt for each upload from the session credentials in that upload's response.
	 */
	private static AmazonS3Client s3Client;
	static String fileName;
	/**
	 * Kept distinct from the four request codes above so onActivityResult can tell recorder
	 * results apart.
	 */
	int REQUEST_VIDEO_CAPTURED = 10;

	/**
	 * Target file of the latest capture or pick; its name matches the one stored under f_name.
	 */
	private File mFileTemp;

	/**
	 * Takes the percentage that uploadContent.onProgressUpdate sends as a decimal string and moves
	 * the bar to it. The receiver is registered only between onResume and onPause, so updates sent
	 * while paused are lost and the bar catches up with the next one.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("message");
			pBar.setProgress(Integer.parseInt(message));
			pBar.setContentDescription(message
					+ getResources().getString(R.string.con_pbar_progress_one));
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
		// With no stored user name the screen closes at once. prefs is already set here because
		// onCreate runs before onStart.
		if (prefs.getString("userName", "").equals("")) {
			Library.this.finish();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mMessageReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver, new IntentFilter("my-event"));

		// addNotes sets reqKey back to 0 before sending and writes 27 again on failure, so stored
		// notes are retried on each resume until a request goes through.
		if (prefs.getInt("reqKey", 0) == 27) {
			new addNotes().execute();
		}

		try {
			// This local list shadows the static jList and only fills the counters. For example,
			// three queued files with loadText 2 show "2" and "/3".
			JSONArray jList = new JSONArray(prefs.getString("jList", ""));

			if (jList.length() > 0) {
				tvTotal.setText("/" + (jList.length()));
				tvLoad.setText("" + prefs.getInt("loadText", 1));
				pBar.setVisibility(View.VISIBLE);
				loadLay.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A chain is started only when none runs. executeOnExecutor puts the upload on the thread
		// pool on Honeycomb and later, where plain execute would queue it behind other AsyncTasks
		// on the serial executor.
		if (uploadCheck == 0) {
			try {
				// The static queue that the tasks read is loaded here. A parse failure is
				// swallowed and starts no upload.
				jList = new JSONArray(prefs.getString("jList", ""));
				if (jList.length() > 0) {
					uploadTask = new uploadContent();
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						uploadTask.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, new Uri[] {});
					} else {
						uploadTask.execute(new Uri[] {});
					}
				}

			} catch (Exception e) {

			}

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The theme must be chosen before super.onCreate and setContentView create the window and
		// views.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.library);

		prefs = getSharedPreferences("arts", Context.MODE_PRIVATE);
		// Seeding an empty "[]" ensures the JSONArray parses in onResume and finishAPI succeed on
		// a first run.
		if (prefs.getString("jList", "").length() == 0) {
			JSONArray jList;
			try {
				jList = new JSONArray();
				prefs.edit().putString("jList", jList.toString()).commit();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		tvLoad = (TextView) findViewById(R.id.tvProgress1);
		tvTotal = (TextView) findViewById(R.id.tvProgress2);
		loadLay = (RelativeLayout) findViewById(R.id.tvProgressLay);

		conDec = new ConnectionDetector(this);
		fileMap = new ArrayList<HashMap<String, String>>();
		pBar = (ProgressBar) findViewById(R.id.progressBar1);

		ibGal = (ImageButton) findViewById(R.id.btGallery);
		ibCam = (ImageButton) findViewById(R.id.btCamera);
		ibAudio = (ImageButton) findViewById(R.id.btAudio);
		ibVideo = (ImageButton) findViewById(R.id.btVideo);
		ibNote = (ImageButton) findViewById(R.id.btNotes);

		// The portrait button images come from the layout, so only landscape needs swapping at
		// creation.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			ibGal.setBackgroundResource(R.drawable.gallery_land);
			ibCam.setBackgroundResource(R.drawable.camera_land);
			ibAudio.setBackgroundResource(R.drawable.audio_land);
			ibVideo.setBackgroundResource(R.drawable.video_land);
			ibNote.setBackgroundResource(R.drawable.notes_land);
		}

		// Uses the external TelbeTo folder when storage is mounted and the app's private files
		// folder otherwise. Every capture and copy below repeats this choice, because the mount
		// state can change while the screen is open.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			file = new File(Environment.getExternalStorageDirectory(), "TelbeTo");
		} else {
			file = new File(this.getFilesDir(), "TelbeTo");
		}

		if (!file.exists()) {
			file.mkdirs();
		}

		// Two captures in the same second share a name, and the later file overwrites the earlier.
		dateFormat = new SimpleDateFormat("ddMMyyyy_HHmmss");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			ibGal.setBackgroundResource(R.drawable.gallery_highlight);
			ibCam.setBackgroundResource(R.drawable.camera_highlight);
			ibAudio.setBackgroundResource(R.drawable.audio_highlight);
			ibVideo.setBackgroundResource(R.drawable.video_highlight);
			ibNote.setBackgroundResource(R.drawable.notes_highlight);
		} else {
			ibGal.setBackgroundResource(R.drawable.gallery_land);
			ibCam.setBackgroundResource(R.drawable.camera_land);
			ibAudio.setBackgroundResource(R.drawable.audio_land);
			ibVideo.setBackgroundResource(R.drawable.video_land);
			ibNote.setBackgroundResource(R.drawable.notes_land);
		}
	}

	/**
	 * Each of these click handlers opens one screen and passes no extras.
	 */
	public void libraryClick(View v) {
		startActivity(new Intent(Library.this, Grid_Lib.class));
	}

	public void audioClick(View v) {
		startActivity(new Intent(Library.this, Audio_Recording.class));
	}

	public void noteClick(View v) {
		startActivity(new Intent(Library.this, Note_Save.class));
	}

	public void settingsClick(View v) {
		startActivity(new Intent(Library.this, Settings.class));
	}

	public void videoClick(View v) {

		videoPickAlert();
	}

	/**
	 * Item 0 records a new video and item 1 picks one from the gallery. Both choices close the
	 * dialog before launching the next screen.
	 */
	protected void videoPickAlert() {

		CharSequence[] choice = {
				getResources().getString(R.string.con_pad_rec_video),
				getResources().getString(R.string.con_pad_gal_video) };

		AlertDialog.Builder builder = new AlertDialog.Builder(Library.this);
		builder.setItems(choice, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int pos) {
				dialog.cancel();
				if (pos == 0) {
					takeVideo();
				} else {
					openVideoGallery();
				}
			}
		}).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();

			}
		});

		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * The picked video comes back under REQUEST_CODE_VIDEO_ROLL and is copied into the TelbeTo
	 * folder there.
	 */
	protected void openVideoGallery() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("video/*");
		startActivityForResult(photoPickerIntent, REQUEST_CODE_VIDEO_ROLL);

	}

	protected void takeVideo() {

		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		// From API 14 up to 28 a MediaStore row whose _data points at the target file is inserted,
		// and its URI is passed as EXTRA_OUTPUT so the recorder writes into the TelbeTo folder. On
		// older versions, and from API 29 where the media store refuses _data, the recorder picks
		// the location and onActivityResult copies the returned content into that folder.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				file = new File(Environment.getExternalStorageDirectory(), "TelbeTo");
			} else {
				file = new File(this.getFilesDir(), "TelbeTo");
			}

			if (!file.exists()) {
				file.mkdirs();
			}
			ContentValues value = new ContentValues();
			value.put(MediaStore.Video.Media.TITLE, "VideoTitle");
			value.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");

			String str = dateFormat.format(new Date());
			// The name has the form android_<userID>_<ddMMyyyy>_<HHmmss>.mp4; for example, userID
			// "42" gives "android_42_" followed by the 15-character timestamp. It is committed
			// before the recorder starts, so f_name is already set when the result returns.
			mFileTemp = new File(file, "android_" + prefs.getString("userID", "") + "_" + str + ".mp4");
			prefs.edit().putString("f_name", "android_" + prefs.getString("userID", "") + "_" + str + ".mp4").commit();

			value.put("_data", mFileTemp.getAbsolutePath());
			Uri videoUri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, value);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
		}
		// Outside the version range above, no EXTRA_OUTPUT is set, so the recording's URI arrives
		// in data and onActivityResult copies it into the folder.
		startActivityForResult(intent, REQUEST_VIDEO_CAPTURED);

	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Cancelled or failed captures and picks do nothing.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_VIDEO_CAPTURED) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
					// The recorder already wrote into mFileTemp through EXTRA_OUTPUT, and
					// takeVideo set f_name, so only the next screen needs to open.
					startActivity(new Intent(Library.this, Video_Lay_gallery.class));
				} else {
					// The handler is created on the main thread, so its handleMessage dismisses
					// the dialog there even when the copy thread sends the message.
					final ProgressDialog dialog = ProgressDialog.show(Library.this, "Please Wait", "Loading ....", true);
					Handler handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							dialog.dismiss();
						}
					};

					Thread copyThread = new Thread() {
						@Override
						public void run() {

							try {
								String state = Environment.getExternalStorageState();
								if (Environment.MEDIA_MOUNTED.equals(state)) {
									file = new File(Environment.getExternalStorageDirectory(), "TelbeTo");
								} else {
									file = new File(Library.this.getFilesDir(), "TelbeTo");
								}

								if (!file.exists()) {
									file.mkdirs();
								}

								// The stream opened from the returned content URI is copied into a
								// new timestamped file in the TelbeTo folder.
								InputStream inputStream = getContentResolver()
										.openInputStream(data.getData());
								String str = dateFormat.format(new Date());

								mFileTemp = new File(file, "android_" + prefs.getString("userID", "") + "_" + str
										+ ".mp4");
								prefs.edit()
										.putString("f_name", "android_" + prefs.getString("userID", "") + "_" + str + ".mp4")
										.commit();
								// both streams are closed when the copy fails as well
								try (inputStream; FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp)) {
									copyStream(inputStream, fileOutputStream);
								}
								// The next screen opens only after the whole copy has finished, so
								// it never sees a partial file.
								startActivity(new Intent(Library.this, Video_Lay_gallery.class));

								handler.sendEmptyMessage(0);
							} catch (Exception e) {
								// The dialog is dismissed first, and the alert is built on the UI
								// thread because showMessageAlert creates a dialog.
								handler.sendEmptyMessage(0);
								runOnUiThread(new Runnable() {
									public void run() {
										showMessageAlert(getResources().getString(R.string.video_not_found), "The requested video can not be saved");
									}
								});
								e.printStackTrace();
							}

						}
					};
					copyThread.setPriority(Thread.MAX_PRIORITY);
					copyThread.start();

				}
			} else if (requestCode == REQUEST_CODE_TAKE_PICTURE) {
				// The camera wrote directly to the file and name that camClick prepared, so no
				// copy is needed.
				startActivity(new Intent(Library.this, Image_Preview.class));

			} else if (requestCode == REQUEST_CODE_GALLERY) {

				final ProgressDialog dialog = ProgressDialog.show(Library.this, "Please Wait", "Loading ....", true);
				Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						dialog.dismiss();
					}
				};

				Thread copyThread = new Thread() {
					@Override
					public void run() {

						try {
							String state = Environment.getExternalStorageState();
							if (Environment.MEDIA_MOUNTED.equals(state)) {
								file = new File(Environment.getExternalStorageDirectory(), "TelbeTo");
							} else {
								file = new File(Library.this.getFilesDir(), "TelbeTo");
							}

							if (!file.exists()) {
								file.mkdirs();
							}

							InputStream inputStream = getContentResolver()
									.openInputStream(data.getData());
							String str = dateFormat.format(new Date());

							// The copy is always named with a .jpeg extension, whatever image type
							// was picked.
							mFileTemp = new File(file, "android_" + prefs.getString("userID", "") + "_" + str + ".jpeg");
							prefs.edit()
									.putString("f_name", "android_" + prefs.getString("userID", "") + "_" + str + ".jpeg")
									.commit();
							// both streams are closed when the copy fails as well
							try (inputStream; FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp)) {
								copyStream(inputStream, fileOutputStream);
							}
							startActivity(new Intent(Library.this, Image_Preview.class));

							handler.sendEmptyMessage(0);
						} catch (Exception e) {
							handler.sendEmptyMessage(0);
							runOnUiThread(new Runnable() {
								public void run() {
									showMessageAlert(getResources().getString(R.string.image_not_found), "The requested image can not be found");
								}
							});
							e.printStackTrace();
						}

					}
				};
				copyThread.setPriority(Thread.MAX_PRIORITY);
				copyThread.start();

			} else if (requestCode == REQUEST_CODE_VIDEO_ROLL) {

				// Same copy pattern as the recorder fallback above, with an .mp4 name and a video
				// preview afterwards.
				final ProgressDialog dialog = ProgressDialog.show(Library.this, "Please Wait", "Loading ....", true);
				Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						dialog.dismiss();
					}
				};

				Thread copyThread = new Thread() {
					@Override
					public void run() {

						try {
							String state = Environment.getExternalStorageState();
							if (Environment.MEDIA_MOUNTED.equals(state)) {
								file = new File(Environment.getExternalStorageDirectory(), "TelbeTo");
							} else {
								file = new File(Library.this.getFilesDir(), "TelbeTo");
							}

							if (!file.exists()) {
								file.mkdirs();
							}

							InputStream inputStream = getContentResolver()
									.openInputStream(data.getData());
							String str = dateFormat.format(new Date());

							mFileTemp = new File(file, "android_" + prefs.getString("userID", "") + "_" + str + ".mp4");
							prefs.edit()
									.putString("f_name", "android_" + prefs.getString("userID", "") + "_" + str + ".mp4")
									.commit();
							// both streams are closed when the copy fails as well
							try (inputStream; FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp)) {
								copyStream(inputStream, fileOutputStream);
							}
							startActivity(new Intent(Library.this, Video_Lay_gallery.class));

							handler.sendEmptyMessage(0);
						} catch (Exception e) {
							handler.sendEmptyMessage(0);
							runOnUiThread(new Runnable() {
								public void run() {
									showMessageAlert(getResources().getString(R.string.video_not_found), "The requested video can not be found");
								}
							});
							e.printStackTrace();
						}

					}
				};
				copyThread.setPriority(Thread.MAX_PRIORITY);
				copyThread.start();
			}
		}
	}

	public void camClick(View v) {

		// The target file and f_name are prepared before the camera launches, so the
		// REQUEST_CODE_TAKE_PICTURE result needs no copying.
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		String str = dateFormat.format(new Date());
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			file = new File(Environment.getExternalStorageDirectory(), "TelbeTo");
		} else {
			file = new File(this.getFilesDir(), "TelbeTo");
		}

		if (!file.exists()) {
			file.mkdirs();
		}

		mFileTemp = new File(file, "android_" + prefs.getString("userID", "") + "_" + str + ".jpeg");
		prefs.edit().putString("f_name", "android_" + prefs.getString("userID", "") + "_" + str + ".jpeg").commit();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFileTemp));
		startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);

	}

	public void galleryClick(View v) {

		openGallery();
	}

	private void openGallery() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
	}

	/**
	 * Copies in chunks of up to 1024 bytes until read returns -1; empty input writes nothing.
	 * Neither stream is closed here, so the caller keeps ownership of both.
	 */
	public static void copyStream(InputStream input, OutputStream output) throws IOException {

		byte[] buffer = new byte[1024]; // Adjust if you want
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}

	/**
	 * Builds a dialog with a single OK button that closes it. Call it only on the UI thread, as
	 * the background callers do through runOnUiThread.
	 */
	private void showMessageAlert(String title, String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(Library.this);
		alert.setTitle(title);
		alert.setMessage(message);
		alert.setPositiveButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
				dialog.cancel();
			}
		});

		alert.show();
	}

	/**
	 * A null errorMessage means success; uploadContent.onPostExecute branches on exactly that.
	 */
	private class TaskResult {

		String errorMessage = null;

		public String getErrorMessage() {
			return errorMessage;
		}

		public void setErrorMessage(String errorMessage) {
			this.errorMessage = errorMessage;
		}
	}

	/**
	 * Posts the text stored under notes as an XML CreateTextRequest, HTML-encoding the text so it
	 * sits inside txtText.
	 */
	private class addNotes extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... urls) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(Constants.baseUrl + "text/add");
			try {

				StringEntity se = new StringEntity(
						"<?xml version=\"1.0\" ?><CreateTextRequest><strKeyCode>"
								+ Constants.androidKeyCode
								+ "</strKeyCode><strSecurityString>"
								+ prefs.getString("securityKey", "")
								+ "</strSecurityString><intLanguageID>1</intLanguageID><txtText>"
								+ TextUtils.htmlEncode(prefs.getString("notes", ""))
								+ "</txtText><intObjectID>0</intObjectID><intObjectTypeID>60</intObjectTypeID></CreateTextRequest>");
				// reqKey is cleared before sending, so a request that completes is not repeated on
				// the next resume. Reading the body consumes the response, and its content is not
				// used.
				prefs.edit().putInt("reqKey", 0).commit();
				se.setContentType("text/xml");
				httppost.setEntity(se);
				HttpResponse httpresponse = httpclient.execute(httppost);
				HttpEntity resEntity = httpresponse.getEntity();
				EntityUtils.toString(resEntity);

			} catch (final Exception e) {
				// Writing 27 back makes onResume send the notes again later, and the UI updates
				// are posted to the main thread.
				prefs.edit().putInt("reqKey", 27).commit();
				runOnUiThread(new Runnable() {
					public void run() {
						showMessageAlert("No Connectivity", "There are connectivity issues uploading the content. Please try again later.");
						pBar.setVisibility(View.INVISIBLE);
						loadLay.setVisibility(View.INVISIBLE);
						Toast.makeText(Library.this, "Localized :->  " + e.getLocalizedMessage(),
								Toast.LENGTH_LONG).show();
					}
				});

				e.printStackTrace();

			}

			return null;
		}

		protected void onPostExecute(String result) {

		}
	}

	/**
	 * Second step of each upload: it reports the head queue entry to the server and then advances
	 * the queue.
	 */
	private class finishAPI extends AsyncTask<String, Void, String> {

		JSONObject jo;

		@Override
		protected String doInBackground(String... urls) {
			// If the chain was cancelled, this resets the counter and hides the progress views
			// instead of reporting.
			if (uploadTask.isCancelled()) {
				uploadCheck = 0;
				prefs.edit().putInt("loadText", 1).commit();
				runOnUiThread(new Runnable() {
					public void run() {
						pBar.setVisibility(View.INVISIBLE);
						loadLay.setVisibility(View.INVISIBLE);
					}
				});
			} else {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(Constants.baseUrl
						+ "postuploadprocess/finish");
				try {
					// The head entry is the one uploadContent just sent, because nothing removes
					// it between the two tasks.
					jo = jList.getJSONObject(0);
					System.out.println("Finish_: " + jo);
					StringEntity se = new StringEntity("<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
							+ "<PostUploadProcessFinishRequest><strKeyCode>"
							+ Constants.androidKeyCode
							+ "</strKeyCode><strSecurityString>"
							+ prefs.getString("securityKey", "")
							+ "</strSecurityString><intObjectID>0</intObjectID><intObjectTypeID>60</intObjectTypeID><intLanguageID>1</intLanguageID><intContentObjectTypeID>"
							+ jo.getString("id")
							+ "</intContentObjectTypeID><lngFileSize>"
							+ jo.getString("size")
							+ "</lngFileSize><strFileName>"
							+ jo.getString("name")
							+ "</strFileName><strCaption>"
							+ TextUtils.htmlEncode(jo.getString("caption"))
							+ "</strCaption></PostUploadProcessFinishRequest>");
					se.setContentType("text/xml");
					httppost.setEntity(se);
					HttpResponse httpresponse = httpclient.execute(httppost);
					HttpEntity resEntity = httpresponse.getEntity();
					EntityUtils.toString(resEntity);

				} catch (Exception e) {
					// Setting uploadCheck to 0 here also tells onPostExecute to skip the removal.
					uploadCheck = 0;
					prefs.edit().putInt("loadText", 1).commit();
					runOnUiThread(new Runnable() {
						public void run() {
							showMessageAlert("No Connectivity", "There are connectivity issues while uploading the content. Please try again later.");
							pBar.setVisibility(View.INVISIBLE);
							loadLay.setVisibility(View.INVISIBLE);
						}
					});
					e.printStackTrace();

				}
			}

			return null;
		}

		protected void onPostExecute(String result) {

			// A failed finish call, which set uploadCheck to 0, keeps the entry and its file for
			// the next chain.
			if (uploadTask.isCancelled() || uploadCheck == 0) {

			} else {
				try {
					// The queue is reloaded from prefs and the result replaces the static list, so
					// the next uploadContent reads the same list that is saved.
					jList = new JSONArray(prefs.getString("jList", ""));
					jList.remove(0);

					// A child path with a leading separator still resolves inside file, so this
					// names the uploaded copy in the TelbeTo folder.
					File mFileTemp = new File(file, File.separator + jo.getString("name"));
					if (mFileTemp.exists()) {
						mFileTemp.delete();
					}
					prefs.edit().putString("jList", jList.toString()).commit();
					if (jList.length() > 0) {
						// Advances the shown position, for example from "1" to "2" of "/3", before
						// the next file starts.
						prefs.edit().putInt("loadText", prefs.getInt("loadText", 1) + 1).commit();
						uploadTask = new uploadContent();
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
							uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri[] {});
						} else {
							uploadTask.execute(new Uri[] {});
						}

					} else {
						uploadCheck = 0;
						prefs.edit().putInt("loadText", 1).commit();
						pBar.setVisibility(View.INVISIBLE);
						loadLay.setVisibility(View.INVISIBLE);

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * First step of each upload: it gets temporary credentials for the head queue entry and puts
	 * that entry's file into S3 with public-read access.
	 */
	private class uploadContent extends AsyncTask<Uri, String, TaskResult> {

		PutObjectRequest por = null;
		JSONObject jo;
		String tempData;

		@Override
		protected void onPreExecute() {

			// Marks the chain as running before any background work starts, so a resume during the
			// upload does not start another one.
			uploadCheck = 1;
			tvLoad.setText("" + prefs.getInt("loadText", 1));
			pBar.setVisibility(View.VISIBLE);
			loadLay.setVisibility(View.VISIBLE);
			pBar.setProgress(0);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Runs on the main thread. It forwards the percentage as a local broadcast that
			// mMessageReceiver turns into bar progress.
			super.onProgressUpdate(values);

			Intent intent = new Intent("my-event");
			intent.putExtra("message", values[0]);
			LocalBroadcastManager.getInstance(Library.this).sendBroadcast(intent);
		}

		@Override
		protected TaskResult doInBackground(Uri... uris) {

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(Constants.baseUrl
					+ "aws/temporarycredentials");

			final TaskResult result = new TaskResult();

			// If the chain was cancelled, the task returns an error result without touching the
			// network.
			if (uploadTask.isCancelled()) {
				result.setErrorMessage("task cancel");
			} else {

				try {

					jo = jList.getJSONObject(0);
					StringEntity se = new StringEntity("<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
							+ "<AWSTemporaryCredentialsRequest><strKeyCode>"
							+ Constants.androidKeyCode
							+ "</strKeyCode><strSecurityString>"
							+ prefs.getString("securityKey", "")
							+ "</strSecurityString><intLanguageID>1</intLanguageID><intObjectTypeID>60</intObjectTypeID><intObjectID>0</intObjectID><intContentObjectTypeID>"
							+ jo.getString("id")
							+ "</intContentObjectTypeID></AWSTemporaryCredentialsRequest>");
					se.setContentType("text/xml");
					httppost.setEntity(se);
					System.out.println("The sending data to server is "
							+ se.toString());
					HttpResponse httpresponse = httpclient.execute(httppost);
					HttpEntity resEntity = httpresponse.getEntity();
					tempData = EntityUtils.toString(resEntity);

					DocumentBuilderFactory dbf = DocumentBuilderFactory
							.newInstance();
					// Entity references in the reply are left unexpanded during parsing.
					dbf.setExpandEntityReferences(false);
					DocumentBuilder db = dbf.newDocumentBuilder();

					InputStream stream = new ByteArrayInputStream(tempData.getBytes());
					Document doc = db.parse(stream);
					doc.getDocumentElement().normalize();

					NodeList nList = doc
							.getElementsByTagName("AWSTemporaryCredentialsResponse");

					// Without the expected response element, the raw reply becomes the error.
					// onPostExecute then resets the chain and shows the connectivity alert.
					if (nList.getLength() == 0) {
						result.setErrorMessage(tempData);
					} else {
						Node nNode = nList.item(0);
						Element fstElmnt = (Element) nNode;

						// Each value is the text of the first child of the first element with that
						// tag. A missing tag throws and lands in the catch below.
						BasicSessionCredentials basicSessionCredentials = new BasicSessionCredentials(
								fstElmnt.getElementsByTagName("AccessKeyID")
										.item(0).getChildNodes().item(0)
										.getNodeValue(),
								fstElmnt.getElementsByTagName("SecretAccessKey")
										.item(0).getChildNodes().item(0)
										.getNodeValue(),
								fstElmnt.getElementsByTagName("SessionToken")
										.item(0).getChildNodes().item(0)
										.getNodeValue());

						System.out.println("Access Key ID   "
								+ fstElmnt.getElementsByTagName("AccessKeyID")
								.item(0).getChildNodes().item(0)
								.getNodeValue());
						s3Client = new AmazonS3Client(basicSessionCredentials);

						String region_string = fstElmnt
								.getElementsByTagName("Region").item(0)
								.getChildNodes().item(0).getNodeValue()
								.trim();
						// Nine region names are recognised. Any other leaves the client on the
						// region it was built with.
						if (region_string.equals("us-east-1")) {
							s3Client.setRegion(Region.getRegion(Regions.US_EAST_1));
						} else if (region_string.equals("eu-west-1")) {
							s3Client.setRegion(Region.getRegion(Regions.EU_WEST_1));
						} else if (region_string.equals("eu-central-1")) {
							s3Client.setRegion(Region.getRegion(Regions.EU_CENTRAL_1));
						} else if (region_string.equals("us-west-1")) {
							s3Client.setRegion(Region.getRegion(Regions.US_WEST_1));
						} else if (region_string.equals("us-west-2")) {
							s3Client.setRegion(Region.getRegion(Regions.US_WEST_2));
						} else if (region_string.equals("ap-southeast-1")) {
							s3Client.setRegion(Region
									.getRegion(Regions.AP_SOUTHEAST_1));
						} else if (region_string.equals("ap-northeast-1")) {
							s3Client.setRegion(Region
									.getRegion(Regions.AP_NORTHEAST_1));
						} else if (region_string.equals("sa-east-1")) {
							s3Client.setRegion(Region.getRegion(Regions.SA_EAST_1));
						} else if (region_string.equals("ap-southeast-2")) {
							s3Client.setRegion(Region
									.getRegion(Regions.AP_SOUTHEAST_2));
						}

						System.out.println("Upload URl is  :  "
								+ fstElmnt.getElementsByTagName("UploadUrl")
								.item(0).getChildNodes().item(0)
								.getNodeValue());

						// The file is looked up by the entry's name in the TelbeTo folder.
						File mFileTemp = new File(file, jo.getString("name"));
						if (mFileTemp.exists()) {
							por = new PutObjectRequest(fstElmnt
									.getElementsByTagName("BucketName").item(0)
									.getChildNodes().item(0).getNodeValue(),
									jo.getString("name"), mFileTemp)
									.withCannedAcl(CannedAccessControlList.PublicRead);

							// This replaces the key given to the constructor, so the object lands
							// under the server's Key prefix plus the file name. For example,
							// prefix "u/7/" and name "a.jpeg" give "u/7/a.jpeg".
							por.setKey(fstElmnt.getElementsByTagName("Key")
									.item(0).getChildNodes().item(0)
									.getNodeValue()
									+ jo.getString("name"));

							System.out.println("KEY ::  "
									+ fstElmnt.getElementsByTagName("Key")
									.item(0).getChildNodes().item(0)
									.getNodeValue() + jo.getString("name")
									+ "");

							System.out.println("Bucket Name   "
									+ fstElmnt.getElementsByTagName("BucketName")
									.item(0).getChildNodes().item(0)
									.getNodeValue());

							por.setGeneralProgressListener(new ProgressListener() {
								public void progressChanged(
										ProgressEvent progressEvent) {
									// Checked on every progress event. A cancelled chain resets
									// the counter, hides the bar, marks the result "logout" and
									// shuts down the client.
									if (uploadTask.isCancelled()) {
										uploadCheck = 0;
										prefs.edit().putInt("loadText", 1).commit();
										runOnUiThread(new Runnable() {
											public void run() {
												pBar.setVisibility(View.INVISIBLE);
												loadLay.setVisibility(View.INVISIBLE);
											}
										});
										result.setErrorMessage("logout");
										s3Client.shutdown();
									} else {
										// With a 2,000,000-byte file, events of 500,000 and
										// 300,000 bytes bring totalProg to 800,000 and publish
										// "40". The division is integer, so 799,999 bytes would
										// show 39.
										totalProg += progressEvent.getBytesTransferred();
										publishProgress(""
												+ ((totalProg * 100)/ (por.getFile().length())));
										if (progressEvent.getEventCode() == ProgressEvent.COMPLETED_EVENT_CODE) {
											totalProg = 0;
										}
									}
								}
							});
							// This call blocks until the put ends, and the progress listener above
							// runs during it.
							s3Client.putObject(por);
						} else {
							// drop the missing file from the queue; 10 means retry with the next entry
							result.setErrorMessage("File not exit");
							jList.remove(0);
							if (jList.length() > 0) {
								uploadCheck = 10;
							}
							prefs.edit().putString("jList", jList.toString()).commit();
						}

					}
				} catch (Exception e) {

					e.printStackTrace();
					result.setErrorMessage(e.getMessage());
					totalProg = 0;
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(TaskResult result) {

			// Only a clean put moves on to finishAPI, which reports the upload and advances the
			// queue.
			if (result.getErrorMessage() == null) {
				new finishAPI().execute();
			} else {
				if (uploadTask.isCancelled()) {

				} else {
					// The missing file was already dropped and saved, so the next entry starts at
					// once without an alert.
					if (uploadCheck == 10) {
						uploadTask = new uploadContent();
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
							uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri[] {});
						} else {
							uploadTask.execute(new Uri[] {});
						}
					} else {
						// The chain stops here with the failed entry still queued, so the next
						// resume starts over from it.
						uploadCheck = 0;
						prefs.edit().putInt("loadText", 1).commit();
						// A dropped missing file that was the last entry is no connectivity issue.
						if (!result.getErrorMessage().equals("File not exit")) {
							showMessageAlert("No Connectivity", "There are connectivity issues uploading the content. Please try again later.");
						}
						pBar.setVisibility(View.INVISIBLE);
						loadLay.setVisibility(View.INVISIBLE);
					}

				}
			}
		}
	}
}
