/*
 * Walks a first run on the home screen: EULA, registration list, device type, then the welcome
 * guide. Home starts the EULA for a result. Accepting it sets the Prefs flag, and feeding that
 * result back makes home start CommonList. The type list offers ten entries; choosing position 5
 * stores Q2 and fills the guide gallery with three steps.
 */
package com.jalrabex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrabex.android.R;
import com.jalrabex.android.core.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void eulaThenRegistrationThenDeviceTypeThenWelcomeGuide() {
		ActivityController<HomeScreenActivity> home = Robolectric.buildActivity(HomeScreenActivity.class).setup();
		HomeScreenActivity activity = home.get();
		ShadowActivity shadowHome = shadowOf(activity);
		ShadowActivity.IntentForResult eula = shadowHome.getNextStartedActivityForResult();
		assertEquals(JalraBexEulaActivity.class.getName(), eula.intent.getComponent().getClassName());

		JalraBexEulaActivity eulaActivity = Robolectric.buildActivity(JalraBexEulaActivity.class, eula.intent).setup().get();
		eulaActivity.onEulaAcceptButtonClick(null);
		assertTrue(new Prefs(activity).isEulaAccepted());
		assertTrue(eulaActivity.isFinishing());
		// The EULA's own result code is returned to home; the registration chooser starts only
		// after home receives it.
		shadowHome.receiveResult(eula.intent, shadowOf(eulaActivity).getResultCode(), null);
		assertEquals(CommonList.class.getName(), shadowHome.getNextStartedActivity().getComponent().getClassName());

		ListView types = (ListView) activity.findViewById(R.id.vJalraBexDeviceTypeList);
		assertEquals(10, types.getAdapter().getCount());
		assertEquals("JalraBex Q2", types.getAdapter().getItem(5));
		types.performItemClick(null, 5, 5);
		assertEquals("Q2", new Prefs(activity).getDeviceTypeSpecified());
		Gallery guide = (Gallery) activity.findViewById(R.id.vgGuideStepsGallery);
		assertEquals(3, guide.getAdapter().getCount());
		// Each guide page is a view group whose first child holds the step title, which names the
		// chosen type.
		TextView step = (TextView) ((android.view.ViewGroup) guide.getAdapter().getView(0, null, guide)).getChildAt(0);
		assertEquals("Charge your Q2", step.getText().toString());
	}
}
