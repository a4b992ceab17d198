/*
 * Tests the help screens reached from HomeScreenActivity for a returning Q1 user: the chooser's
 * section list, the FAQ, voice-control and contact-us card galleries, and the video tutorial link.
 * Each runs with and without a support XML served by a local HTTP server. A test fills the served
 * map before startHome, which waits for the download to appear at XMLfunctions.PATH. An empty map
 * means no XML and the default cards. follow() checks which activity the previous screen started
 * and builds it from that same intent, so screens are walked in the order a user would. The last
 * two tests drive HelpGallery and ChildSnappingHorizontalScrollView directly.
 */
package com.jalrabex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrabex.android.Host;
import com.jalrabex.android.R;
import com.jalrabex.android.core.XMLfunctions;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
	public static final String TUTORIAL = "http://videos.example/q1";
	/**
	 * The XML enables the Q1 tutorial and disables the Q2 one. It has two English items, one
	 * French and one German, which XMLfunctionsTest also parses.
	 */
	public static final String SUPPORT_XML = "<online_support>"
			+ "<video_tutorial_q1 enabled=\"1\">" + TUTORIAL + "</video_tutorial_q1>"
			+ "<video_tutorial_q2 enabled=\"0\">http://videos.example/q2</video_tutorial_q2>"
			+ "<online_language lang=\"en\">"
			+ "<online_support_item><country>Narnia</country><call_time>8-4</call_time><time_zone>NT</time_zone><phone_number>111</phone_number></online_support_item>"
			+ "<online_support_item><country>Oz</country><call_time>9-5</call_time><time_zone>OT</time_zone><phone_number>222</phone_number></online_support_item>"
			+ "</online_language>"
			+ "<online_language lang=\"fr\">"
			+ "<online_support_item><country>Gaule</country><call_time>9-5</call_time><time_zone>CET</time_zone><phone_number>333</phone_number></online_support_item>"
			+ "</online_language>"
			+ "<online_language lang=\"de\">"
			+ "<online_support_item><country>Land</country><call_time>9-5</call_time><time_zone>CET</time_zone><phone_number>444</phone_number></online_support_item>"
			+ "</online_language></online_support>";
	private Application app;
	/**
	 * Maps a URL to the body the local server returns for it. Tests add entries before the home
	 * screen starts.
	 */
	private final Map<String, String> served = new HashMap<String, String>();
	private HttpServer server;
	private HomeScreenActivity home;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.returningUser("Q1");
		// the app's data folder, which Android makes when it installs the app
		new File(XMLfunctions.PATH).getParentFile().mkdirs();
		// Deleting any file left from an earlier run keeps it from being read as a fresh download.
		new File(XMLfunctions.PATH).delete();
		server = Host.serve(served);
		Host.bindRealService();
	}

	@After
	public void tearDown() {
		server.stop(0);
		new File(XMLfunctions.PATH).delete();
	}

	/** Starts the home screen, which downloads the support XML if the server has one. */
	private void startHome() throws InterruptedException {
		home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		// Waits up to 100 × 20 ms (2 s) for the downloaded file, but only when something is
		// served. With an empty map the loop ends at once. Idling the looper afterwards delivers
		// what the download posted.
		for (int i = 0; i < 100 && served.size() > 0 && !new File(XMLfunctions.PATH).exists(); i++) {
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
	}

	private <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), started.getComponent().getClassName());
		// The activity is built from the started intent, so the extras the previous screen set
		// decide which section it shows.
		return Robolectric.buildActivity(type, started).setup().get();
	}

	private HelpChooserActivity openHelp() throws InterruptedException {
		startHome();
		home.optionsHelpClicked(null);
		return follow(home, HelpChooserActivity.class);
	}

	private static String[] rows(HelpChooserActivity chooser) {
		// Reads each row's txtH2 title in list order.
		ViewGroup list = (ViewGroup) chooser.findViewById(R.id.vHelpChooser);
		String[] rows = new String[list.getChildCount()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = ((TextView) list.getChildAt(i).findViewById(R.id.txtH2)).getText().toString();
		}
		return rows;
	}

	private static HelpGallery cards(HelpCardActivity activity) {
		return (HelpGallery) activity.findViewById(R.id.vCards);
	}

	private static String header(HelpCardActivity activity) {
		return ((TextView) activity.findViewById(R.id.txtH2)).getText().toString();
	}

	@Test
	public void helpListsTheQ1SectionsAndFaqCardsFollowTheSelection() throws Exception {
		HelpChooserActivity chooser = openHelp();
		// Without an XML the chooser shows the five Q1 sections, starting with FAQ.
		assertEquals("FAQ,Basic functions,Voice control,Tips,Contact us", String.join(",", rows(chooser)));
		((ViewGroup) chooser.findViewById(R.id.vHelpChooser)).getChildAt(0).performClick();
		HelpCardActivity faq = follow(chooser, HelpCardActivity.class);
		// FAQ has 5 cards. Selecting index 2 and idling updates the header to the third FAQ
		// heading.
		assertEquals(5, cards(faq).getCount());
		cards(faq).setSelection(2);
		ShadowLooper.idleMainLooper();
		assertEquals(app.getResources().getStringArray(R.array.help_q1_h2_faq)[2], header(faq));
	}

	@Test
	public void tutorialLinkFromTheSupportXmlComesFirstAndOpens() throws Exception {
		served.put(app.getString(R.string.contact_us_url), SUPPORT_XML);
		HelpChooserActivity chooser = openHelp();
		// With the XML's enabled tutorial, a tutorials row comes before FAQ, and clicking it opens
		// TUTORIAL with ACTION_VIEW.
		assertEquals(app.getString(R.string.help_q2_tutorials), rows(chooser)[0]);
		((ViewGroup) chooser.findViewById(R.id.vHelpChooser)).getChildAt(0).performClick();
		Intent opened = shadowOf(chooser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(TUTORIAL, opened.getDataString());
	}

	@Test
	public void voiceControlFromTheHomeScreenShowsItsSixCards() throws Exception {
		// the tutorials section comes first and moves voice control down
		served.put(app.getString(R.string.contact_us_url), SUPPORT_XML);
		startHome();
		home.optionsVoiceControlClicked(null);
		HelpCardActivity voice = follow(home, HelpCardActivity.class);
		assertEquals(6, cards(voice).getCount());
		assertEquals(app.getString(R.string.help_q1_h1_voice), ((TextView) voice.findViewById(R.id.txtH1)).getText().toString());
	}

	private HelpCardActivity openContactUs() throws Exception {
		HelpChooserActivity chooser = openHelp();
		ViewGroup list = (ViewGroup) chooser.findViewById(R.id.vHelpChooser);
		// Contact us is taken as the last row, so this works whether or not the tutorials row was
		// added.
		list.getChildAt(list.getChildCount() - 1).performClick();
		return follow(chooser, HelpCardActivity.class);
	}

	@Test
	public void contactUsShowsTheSixDefaultCardsThatCallAndEmail() throws Exception {
		HelpCardActivity contact = openContactUs();
		// Without an XML there are six default cards. On the third card, the call button dials the
		// third default number, and the email intent carries product=Q1, matching the returning
		// user's Q1.
		assertEquals(6, cards(contact).getCount());
		View third = cards(contact).getAdapter().getView(2, null, cards(contact));
		third.findViewById(R.id.ImgBtnCallUs).performClick();
		Intent call = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + app.getString(R.string.help_q1_contact_03_phone_number), call.getDataString());
		third.findViewById(R.id.ImgBtnEmailUs).performClick();
		assertTrue(shadowOf(contact).getNextStartedActivity().getDataString().contains("product=Q1"));
	}

	@Test
	public void contactUsShowsOneCardPerCountryOfTheSupportXml() throws Exception {
		served.put(app.getString(R.string.contact_us_url), SUPPORT_XML);
		HelpCardActivity contact = openContactUs();
		// Under the default English locale the XML gives two cards, Narnia and Oz. Card 1 is Oz,
		// with its call time, time zone and number.
		assertEquals(2, cards(contact).getCount());
		cards(contact).setSelection(1);
		ShadowLooper.idleMainLooper();
		assertEquals("Oz", header(contact));
		View card = cards(contact).getAdapter().getView(1, null, cards(contact));
		assertEquals("9-5", ((TextView) card.findViewById(R.id.help_contact_call_time)).getText().toString());
		assertEquals("OT", ((TextView) card.findViewById(R.id.help_contact_time_zone)).getText().toString());
		assertEquals("222", ((TextView) card.findViewById(R.id.help_contact_phone_number)).getText().toString());
	}

	@Test
	public void contactUsWithoutPagesInTheDevicesLanguageShowsTheDefaultCards() throws Exception {
		served.put(app.getString(R.string.contact_us_url), SUPPORT_XML);
		Locale locale = Locale.getDefault();
		// The XML has no "es" section, so Spanish falls back to the six default cards. The locale
		// is restored in finally so later tests keep the default.
		Locale.setDefault(new Locale("es"));
		try {
			assertEquals(6, cards(openContactUs()).getCount());
		} finally {
			Locale.setDefault(locale);
		}
	}

	private static MotionEvent touch(int action, float x, float y) {
		// The arguments are downTime, eventTime, action, x, y and metaState. Only the action and
		// position matter to the gallery.
		return MotionEvent.obtain(0, 0, action, x, y, 0);
	}

	@Test
	public void helpGalleryLeavesVerticalDragsToItsChildren() {
		HelpGallery gallery = new HelpGallery(app);
		// A down at (100,100) is followed by moves. A move to (101,101) is too small to intercept.
		// (102,130) is mostly vertical (2 across, 30 down) and is left to children. (130,102) is
		// mostly horizontal (30 vs 2) and is intercepted.
		gallery.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		assertFalse(gallery.onInterceptTouchEvent(touch(MotionEvent.ACTION_MOVE, 101, 101)));
		assertFalse(gallery.onInterceptTouchEvent(touch(MotionEvent.ACTION_MOVE, 102, 130)));
		assertTrue(gallery.onInterceptTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 102)));
	}

	@Test
	public void snappingScrollViewSnapsToClosestChildAndRenumbersTags() {
		// Three 300 px children sit in a 300 px viewport at x 0, 300 and 600. Scrolling to 380 is
		// 80 px into the second child and 220 px from the third, so the snap focuses child 1.
		ChildSnappingHorizontalScrollView scroller = new ChildSnappingHorizontalScrollView(app);
		LinearLayout content = new LinearLayout(app);
		scroller.addView(content);
		for (int i = 0; i < 3; i++) {
			content.addView(new LinearLayout(app), new LinearLayout.LayoutParams(300, 100));
		}
		// onFinishInflate is called by hand because the view is built in code, not inflated, and
		// the scroller reads its content there.
		scroller.onFinishInflate();
		scroller.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		scroller.layout(0, 0, 300, 100);
		final View[] focused = new View[1];
		scroller.setFocusListener(new ChildSnappingHorizontalScrollView.ViewFocusListener() {
			public void onViewFocused(View v) {
				focused[0] = v;
			}
		});
		scroller.scrollTo(380, 0);
		scroller.scrollToClosestChild(true);
		assertEquals(content.getChildAt(1), focused[0]);

		LinearLayout added = new LinearLayout(app);
		scroller.addContentView(added);
		// The new view gets tag 1 and the last child tag 3, so tags follow positions after the
		// add. Removing the first child below renumbers the new view to 0.
		assertEquals(Integer.valueOf(1), added.getTag());
		assertEquals(Integer.valueOf(3), content.getChildAt(3).getTag());
		scroller.removeContentView(content.getChildAt(0));
		assertEquals(Integer.valueOf(0), added.getTag());
	}
}
