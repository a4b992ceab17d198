/*
 * Runs the app as a JUnit test that plays the system's activity manager. It keeps a stack of live
 * activities, each paired with the request code it was started for, or -1 when there is none.
 * After launch and after each tap, settle lets the main looper run, pops finished activities and
 * passes their results down, and builds any activity the top one started. It repeats until a pass
 * changes nothing, then prints the top screen. tap finds a visible TextView by its exact text and
 * clicks it, or whatever view takes its touch.
 */
package com.jalrabex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.jalrabex.android.ui.HomeScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Starts the app in Robolectric, the host here: launches the manifest's launcher activity, starts
 * each activity that the top one asks for, hands results back when one finishes, and prints what
 * the top screen shows. -Dtap="Accept,JalraBex Q2" taps the views (or list rows) with those texts
 * in turn. Run it with: mvn -q test -Dtest=AppStarter
 * The screen is tall enough that the headset chooser lays out all ten of its rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class AppStarter {
	private final Deque<Activity> stack = new ArrayDeque<Activity>();
	/**
	 * Kept in step with stack: one entry is pushed and popped with each activity.
	 */
	private final Deque<Integer> requestCodes = new ArrayDeque<Integer>();

	@Test
	public void start() {
		// Bound before the first activity is built, so that activity's bind to BABTService finds
		// the real service.
		Host.bindRealService();
		stack.push(Robolectric.buildActivity(HomeScreenActivity.class).setup().get());
		// The first screen was not started for a result.
		requestCodes.push(-1);
		settle();
		// An unset property splits into [""], which is skipped, so with no taps the test only
		// prints the first screen.
		for (String text : System.getProperty("tap", "").split(",")) {
			if (text.isEmpty()) {
				continue;
			}
			System.out.println("> tap " + text);
			// Only the top screen is searched, the one a user would see.
			if (!tap(stack.peek().getWindow().getDecorView(), text)) {
				System.out.println("  nothing shows \"" + text + "\"");
			}
			settle();
		}
	}

	/** Does the host's part until nothing more happens, then prints the top screen. */
	private void settle() {
		boolean moved = true;
		while (moved && !stack.isEmpty()) {
			ShadowLooper.idleMainLooper();
			moved = false;
			Activity top = stack.peek();
			ShadowActivity shadow = shadowOf(top);
			// getNextStartedActivity removes the intent while the for-result entry is only peeked;
			// that entry is taken only when it is the same intent object, so a plain start is
			// never mistaken for a start for a result.
			Intent started = shadow.getNextStartedActivity();
			ShadowActivity.IntentForResult forResult = shadow.peekNextStartedActivityForResult();
			if (forResult != null && forResult.intent == started) {
				shadow.getNextStartedActivityForResult();
			} else {
				forResult = null;
			}
			// A finishing activity is dropped, and its result goes to the activity below only if
			// it was started for a result.
			if (top.isFinishing()) {
				stack.pop();
				int requestCode = requestCodes.pop();
				if (!stack.isEmpty() && requestCode >= 0) {
					shadowOf(stack.peek()).receiveResult(top.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
				}
				moved = true;
			}
			// An intent naming a class is built through create, start and resume and pushed; an
			// intent naming no component is only printed.
			if (started != null && started.getComponent() != null) {
				try {
					Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
					Activity next = Robolectric.buildActivity(type, started).setup().get();
					stack.push(next);
					requestCodes.push(forResult != null ? forResult.requestCode : -1);
					if (forResult != null) {
						// receiveResult matches the result to the request by its intent
						next.setIntent(forResult.intent);
					}
				} catch (ClassNotFoundException e) {
					// A class that is not on the test classpath is reported instead of failing the
					// run.
					System.out.println("  (starts " + started + ")");
				}
				moved = true;
			} else if (started != null) {
				System.out.println("  (starts " + started + ")");
			}
		}
		if (stack.isEmpty()) {
			System.out.println("[the app closed]");
			return;
		}
		System.out.println("[" + stack.peek().getClass().getSimpleName() + "]");
		print(stack.peek().getWindow().getDecorView(), "  ");
	}

	private static void print(View view, String indent) {
		// A hidden view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty TextViews print nothing; a WebView prints the URL it last loaded.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		} else if (view instanceof WebView) {
			System.out.println(indent + "page: " + shadowOf((WebView) view).getLastLoadedUrl());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent);
			}
		}
	}

	private static boolean tap(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			View target = view;
			// Walks up from the matching text to the first clickable view, so a tap on a label
			// reaches its row or button.
			while (!target.isClickable() && target.getParent() instanceof ViewGroup) {
				ViewGroup parent = (ViewGroup) target.getParent();
				// Inside a list the row is clicked through the AdapterView, so its item listener
				// gets the row's position and id.
				if (parent instanceof AdapterView) {
					AdapterView<?> list = (AdapterView<?>) parent;
					int position = list.getPositionForView(target);
					return list.performItemClick(target, position, list.getItemIdAtPosition(position));
				}
				// a label laid over its button: the touch reaches the button
				for (int i = 0; i < parent.getChildCount(); i++) {
					// At each level on the way up, the first clickable sibling in child order
					// takes the tap.
					if (parent.getChildAt(i).isClickable()) {
						return parent.getChildAt(i).performClick();
					}
				}
				target = parent;
			}
			// With no clickable ancestor this clicks the topmost view reached, which returns false
			// when it has no listener.
			return target.performClick();
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// Depth-first in child order, so the first match in layout order is the one
				// tapped.
				if (tap(group.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
