/*
 * Checks that Util.launchNavigation starts a view of a navigation URI for the address, with spaces
 * percent-encoded. It also checks the new-task flag, which a start from the application context
 * needs because that context has no task of its own.
 */
package com.jalrabex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	@Test
	public void launchNavigationStartsNavigationViewForDestination() {
		Application app = RuntimeEnvironment.getApplication();
		Util.launchNavigation(app, "1 Main St");
		// Robolectric records the start instead of running it; this takes the next recorded
		// intent.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("google.navigation:q=1%20Main%20St", started.getData().toString());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
