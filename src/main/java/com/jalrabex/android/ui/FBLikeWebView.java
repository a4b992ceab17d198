package com.jalrabex.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.facebook.FacebookRequestError;

import java.security.MessageDigest;
import java.util.Locale;

/**
 * WebView hosting the Facebook "Like" plug-in; it reports loading progress to the activity handler
 * as FacebookLikeEvent values, and subclasses supply the key and session handling.
 */
public abstract class FBLikeWebView extends WebView {
	/**
	 * Class log TAG. Default is class name. Change if required
	 */
	protected static String TAG = FBLikeWebView.class.getSimpleName();
	
	/** Target page like URL address */
	private String uri = "";

	private boolean initializing = false;
	
	/** Parent activity obj */
	private Activity activity = null;
	
	/** Messages handler from parent activity */
	private Handler activityHandler = null;

	/** WebClient for Facebook "Like" plug-in */
	protected FBWebViewClient webClient = new FBWebViewClient(this);

	/** Indicates if current page is in error */
	private boolean isError = false;
	
	/** Current executed event */
	private FacebookLikeEvent currEvent = FacebookLikeEvent.UNKNOWN;

	/** Application facebook key */
	public abstract void setApplicationKey(String key_);
	public abstract String getApplicationKey();
	
	public abstract void requestUserLikeList(boolean bByUser_);
	
	public abstract boolean fbAuthorize();
	
	public abstract void fbCloseSession();
	
	public abstract void onSaveInstanceState(Bundle outState_);
	public abstract void onStart();
	public abstract void onStop();
	
	public FBLikeWebView(Context context_) {
		// The WebView itself gets the application context, while initialize receives the original
		// one, which must be an Activity.
		super(context_.getApplicationContext());
		// TAG is static, so each construction renames it for every instance to the latest subclass
		// name.
		TAG = getClass().getSimpleName();
		logMsgD("FBLikeWebView(" + context_ + ")");
		initialize(context_);
	}

	public FBLikeWebView(Context context_, AttributeSet attrs_) {
		super(context_.getApplicationContext(), attrs_);
		TAG = getClass().getSimpleName();
		logMsgD("FBLikeWebView(" + context_ + ", " + attrs_ + ")");
		initialize(context_);
	}

	public FBLikeWebView(Context context_, AttributeSet attrs_, int defStyle_) {
		super(context_.getApplicationContext(), attrs_ , defStyle_);
		TAG = getClass().getSimpleName();
		logMsgD("FBLikeWebView(" + context_ + ", " + attrs_ + ", " + defStyle_ + ")");
		initialize(context_);
	}

	/**
	 * DEBUG level log messages
	 * @param msg_ - Message content
	 */
	protected static void logMsgD(String msg_) {
		Log.d(TAG, "#--->"+msg_);
	}

	/**
	 * VERBOSE level log messages
	 * @param msg_ - Message content
	 */
	protected static void logMsgV(String msg_) {
		Log.v(TAG, "#--->"+msg_);
	}
	
	/**
	 * Set handler for received messages to UI thread.
	 * @param handler_ - output messages handler
	 */
	public void setActivityHandler(Handler handler_) {
		activityHandler = handler_;
	}
	
	/**
	 * Retrieve messages handler for messages to UI thread.
	 * @return - output messages handler
	 */
	public Handler getActivityHandler() {
		return activityHandler;
	}
	
	@Override
	public void loadUrl(String url_) {
		logMsgD("loadUrl");
		// Stopping first makes a new page or JavaScript call replace any load still in progress.
		stopLoading();
		super.loadUrl(url_);
	}
	
	/**
	 * Perform all initializations of the Facebook "Like" plug-in client.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initialize(Context context_) throws IllegalArgumentException {
		logMsgD("initialize");
		if ((context_ != null) && (context_ instanceof Activity)) {
			activity = (Activity)context_;
		} else {
			// Any context that is not an Activity, including null, is rejected here.
			throw new IllegalArgumentException("You must use Activity as FacebookLike context");
		}
		this.setBackgroundColor(0);
		this.getSettings().setJavaScriptEnabled(true);
		this.setFocusable(true);
		this.setFocusableInTouchMode(false);
		setWebViewClient(webClient);
		// Called only for its log output; the returned hash is dropped.
		getApplicationHashCode();
	}
	
	/**
	 * Retrieve Facebook like-button URL address
	 * @return - URL to perform Facebook "Like" plug-in action
	 */
	private String getLikeButtonURL() {
		String likeButtonUrl = "https://www.facebook.com/plugins/like.php?href=" + 
		                Uri.encode(uri) + "&send=false&layout=button_count&locale=en_US&width=450&show_faces=false&font&" +
						"colorscheme=light&action=like&height=35&" + "appId=" + getApplicationKey();
		logMsgD("getLikeButtonURL: str = "+likeButtonUrl+";");
		return likeButtonUrl;
	}
	
	public Activity getParentActivity() {
		return activity;
	}
	
	public boolean isFBAuthActive() {
		return initializing;
	}
	
	protected void setFBAuthActive(boolean value_) {
		initializing = value_;
	}
	
	public FBLikeWebView setUriToLike(String uri_) {
		logMsgD("setUriToLike("+uri_+")");
		uri = uri_;
		return this;
	}
	
	private void loadForLikeUrl() {
		logMsgD("loadForLikeUrl");
		loadUrl(getLikeButtonURL());
	}

	/**
	 * Perform click on "Like" button in web view via JavaScript
	 */
	public void performPluginClick() {
		logMsgD("PERFORM CLICK");
		//notify that click loading has started
		sendMessageToHandler(FacebookLikeEvent.PLUGIN_CLICK_LOADING_STARTED);
		
		//dispatch a click on the first link (or icon) of the "Like" plug-in
		String js_code = "javascript:var evt = document.createEvent('MouseEvents');evt.initMouseEvent('click');document.getElementsByTagName(document.getElementsByTagName('A').length > 0 ? 'A' : 'I').item(0).dispatchEvent(evt);";
		// The event is set before the error flag is cleared, so the completion of this JavaScript
		// load is reported as a click result.
		resetPageError();
		loadUrl(js_code);
	}
	
	/**
	 * Perform "Like" URL loading
	 */
	public void load() {
		logMsgD("LOAD");
		sendMessageToHandler(FacebookLikeEvent.PLUGIN_PAGE_LOADING_STARTED);
		resetPageError();
		// An empty uri reports a page error without loading anything.
		if (uri.length() > 0) {
			loadForLikeUrl();
		} else {
			sendMessageToHandler(FacebookLikeEvent.PLUGIN_PAGE_LOADING_FINISHED_WITH_ERROR);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus_) {
		logMsgD("onWindowFocusChanged");
		super.onWindowFocusChanged(hasWindowFocus_);
		// Any window focus change clears the auth-active flag.
		setFBAuthActive(false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev_) {
		logMsgD("onTouchEvent");
		if (ev_ != null) {
			ev_.getAction();
		}
		return super.onTouchEvent(ev_);
	}
	
	/**
	 * Retrieve application hash key and print to log
	 */
	@SuppressLint("NewApi")
    public String getApplicationHashCode() {
		try {
			String res = "";
	        PackageInfo info = activity.getPackageManager().getPackageInfo("com.jalrabex.android", PackageManager.GET_SIGNATURES);
	        Signature[] signatures = info.signatures;
	        for (int i = 0; i < signatures.length; i++) {
	            Signature signature = signatures[i];
	            MessageDigest md;
	            md = MessageDigest.getInstance("SHA");
	            md.update(signature.toByteArray());
	            // Base64 of the SHA digest of each signature; with several signatures only the
	            // last one is returned.
	            res = Base64.encodeToString(md.digest(), Base64.DEFAULT);
	            logMsgV("getApplicationHashCode: APPLICATION KEY HASH = " + res);
	        }
	        // Returns "" when the package has no signatures, and null if anything throws.
	        return res;
		} catch (Exception e_) {
			logMsgD("getApplicationHashCode: Exception - "+e_.getLocalizedMessage());
		}
		return null;
	}
	
	/**
	 * Handling Facebook errors
	 * @param error_ - request error, may be null
	 * @return true if there is no error
	 */
	protected boolean handleFBError(FacebookRequestError error_) {
		// A null error counts as success.
		boolean ret = true;

		if (error_ != null) {
			logMsgD(String.format(Locale.ENGLISH, "::REQUEST COMPETED: handleFBError CODE %d TYPE %s MSG %s", 
				    error_.getErrorCode(), error_.getErrorType(), error_.getErrorMessage()));
			ret = false;
		}
		
		return ret;
	}
	
	public FacebookLikeEvent getCurrentEvent() {
		synchronized (currEvent) {
			return currEvent;
		}
	}
	
	protected void sendMessageToHandler(FacebookLikeEvent event_) {
		synchronized (currEvent) {
			currEvent = event_;
			if (activityHandler != null) {
				Message msg = Message.obtain();
				// The receiver gets the enum ordinal, so reordering FacebookLikeEvent changes the
				// codes it sees.
				msg.what = event_.ordinal();
				msg.obj = null;
				activityHandler.sendMessage(msg);
			}
		}
	}
	
	public boolean isInErrorState() {
		return isError;
	}
	
	public void resetPageError() {
		isError = false;
	}
	
	protected void onLoadPageWithSuccess() {
		logMsgD("onLoadPageWithSuccess");
		// Only a STARTED event is moved to its finished state, so further page-finished callbacks
		// after that send nothing.
		if (!isInErrorState()) {
			switch (currEvent) {
				case PLUGIN_PAGE_LOADING_STARTED:
					sendMessageToHandler(FacebookLikeEvent.PLUGIN_PAGE_LOADING_FINISHED_WITH_SUCCESS);
					break;
				case PLUGIN_CLICK_LOADING_STARTED:
					sendMessageToHandler(FacebookLikeEvent.PLUGIN_CLICK_LOADING_FINISHED_WITH_SUCCESS);
					break;
				default:
					break;
			}
		}
	}
	
	protected void onLoadPageWithFail() {
		logMsgD("onLoadPageWithFail");
		// The error flag stays set until resetPageError, so a later success callback for the same
		// load is not reported.
		isError = true;
		switch (currEvent) {
			case PLUGIN_PAGE_LOADING_STARTED:
				sendMessageToHandler(FacebookLikeEvent.PLUGIN_PAGE_LOADING_FINISHED_WITH_ERROR);
				break;
			case PLUGIN_CLICK_LOADING_STARTED:
				sendMessageToHandler(FacebookLikeEvent.PLUGIN_CLICK_LOADING_FINISHED_WITH_ERROR);
				break;
			default:
				break;
		}
	}
	
}
