/*
 * Builds the More screen's link rows and drives a Facebook like of the page through
 * FBLikeWebViewSession. The session reports each step as a Message whose what is a
 * FacebookLikeEvent ordinal. The handler answers each success with the next step: authorization,
 * the user's like list, page load, plugin click, then a second like-list check. It records in
 * Prefs once the page is found liked. The activity passes its lifecycle calls and login result to
 * the session, which must therefore be created in onCreate.
 */
package com.jalrabex.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.facebook.Session;
import com.jalrabex.android.R;
import com.jalrabex.android.core.JalraBexApp;
import com.jalrabex.android.core.Prefs;

/**
 * The More screen: one row a link, each opened in WebViewActivity. The Facebook row likes the
 * page through the FBLikeWebViewSession in the header until Prefs say it is liked.
 */
public class MoreActivity extends Activity {

    private Prefs prefs;
    private FBLikeWebViewSession fbLike;

    /**
     * Takes the like through its steps in the order FacebookLikeEvent lists them; any error shows
     * the lost-connection message.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.what is read as an ordinal of FacebookLikeEvent, so a what outside the enum's
            // range throws ArrayIndexOutOfBoundsException.
            switch (FacebookLikeEvent.values()[msg.what]) {
                case AUTH_FINISHED_WITH_SUCCESS:
                    // After login, the like list is read first so a page already liked is not
                    // clicked again; this first request passes false, the one after the click
                    // passes true.
                    fbLike.requestUserLikeList(false);
                    break;
                case REQ_GET_USER_LIKES_LIST_FINISHED_ID_ALREADY_IN_LIST:
                    // Already liked before any click: Prefs is marked, so the Facebook row opens
                    // its page from now on, and the count is left alone.
                    prefs.setFBLikesAlreadyLiked(true);
                    break;
                case REQ_GET_USER_LIKES_LIST_FINISHED_ID_NOT_IN_LIST:
                    // Not liked yet: the like plugin page is loaded, and its finished event leads
                    // to the click.
                    fbLike.load();
                    break;
                case PLUGIN_PAGE_LOADING_FINISHED_WITH_SUCCESS:
                    fbLike.performPluginClick();
                    break;
                case PLUGIN_CLICK_LOADING_FINISHED_WITH_SUCCESS:
                    // The list is read again to confirm that the click took effect.
                    fbLike.requestUserLikeList(true);
                    break;
                case REQ_GET_USER_LIKES_LIST111_FINISHED_ID_ALREADY_IN_LIST:
                    prefs.setFBLikesAlreadyLiked(true);
                    // Only a like confirmed after the plugin click adds one to the stored count.
                    prefs.setFBLikesCount(prefs.getFBLikesCount() + 1);
                    break;
                case AUTH_FINISHED_WITH_ERROR:
                case REQ_GET_USER_LIKES_LIST_FINISHED_WITH_ERROR:
                case PLUGIN_PAGE_LOADING_FINISHED_WITH_ERROR:
                case PLUGIN_CLICK_LOADING_FINISHED_WITH_ERROR:
                case REQ_GET_USER_LIKES_LIST111_FINISHED_WITH_ERROR:
                    // Every error ends the chain here with nothing retried; the next tap on the
                    // row starts again from authorization while the liked flag is unset.
                    new AlertDialog.Builder(MoreActivity.this).setTitle(R.string.fb_dialog_title)
                            .setMessage(R.string.fb_dialog_msg_conn_lost)
                            .setNegativeButton(R.string.fb_dialog_btn_ok, null).show();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.more_chooser);
        prefs = new Prefs(this);

        TextView titleText = (TextView) findViewById(R.id.txtH1);
        titleText.setText(JalraBexApp.createGradientText(this.getResources(), R.string.more));

        // The session is itself a view placed in the header, and it gets the handler before it can
        // send any event.
        fbLike = new FBLikeWebViewSession(this);
        fbLike.setActivityHandler(handler);
        fbLike.setUriToLike(FBLikePageConstants.FB_LIKE_URL);
        ((ViewGroup) findViewById(R.id.vMoreChooserHeader)).addView(fbLike);

        // Rows appear in the order of these calls.
        addLink(R.string.register_device, R.string.register_device_url);
        addLink(R.string.buynow, R.string.buynow_url);
        addLink(R.string.facebook, R.string.facebook_url);
        addLink(R.string.twitter, R.string.twitter_url);
        addLink(R.string.subscribe, R.string.subscribe_url);
    }

    private void addLink(final int nameId, final int urlId) {
        View item = LayoutInflater.from(this).inflate(R.layout.more_chooser_item, null);
        ((ViewGroup) findViewById(R.id.vMoreChooser)).addView(item);
        ((TextView) item.findViewById(R.id.txtH2)).setText(nameId);

        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until Prefs record the like, the Facebook row starts the like chain instead of
                // opening its URL; after that it opens the page like the other rows.
                if (nameId == R.string.facebook && !prefs.getFBLikesAlreadyLiked()) {
                    fbLike.fbAuthorize();
                } else {
                    WebViewActivity.showCommonWebPage(MoreActivity.this, 0, getString(urlId));
                }
            }
        });
    }

    /**
     * Facebook's login screen answers here; the active session takes its result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The session's start and stop follow this activity's.
        fbLike.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        fbLike.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The session saves its own state into the same bundle.
        fbLike.onSaveInstanceState(outState);
    }
}
