/*
 * Shows a URL passed through intent extras inside a WebView, with the page type read from the
 * extras as an enum ordinal. showCommonWebPage builds that intent with type Unknown, which turns
 * on JavaScript. With no extras, the type stays Undefined, which clears the url so nothing loads.
 * The inner client keeps links inside this view and, on a load error, shows a non-cancelable
 * dialog that finishes the activity with RESULT_CANCELED. Back steps through the WebView history
 * and finishes once none is left.
 */
package com.jalrabex.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalrabex.android.R;

/**
 * Activity that hosts web view components
 * 
 */
public class WebViewActivity extends Activity {

	public final static String WEB_ACTIVITY_CONTENT_TYPE = "web_activity_content";
	public final static String WEB_ACTIVITY_URL = "web_activity_url";

	private WebPageType pageType = WebPageType.Undefined;
	private WebView webView;
	private String url = "";
	private Intent resultIntent = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.web_activity);
		webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(new FacebookWebViewClient());

		Bundle b = getIntent().getExtras();

		// A bundle without the type key gives getInt's default of 0, so the first enum constant is
		// used.
		if (b != null) {
			// load page type
			pageType = WebPageType.values()[b
					.getInt(WEB_ACTIVITY_CONTENT_TYPE)];

			// load url to display
			url = b.getString(WEB_ACTIVITY_URL);
		}

		// process values
		switch (pageType) {
		case Unknown:
			webView.getSettings().setJavaScriptEnabled(true);

			break;

		// Clearing the url makes the check below skip loading. Types with no case here keep the
		// url and the default settings.
		case Undefined:
			url = null;
			break;
		}

		// A null or empty url leaves the view blank.
		if (url != null && !url.equals(""))
			webView.loadUrl(url);
	}

	public WebPageType getPageType() {
		return pageType;
	}

	/**
	 * Shows the dialog to inform the user that the internet connection has
	 * been lost.
	 */
	protected void showLostConnectionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.fb_dialog_title));
		builder.setMessage(getString(R.string.fb_dialog_msg_conn_lost));
		builder.setCancelable(false);
		builder.setNegativeButton(getString(R.string.fb_dialog_btn_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// The negative button is the dialog's only way out, since it cannot be
						// cancelled.
						WebViewActivity.this.setResult(RESULT_CANCELED,
								WebViewActivity.this.resultIntent);
						WebViewActivity.this.finish();
					}
				});
		builder.show();
	}

	@Override
	public void onBackPressed() {
		WebPageType type = getPageType();

		switch (type) {
		default:
		case Unknown:
			// RESULT_OK is set only when resultIntent is non-null. Otherwise the activity finishes
			// without setting a result.
			if (!webView.canGoBack()) {
				if (resultIntent != null)
					setResult(RESULT_OK, resultIntent);
				finish();
			} else {
				webView.goBack();
			}
			break;
		}
	}

	/**
	 * Web view client. Manages web events regarding page loading, keyboard
	 * event, etc.
	 */
	class FacebookWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the URL here and returning true keeps every link inside this WebView instead
			// of handing it to another app.
			view.loadUrl(url);
			return true; // do not process by another activity
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onFormResubmission(WebView view, Message dontResend,
				Message resend) {
			super.onFormResubmission(view, dontResend, resend);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// A new dialog is shown for each error callback received.
			WebViewActivity.this.showLostConnectionDialog();
		}

		@Override
		public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
			super.onUnhandledKeyEvent(view, event);
		}

		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			return super.shouldOverrideKeyEvent(view, event);
		}
	}

	/**
	 * Returns true only when activity is non-null and url is non-empty. A requestCode above 0
	 * starts the activity for a result, while 0 or a negative value starts it plainly, for example
	 * requestCode 0 leads to startActivity.
	 */
	public static boolean showCommonWebPage(Activity activity,
			int requestCode, String url) {
		boolean ret = false;
		if (activity != null && url != null && !url.equals("")) {
			Intent intent = new Intent(activity, WebViewActivity.class);
			intent.putExtra(WebViewActivity.WEB_ACTIVITY_CONTENT_TYPE,
					WebPageType.Unknown.ordinal());
			intent.putExtra(WebViewActivity.WEB_ACTIVITY_URL, url);

			if (requestCode > 0) {
				activity.startActivityForResult(intent, requestCode);
			} else {
				activity.startActivity(intent);
			}
			ret = true;
		}

		return ret;
	}
}
