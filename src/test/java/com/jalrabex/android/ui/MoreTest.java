/*
 * Covers the More screen and what it reaches: links opened in WebViewActivity, the lost-connection
 * dialog on a failed load, the Facebook like row with its FBLikeWebView session events, and the
 * registration chooser shown at startup. setUp restores a returning Q2 user through Host and binds
 * the real service. openMore goes through HomeScreenActivity's options click, so MoreActivity
 * receives the intent the app itself builds. Like events travel as Handler messages whose what is
 * a FacebookLikeEvent ordinal. The tests post or collect these on the main looper and idle it so
 * they are handled before any assertion.
 */
package com.jalrabex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrabex.android.Host;
import com.jalrabex.android.R;
import com.jalrabex.android.core.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {
	private Application app;
	private Prefs prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = Host.returningUser("Q2");
		Host.bindRealService();
	}

	/**
	 * Asserting the started class before building it makes a wrong target fail with a clear
	 * message instead of a cast or setup error.
	 */
	private MoreActivity openMore() {
		HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		home.optionsMoreClicked(null);
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(MoreActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(MoreActivity.class, started).setup().get();
	}

	private static ViewGroup rows(MoreActivity more) {
		return (ViewGroup) more.findViewById(R.id.vMoreChooser);
	}

	/**
	 * Builds the WebViewActivity that `from` started last; each call consumes one started intent
	 * from that activity's queue.
	 */
	private WebViewActivity follow(Activity from) {
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
	}

	@Test
	public void moreListsItsLinksAndOpensThemInTheViewer() {
		MoreActivity more = openMore();
		assertEquals("More", ((TextView) more.findViewById(R.id.txtH1)).getText().toString());
		// The chooser holds five rows; row 3's title must be the Twitter string before it is
		// clicked.
		assertEquals(5, rows(more).getChildCount());
		assertEquals(app.getString(R.string.twitter), ((TextView) rows(more).getChildAt(3).findViewById(R.id.txtH2)).getText().toString());

		rows(more).getChildAt(3).performClick();
		WebViewActivity page = follow(more);
		WebView web = (WebView) page.findViewById(R.id.webview);
		// The viewer loads the row's URL with JavaScript enabled, and Back finishes it.
		assertEquals(app.getString(R.string.twitter_url), shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		page.onBackPressed();
		assertTrue(page.isFinishing());
	}

	@Test
	public void pageThatFailsToLoadShowsTheLostConnectionDialog() {
		MoreActivity more = openMore();
		rows(more).getChildAt(1).performClick();
		WebViewActivity page = follow(more);
		WebView web = (WebView) page.findViewById(R.id.webview);
		// Row 1 opens the buy-now page; reporting a load error for that URL must raise the dialog,
		// and its negative button finishes the page with RESULT_CANCELED.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", app.getString(R.string.buynow_url));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(page.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
	}

	@Test
	public void facebookRowLikesThroughFacebookLoginUntilLiked() {
		MoreActivity more = openMore();
		rows(more).getChildAt(2).performClick();
		// Until the page is liked, row 2 starts the Facebook login and moves the like view to
		// AUTH_STARTED.
		assertEquals(FacebookLikeEvent.AUTH_STARTED, likeViewOf(more).getCurrentEvent());
		Intent login = shadowOf(more).getNextStartedActivity();
		assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
		// the SDK's login screen is built from its own resources; called by no app, it finishes
		Activity loginScreen = Robolectric.buildActivity(com.facebook.LoginActivity.class, login).setup().get();
		assertTrue(loginScreen.isFinishing());
		// The login screen's own result code is fed back to More; since it finished without a
		// caller, AUTH_FINISHED_WITH_ERROR follows and an error dialog shows.
		shadowOf(more).receiveResult(login, shadowOf(loginScreen).getResultCode(), null);
		ShadowLooper.idleMainLooper();
		assertEquals(FacebookLikeEvent.AUTH_FINISHED_WITH_ERROR, likeViewOf(more).getCurrentEvent());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// Once Prefs records a like, the same row skips login and opens the Facebook page in the
		// viewer.
		prefs.setFBLikesAlreadyLiked(true);
		rows(more).getChildAt(2).performClick();
		assertEquals(app.getString(R.string.facebook_url),
				shadowOf((WebView) follow(more).findViewById(R.id.webview)).getLastLoadedUrl());
	}

	private static FBLikeWebView likeViewOf(MoreActivity more) {
		// The like view is the first child of the chooser header; the cast fails if the layout
		// puts anything else there.
		return (FBLikeWebView) ((ViewGroup) more.findViewById(R.id.vMoreChooserHeader)).getChildAt(0);
	}

	private static void report(MoreActivity more, FacebookLikeEvent event) {
		// Sends the event's ordinal as the message what, as the session does, then idles the
		// looper so More handles it before the assertions.
		likeViewOf(more).getActivityHandler().sendEmptyMessage(event.ordinal());
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void likeStepsFollowTheSessionsEvents() {
		MoreActivity more = openMore();
		// Not in the user's likes: the view loads the like plugin with FB_LIKE_URL URL-encoded as
		// href, followed by more parameters.
		report(more, FacebookLikeEvent.REQ_GET_USER_LIKES_LIST_FINISHED_ID_NOT_IN_LIST);
		// the page that the More screen sets is the one liked, over HTTPS
		assertTrue(shadowOf(likeViewOf(more)).getLastLoadedUrl().startsWith("https://www.facebook.com/plugins/like.php?href=" + Uri.encode(FBLikePageConstants.FB_LIKE_URL) + "&"));
		// Once the plugin page has loaded, the next load is a javascript: URL.
		report(more, FacebookLikeEvent.PLUGIN_PAGE_LOADING_FINISHED_WITH_SUCCESS);
		assertTrue(shadowOf(likeViewOf(more)).getLastLoadedUrl().startsWith("javascript:"));
		// Already liked: Prefs records the like and counts one, and a later auth error still shows
		// a dialog.
		report(more, FacebookLikeEvent.REQ_GET_USER_LIKES_LIST111_FINISHED_ID_ALREADY_IN_LIST);
		assertTrue(prefs.getFBLikesAlreadyLiked());
		assertEquals(1, prefs.getFBLikesCount());
		report(more, FacebookLikeEvent.AUTH_FINISHED_WITH_ERROR);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * JUnit builds a new instance for each test, so every test starts with an empty list, in
	 * arrival order.
	 */
	private final List<FacebookLikeEvent> events = new ArrayList<FacebookLikeEvent>();

	private FBLikeWebViewSession likeView() {
		// Built on a plain Activity so the session runs apart from MoreActivity; the handler maps
		// each what back to its FacebookLikeEvent.
		FBLikeWebViewSession view = new FBLikeWebViewSession(Robolectric.buildActivity(Activity.class).setup().get());
		view.setActivityHandler(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				events.add(FacebookLikeEvent.values()[msg.what]);
			}
		});
		return view;
	}

	@Test
	public void likeViewReportsLoadsAsEvents() {
		FBLikeWebViewSession view = likeView();
		view.setUriToLike(FBLikePageConstants.FB_LIKE_URL).load();
		// Start, a redirect, then the original URL finishing leaves STARTED as the last event.
		// Success comes only once the redirect target finishes.
		view.webClient.onPageStarted(view, "http://www.facebook.com/plugins/like.php", null);
		view.webClient.shouldOverrideUrlLoading(view, "http://www.facebook.com/redirected");
		view.webClient.onPageFinished(view, "http://www.facebook.com/plugins/like.php");
		ShadowLooper.idleMainLooper();
		assertEquals(FacebookLikeEvent.PLUGIN_PAGE_LOADING_STARTED, events.get(events.size() - 1));
		view.webClient.onPageFinished(view, "http://www.facebook.com/redirected");
		ShadowLooper.idleMainLooper();
		assertEquals(FacebookLikeEvent.PLUGIN_PAGE_LOADING_FINISHED_WITH_SUCCESS, events.get(events.size() - 1));

		// After performPluginClick, an error on the javascript: load reports the click error and
		// leaves the view in its error state.
		view.performPluginClick();
		view.webClient.onReceivedError(view, -2, "host lookup", "javascript:");
		ShadowLooper.idleMainLooper();
		assertEquals(FacebookLikeEvent.PLUGIN_CLICK_LOADING_FINISHED_WITH_ERROR, events.get(events.size() - 1));
		assertTrue(view.isInErrorState());
	}

	@Test
	public void likeViewWithoutUriReportsAnErrorWithoutLoading() {
		FBLikeWebViewSession view = likeView();
		// An empty URI still reports STARTED, followed at once by the loading error, and no URL is
		// ever loaded.
		view.setUriToLike("").load();
		ShadowLooper.idleMainLooper();
		assertEquals(FacebookLikeEvent.PLUGIN_PAGE_LOADING_STARTED, events.get(0));
		assertEquals(FacebookLikeEvent.PLUGIN_PAGE_LOADING_FINISHED_WITH_ERROR, events.get(1));
		assertNull(shadowOf(view).getLastLoadedUrl());
	}

	/**
	 * Turns the startup dialog on, has CommonList show it from a plain activity, then builds the
	 * CommonList activity that call started.
	 */
	private CommonList registrationList() {
		prefs.setRegistrationStartupDialogEnabled(true);
		CommonList.showStartupRegistrationDialog(Robolectric.buildActivity(Activity.class).setup().get());
		return Robolectric.buildActivity(CommonList.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	private static void choose(CommonList list, int position) {
		ListView entries = (ListView) list.findViewById(R.id.listEntriesList);
		// Clicks the name view inside a row the adapter builds for that position, not the list
		// item itself.
		entries.getAdapter().getView(position, null, entries).findViewById(R.id.deviceTypeName).performClick();
	}

	@Test
	public void registrationListChoices() {
		CommonList list = registrationList();
		// Entry 0 opens the registration URL with ACTION_VIEW and closes the list.
		choose(list, 0);
		Intent register = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, register.getAction());
		assertEquals(app.getString(R.string.register_device_url), register.getDataString());
		assertTrue(list.isFinishing());

		list = registrationList();
		// Entry 1 closes the list but keeps the dialog enabled for the next startup.
		choose(list, 1);
		assertTrue(prefs.isRegistrationStartupDialogEnabled());
		assertTrue(list.isFinishing());

		list = registrationList();
		// Entry 2 turns the startup dialog off.
		choose(list, 2);
		assertFalse(prefs.isRegistrationStartupDialogEnabled());
	}
}
