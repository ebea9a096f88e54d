package uk.co.telbeto.www.telbeto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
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

public class Grid_Adapter extends BaseAdapter {

	private Context context;
	/**
	 * This is replaced in the constructor by the caller's list itself, not a copy. Pages appended
	 * by libraryRequest therefore also appear in the caller's list.
	 */
	ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
	SharedPreferences prefs;
	Resources recR;

	ImageLoader imageLoader;
	
	ConnectionDetector conDec;
	ImageView rotateImg,plusThumb;
	/**
	 * This is the last page loaded. It starts at 1 because the first page is supplied through the
	 * constructor.
	 */
	int pageNum = 1;


// ================================================================================
//   CLICK LISTENER FOR NOTE
// ================================================================================

	View.OnClickListener noteListener = new View.OnClickListener() {
		public void onClick(View v) {

			// Get reference to specific hashmap, to retreive details
			HashMap<String, String> hMap = new HashMap<String, String>();
			// The tag is the row's position in aList, set in getView. It is only valid while aList
			// keeps that order, since rows are appended and the "load more" row is removed.
			hMap = aList.get(Integer.parseInt(v.getTag().toString()));
			
			// Launch edit note activity
			context.startActivity(new Intent(context, Edit_Note.class).putExtra("note", "" + hMap.get("note")).putExtra("_ID", "" + hMap.get("_ID")));
		}

	};
	

// ================================================================================
//   CLICK LISTENER FOR IMAGE
// ================================================================================

	View.OnClickListener imageListener = new View.OnClickListener() {
		public void onClick(View v) {

			// Clears the bitmap shared statically with Edit_Image before the editor opens.
			Edit_Image.imgBitmap = null;
			// Get reference to specific hashmap, to retreive details
			HashMap<String, String> hMap = aList.get(Integer.parseInt(v.getTag().toString()));

			// Launch edit image activity
			Intent iIntent = new Intent(context, Edit_Image.class);
			// Concatenating with "" makes every extra a non-null string. A key that is absent from
			// the map is passed as the text "null".
			iIntent.putExtra("URL", "" + hMap.get("URL"));
			iIntent.putExtra("caption", "" + hMap.get("caption"));
			iIntent.putExtra("_ID", "" + hMap.get("_ID"));
			context.startActivity(iIntent);

		}

	};
	
	
// ================================================================================
//   CLICK LISTENER FOR VIDEO
// ================================================================================

	View.OnClickListener videoListener = new View.OnClickListener() {
		public void onClick(View v) {

			//clear shared image bitmap
			Edit_Image.imgBitmap = null;
			
			// Reference to specific hashmap, to retreive details
			HashMap<String, String> hMap = aList.get(Integer.parseInt(v.getTag().toString()));

			// Launch edit video activity, passing through media details
			Intent iIntent = new Intent(context, Edit_Video.class);
			iIntent.putExtra("URL", "" + hMap.get("URL"));
			iIntent.putExtra("caption", "" + hMap.get("caption"));
			iIntent.putExtra("thumbURL", "" + hMap.get("thumbURL"));
			iIntent.putExtra("_ID", "" + hMap.get("_ID"));
			context.startActivity(iIntent);

		}

	};
	
	
// ================================================================================
//  CLICK LISTENER FOR AUDIO
// ================================================================================

	View.OnClickListener audioListener = new View.OnClickListener() {
		public void onClick(View v) {

			// Reference to specific hashmap, to retreive details
			HashMap<String, String> hMap = aList.get(Integer.parseInt(v.getTag().toString()));
			
			// Launch edit audio activity, passing through media details
			Intent iIntent = new Intent(context, Edit_Audio.class);
			iIntent.putExtra("URL", "" + hMap.get("URL"));
			iIntent.putExtra("caption", "" + hMap.get("caption"));
			iIntent.putExtra("_ID", "" + hMap.get("_ID"));
			context.startActivity(iIntent);

		}

	};
	

// ================================================================================
//  CLICK LISTENER FOR DOCUMENT
// ================================================================================

	View.OnClickListener docListener = new View.OnClickListener() {
		public void onClick(View v) {

			// Reference to specific hashmap, to retreive details
			HashMap<String, String> hMap = aList.get(Integer.parseInt(v.getTag().toString()));
			
			// Launch edit document activity, passing through media details
			Intent iIntent = new Intent(context, Edit_Document.class);
			iIntent.putExtra("URL", "" + hMap.get("URL"));
			iIntent.putExtra("caption", "" + hMap.get("caption"));
			iIntent.putExtra("_ID", "" + hMap.get("_ID"));
			context.startActivity(iIntent);

		}

	};


	// ================================================================================
	//  CLICK LISTENER FOR PLUS
	// ================================================================================
	
		View.OnClickListener plusListener = new View.OnClickListener() {
			public void onClick(View v) {
				
				//check for internet
				if (conDec.isConnectingToInternet()) {

					// only show rotating progress bar when downloading
					plusThumb.setVisibility(ImageView.INVISIBLE);
					rotateImg.setVisibility(ImageView.VISIBLE);
					// bring back to front of view
					rotateImg.bringToFront();

					// rotateImg and plusThumb are the views captured by the most recent getView
					// call for the "load more" row.
					startRotationProgress();
					
					// Get data using AsyncTask class
					new GetDataTask().execute();

				} else {
					//if no internet, show notification to alert user
					showNetAlert();
				}

			}

		};


// ================================================================================
//  CONTRUCTOR
// ================================================================================
	
	public Grid_Adapter(Context context, ArrayList<HashMap<String, String>> aList) {
		// The context must be an Activity. libraryRequest casts it to post work to the UI thread.
		this.context = context;

		this.aList = aList;

		imageLoader = new ImageLoader(this.context);

		prefs = this.context.getSharedPreferences("arts", Context.MODE_PRIVATE);

		recR = this.context.getResources();
		
		conDec = new ConnectionDetector(this.context);

	}

	@Override
	public int getCount() {
		return aList.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows are reached through the position stored in each view's tag, not through getItem or
		// getItemId.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}


// ================================================================================
//  GETVIEW
// ================================================================================
	
	public View getView(final int position, View convertView, ViewGroup parent) {

		// convertView is ignored, so a fresh layout is inflated for every row.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		HashMap<String, String> hMap = aList.get(position);

		View gridView;

		// ===========================
		// Video / Image
		// ===========================

		if (hMap.get("obj").equals("video") || hMap.get("obj").equals("image")) {

			gridView = inflater.inflate(R.layout.grid_lay_image, null);

			if (!hMap.get("thumbURL").equals("")) {
				
				ImageView photoThumb = (ImageView) gridView.findViewById(R.id.gridImage);
				imageLoader.DisplayImage(hMap.get("thumbURL"), photoThumb);
			}

			
			if (hMap.get("obj").equals("video")) {
				// Show video symbol overlay
				
				ImageView rotateImg = (ImageView) gridView.findViewById(R.id.gridThumbnail);
				// This rotateImg is a local that shadows the field. The video overlay does not
				// touch the spinner used for "load more".
				rotateImg.setVisibility(View.VISIBLE);

				gridView.setOnClickListener(videoListener);
				
				gridView.setContentDescription(hMap.get("caption")+ recR.getString(R.string.con_video_detail));
			} else {
				gridView.setOnClickListener(imageListener);
				gridView.setContentDescription(hMap.get("caption")+ recR.getString(R.string.con_image_detail));
			}

			//store reference to specific hashmap, to be retrieved on CLICK
			gridView.setTag(position);
			
			
		}

		// ===========================
		// NOTE
		// ===========================
		else if (hMap.get("obj").equals("note")) {

			gridView = inflater.inflate(R.layout.grid_lay_note, null);

			TextView tvNote = (TextView) gridView.findViewById(R.id.tvNote);
			tvNote.setText(hMap.get("note"));

			// populate screen reader description (for TalkBack on Android)
			if (hMap.get("note").length() > 30) {

				// Long notes are cut to 30 characters for TalkBack. A 45-character note is read as
				// its first 30 characters, then "... ", then the text label.
				String desc = hMap.get("note").substring(0, 30);
				desc = desc + "... " + recR.getString(R.string.con_text_detail);

				gridView.setContentDescription(desc);
			} else {
				gridView.setContentDescription(hMap.get("note")
						+ " " + recR.getString(R.string.con_text_detail));
			}

			// Click listener to open note
			gridView.setOnClickListener(noteListener);
			// store reference to specific hashmap, to be retrieved on CLICK
			gridView.setTag(position);
		}

		// ===========================
		// DOCUMENT
		// ===========================
		else if (hMap.get("obj").equals("document")) {

			gridView = inflater.inflate(R.layout.grid_lay_doc, null);

			gridView.setOnClickListener(docListener);
			// store reference to specific hashmap, to be retrieved on CLICK
			gridView.setTag(position);

			gridView.setContentDescription(hMap.get("caption")
					+ recR.getString(R.string.con_doc_detail));
		}

		// ===========================
		// PLUS
		// ===========================
		else if (hMap.get("obj").equals("plus")) {

			gridView = inflater.inflate(R.layout.grid_lay_plus, null);

			// View references for load more animation
			rotateImg = (ImageView) gridView.findViewById(R.id.rotateImgAdapter);
			plusThumb = (ImageView) gridView.findViewById(R.id.ivPlus);

			// The "load more" row gets no tag, because plusListener never reads one.
			gridView.setOnClickListener(plusListener);

			gridView.setContentDescription(recR.getString(R.string.con_load_more));
		}

		// ===========================
		// AUDIO
		// ===========================
		else {

			// Any "obj" value not matched above, including "audio", is shown as an audio row.
			gridView = inflater.inflate(R.layout.grid_lay_audio, null);

			gridView.setOnClickListener(audioListener);
			// store reference to specific hashmap, to be retrieved on CLICK
			gridView.setTag(position);

			gridView.setContentDescription(hMap.get("caption") + recR.getString(R.string.con_audio_detail));

		}

		return gridView;

	}

// ================================================================================
//   PERFORM REQUEST AS BACKGROUND TASK ON LOAD MORE CLICK FOR PAGINATION
// ================================================================================

	private void libraryRequest() {

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(Constants.baseUrl + "library/list");

		try {

			// Page 1 counts as already loaded, so the first "load more" asks for page 2. The
			// counter advances before the request is sent.
			pageNum = pageNum + 1;

			// The page size of 50 here must match the full-page check that adds the "load more"
			// row.
			StringEntity se = new StringEntity(
					"<?xml version=\"1.0\" encoding=\"utf-8\" ?><LibraryListRequest>"
							+ "<strKeyCode>"
							+ Constants.androidKeyCode
							+ "</strKeyCode>"
							+ "<strSecurityString>"
							+ prefs.getString("securityKey", "")
							+ "</strSecurityString>"
							+ "<intLanguageID>1</intLanguageID>"
							+ "<intObjectID>"
							+ prefs.getString("userID", "")
							+ "</intObjectID>"
							+ "<intLibraryGetLevelID>2</intLibraryGetLevelID>"
							+ "<intPageNumber>"
							+ pageNum
							+ "</intPageNumber>"
							+ "<intPageSize>50</intPageSize>"
							+ "</LibraryListRequest>");

			se.setContentType("text/xml");
			httppost.setEntity(se);

			HttpResponse response = httpclient.execute(httppost);

			HttpEntity entity = response.getEntity();
			String requestData = EntityUtils.toString(entity);

			// parse dom
			DocumentBuilder db = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			InputStream stream = new ByteArrayInputStream(
					requestData.getBytes());
			Document doc = db.parse(stream);
			// This merges adjacent text nodes, so each getChildNodes().item(0).getNodeValue()
			// below returns an element's whole text rather than a fragment.
			doc.getDocumentElement().normalize();
			NodeList nodeList = doc.getElementsByTagName("LibraryItem");

			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);

				// Every LibraryItem is counted in getLength(), including types no branch handles.
				// Those are skipped here but still count toward the 50 that decide whether "load
				// more" is added.
				Element fstElmnt = (Element) node;

				// if video or image
				if (fstElmnt.getAttribute("ObjectTypeID").equals("11")
						|| fstElmnt.getAttribute("ObjectTypeID").equals("9")) {

					// create new hashmap
					HashMap<String, String> hMap = new HashMap<String, String>();

					// if image
					if (fstElmnt.getAttribute("ObjectTypeID").equals("11")) {
						hMap.put("obj", "image");
					} else {
						hMap.put("obj", "video");
					}

					// get media attributes
					hMap.put(
							"_ID",
							fstElmnt.getElementsByTagName("ObjectID").item(0)
							.getChildNodes().item(0).getNodeValue());
					// title
					if (fstElmnt.getElementsByTagName("Title").item(0)
							.hasChildNodes()) {
						hMap.put(
								"caption",
								fstElmnt.getElementsByTagName("Title").item(0)
								.getChildNodes().item(0).getNodeValue());
					} else {
						hMap.put("caption", "");
					}
					// thumb url
					if (fstElmnt.getElementsByTagName("ThumbnailUrl").item(0)
							.hasChildNodes()) {
						hMap.put(
								"thumbURL",
								fstElmnt.getElementsByTagName("ThumbnailUrl")
								.item(0).getChildNodes().item(0)
								.getNodeValue());
					} else {
						hMap.put("thumbURL", "");
					}
					// media url
					if (fstElmnt.getElementsByTagName("Url").item(0)
							.hasChildNodes()) {
						hMap.put(
								"URL",
								fstElmnt.getElementsByTagName("Url").item(0)
								.getChildNodes().item(0).getNodeValue());
					} else {
						hMap.put("URL", "");
					}

					// add data hashmap to arraylist, to be displayed in listview
					addRow(hMap);

				}

				// if note
				else if (fstElmnt.getAttribute("ObjectTypeID").equals("27")) {

					HashMap<String, String> hMap = new HashMap<String, String>();
					// mark as note
					hMap.put("obj", "note");
					// retrieve note details
					hMap.put(
							"_ID",
							fstElmnt.getElementsByTagName("ObjectID").item(0)
							.getChildNodes().item(0).getNodeValue());
					String note = "";
					if (fstElmnt.getElementsByTagName("Body").item(0).hasChildNodes()) {
						note = fstElmnt.getElementsByTagName("Body")
								.item(0).getChildNodes().item(0).getNodeValue();
					}
					// fromHtml turns the markup into styled text, and the "" + concatenation
					// flattens it to a plain string, so any styling is dropped.
					hMap.put("note", "" + Html.fromHtml(note));
					// add data hashmap to arraylist, to be displayed in
					// listview
					addRow(hMap);
				}

				// if audio
				else if (fstElmnt.getAttribute("ObjectTypeID").equals("10")) {

					// Create new hashmap to store media information
					HashMap<String, String> hMap = new HashMap<String, String>();
					hMap.put("obj", "audio");

					if (fstElmnt.getElementsByTagName("Title").item(0)
							.hasChildNodes()) {
						hMap.put(
								"caption",
								fstElmnt.getElementsByTagName("Title").item(0)
								.getChildNodes().item(0).getNodeValue());
					} else {
						hMap.put("caption", "");
					}
					hMap.put(
							"_ID",
							fstElmnt.getElementsByTagName("ObjectID").item(0)
							.getChildNodes().item(0).getNodeValue());
					if (fstElmnt.getElementsByTagName("Url").item(0)
							.hasChildNodes()) {
						hMap.put(
								"URL",
								fstElmnt.getElementsByTagName("Url").item(0)
								.getChildNodes().item(0).getNodeValue());
					} else {
						hMap.put("URL", "");
					}

					// add data hashmap to arraylist, to be displayed in
					// listview
					addRow(hMap);
				}

				// if document
				else if (fstElmnt.getAttribute("ObjectTypeID").equals("12")) {

					// Create new hashmap to store media information
					HashMap<String, String> hMap = new HashMap<String, String>();
					hMap.put("obj", "document");
					if (fstElmnt.getElementsByTagName("Title").item(0)
							.hasChildNodes()) {
						hMap.put(
								"caption",
								fstElmnt.getElementsByTagName("Title").item(0)
								.getChildNodes().item(0).getNodeValue());
					} else {
						hMap.put("caption", "");
					}

					hMap.put(
							"_ID",
							fstElmnt.getElementsByTagName("ObjectID").item(0)
							.getChildNodes().item(0).getNodeValue());
					if (fstElmnt.getElementsByTagName("Url").item(0)
							.hasChildNodes()) {
						hMap.put(
								"URL",
								fstElmnt.getElementsByTagName("Url").item(0)
								.getChildNodes().item(0).getNodeValue());
					} else {
						hMap.put("URL", "");
					}

					// add data hashmap to arraylist, to be displayed in
					// listview
					addRow(hMap);

				}

				// update the grid for every item from the 11th onwards, to
				// allow more items to load on screen
				// otherwise further items would load off-screen and would not
				// be brought into view
				if (nodeList.getLength() > 8 && i > 8 && i != 9) {
					
					((Activity) context).runOnUiThread(new Runnable() {
						// The loop posts a refresh for every index from 10 upward, so it fires
						// only when the page holds 11 or more items. With 50 items that is 40
						// refreshes, for indexes 10 to 49. With exactly 11 items it is one
						// refresh, at index 10.
						public void run() {

							notifyDataSetChanged();

						}
					});
					
				}
			}

			// IF FULL PAGE OF 50 BROUGHT BACK, ADD "LOAD MORE" BUTTON TO
			// ARRAYLIST
			if (nodeList.getLength() == 50) {
				// A "load more" row is added only when the page comes back full, matching the
				// intPageSize of 50 in the request. A short page ends paging. Because this row is
				// appended after the page's items, it is always the last entry.
				HashMap<String, String> hMap = new HashMap<String, String>();
				hMap.put("obj", "plus");

				// add data hashmap to arraylist, to be displayed in listview
				addRow(hMap);

			}

			// If 10 or fewer resources brought back, update grid view here as
			// the for loop never updates it in that case; a full page is
			// updated again for its "load more" row
			if (nodeList.getLength() <= 10 || nodeList.getLength() == 50) {

				((Activity) context).runOnUiThread(new Runnable() {
					// This covers the pages the loop never refreshes for, those of 0 to 10 items,
					// and the "load more" row added after a full page's last refresh.
					public void run() {
						notifyDataSetChanged();
					}
				});
			}

			// EXCEPTION HANDLED BY INSTRUCTING USER WITH ANDROID ALERT MESSAGE
		} catch (final Exception e) {

			// The "load more" row comes back, and its next tap asks for this page again.
			pageNum = pageNum - 1;
			HashMap<String, String> hMap = new HashMap<String, String>();
			hMap.put("obj", "plus");
			addRow(hMap);
			((Activity) context).runOnUiThread(new Runnable() {
				// This runs inside doInBackground, off the main thread, so the dialog is posted to
				// the UI thread. Any exception ends the page load here. This includes a missing
				// ObjectID, which is read without a hasChildNodes check. Items already appended
				// stay in the list.
				public void run() {
					notifyDataSetChanged();
					showMessageAlert(recR.getString(R.string.connect_issues),
							recR.getString(R.string.connect_issues_msg));
				}
			});
			e.printStackTrace();
		}
		httpclient.getConnectionManager().shutdown();

	}

	// Rows are appended on the UI thread, where the grid reads aList.
	private void addRow(final HashMap<String, String> hMap) {
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				aList.add(hMap);
			}
		});
	}

	// ================================================================================
	//   ASYNCTASK CLASS TO FETCH DATA
	// ================================================================================

		private class GetDataTask extends AsyncTask<Void, Void, String[]> {

			@Override
			protected void onPreExecute() {
				// Removing the last entry relies on the "load more" row being last. This holds
				// because that row is appended after each page, and this task is only started from
				// that row's listener. A tap while a page still loads finds no such row and is
				// dropped.
				super.onPreExecute();
				if (!"plus".equals(aList.get(aList.size() - 1).get("obj"))) {
					cancel(false);
					return;
				}
				
				//remove "load more" button, to be replaced by further resources
				aList.remove(aList.size() -1);
			}

			@Override
			protected String[] doInBackground(Void... params) {
				
				//execute library request to populate array
				libraryRequest();
				
				return null;
			}

			@Override
			protected void onPostExecute(String[] result) {
				super.onPostExecute(result);
			}
		}


// ================================================================================
//   ROTATE PROGRESS DIALOG
//   Animation to show to user when data loading
// ================================================================================

	private void startRotationProgress() {

		// Create the new animation rotating view twice by 360 degrees
		RotateAnimation mRotateAnimation = new RotateAnimation(0, 360 * 2,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);

		// Set the Interpolator, LinearInterpolator to have a smooth rotate
		// otherwise we will get a wobbly rotate
		mRotateAnimation.setInterpolator(new LinearInterpolator());
		// The animation turns 720 degrees in 1200 ms, which is 600 degrees per second. It restarts
		// from 0 on each repeat, with no end set.
		mRotateAnimation.setDuration(1200);

		// Set the animation to repeat indefinitely
		mRotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
		mRotateAnimation.setRepeatMode(Animation.RESTART);

		// Start animation of the image
		rotateImg.startAnimation(mRotateAnimation);
	}


// ================================================================================
//   ANDROID ALERTS
// 	Alerts to notify error messages
// 	Const:
// 	*title = title of alert
// 	*message = message within alert
// ================================================================================

	private void showMessageAlert(String title, String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(title);
		alert.setMessage(message);

		alert.setPositiveButton(recR.getString(R.string.okay),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {

						// Canceled.
						dialog.cancel();
					}
				});

		alert.show();
	}

	// ================================================================================
	//  ANDROID ALERT: NO INTERNET CONNECTIVITY
	//  Notify user if there is no connectivity on device and advise to check network settings
	// ================================================================================

		public void showNetAlert() {

			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle(recR.getString(R.string.no_internet_title));
			alert.setMessage(recR.getString(R.string.no_internet_msg));

			// Select button
			alert.setPositiveButton(recR.getString(R.string.no_internet_button),
					new DialogInterface.OnClickListener() {
						// Opens the system wireless settings screen, so the user can turn on a
						// connection.
						public void onClick(DialogInterface dialog,
								int whichButton) {

							//launch network settings menu
							context.startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));

						}

					});

			// Cancel button
			alert.setNegativeButton(recR.getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							dialog.dismiss();

						}
					});

			alert.show();

		}
}
