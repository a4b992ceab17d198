/*
 * A WebViewClient that logs WebView events and counts the page loads in progress for the owning
 * FBLikeWebView. Every navigation is sent to webView.loadUrl and consumed. Each navigation raises
 * the count and each finished page lowers it. Reaching exactly zero reports onLoadPageWithSuccess,
 * and any load error reports onLoadPageWithFail.
 */
package com.jalrabex.android.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class FBWebViewClient extends WebViewClient
{
    
        //------------------------------------------------------------------------------------------
    private static final String TAG = "FBWebViewClient";
    
        //------------------------------------------------------------------------------------------
    private FBLikeWebView  webView = null;
    
    /**
     * Loads in progress. shouldOverrideUrlLoading adds one, onPageStarted lifts it to at least
     * one, and onPageFinished takes one away.
     */
    private int runningPages = 0;
    
        //------------------------------------------------------------------------------------------
    public FBWebViewClient(FBLikeWebView webClient_)
    {
    super();
    webView = webClient_;
    }
    
        //------------------------------------------------------------------------------------------
protected static void logMsgD(String msg_) {
    Log.d(TAG, "@@@--->" + msg_);
}

    //------------------------------------------------------------------------------------------
@Override
public void onLoadResource(WebView view, String url) {
logMsgD("onLoadResource " + url);
super.onLoadResource(view, url);
}

    //------------------------------------------------------------------------------------------
@Override
public void onFormResubmission(final WebView view, final Message dontResend, final Message resend) {
logMsgD("onFormResubmission");
super.onFormResubmission(view, dontResend, resend);
}

    //------------------------------------------------------------------------------------------
@Override
public void onPageStarted(WebView view, String url, Bitmap favicon) {
logMsgD("onPageStarted " + url);
// Uses max instead of an increment so a start already counted by shouldOverrideUrlLoading is not
// counted twice. Example: a plain load goes 0→1 here and back to 0 on finish; an overridden link
// goes 1→2 and stays 2 here.
runningPages = Math.max(runningPages, 1);
super.onPageStarted(view, url, favicon);
}

    //------------------------------------------------------------------------------------------
@SuppressLint("DefaultLocale")
@Override
public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

logMsgD(String.format("onReceivedError: code = %d; descr = %s; url = %s;", errorCode , description, failingUrl));
    
    super.onReceivedError(view, errorCode, description, failingUrl);
    
    // The count is not changed here, so if onPageFinished follows it can still reach zero and
    // report success as well.
    webView.onLoadPageWithFail();
}

    //------------------------------------------------------------------------------------------
@Override
public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
logMsgD("onUnhandledKeyEvent");
super.onUnhandledKeyEvent(view, event);
}

    //------------------------------------------------------------------------------------------
@Override
public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
logMsgD("shouldOverrideKeyEvent");
return super.shouldOverrideKeyEvent(view, event);
}

    //------------------------------------------------------------------------------------------
@Override
    public boolean shouldOverrideUrlLoading(WebView view_, String url_) {
logMsgD("shouldOverrideUrlLoading " + url_);
    
    runningPages++;

    // The owning view loads the URL itself; returning true keeps this WebView from loading it a
    // second time.
    webView.loadUrl(url_);
return true;
}

    //------------------------------------------------------------------------------------------
    @Override
    public void onPageFinished(WebView view_, String url_) {
logMsgD("onPageFinished");
    
    runningPages--;

    // Only the exact step down to zero reports success; if more finishes than starts arrive, the
    // count goes below zero and nothing more is reported.
    if (runningPages == 0) {
        webView.onLoadPageWithSuccess();
    }
	
	super.onPageFinished(view_, url_);
}
    
    
}
