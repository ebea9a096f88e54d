/*
 * Loads an item's URL into a WebView whose client keeps page loads inside the view and opens a
 * not-found alert whenever a load error is reported.
 */
package uk.co.telbeto.www.telbeto;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a document from its URL in a WebView with its caption.
 */
public class Edit_Document extends Edit_Item {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUp(R.layout.document_edit, R.id.edCaption, getIntent().getStringExtra("caption"));
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Each reported error opens its own alert, so several failing loads show several
				// dialogs.
				showMessageAlert(recR.getString(R.string.doc_not_found), recR.getString(R.string.doc_not_found_msg));
			}
		});
		webView.loadUrl(getIntent().getStringExtra("URL"));
	}
}
