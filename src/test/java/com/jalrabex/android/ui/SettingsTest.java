/*
 * Checks SettingsActivity as reached from the home screen: its preferences change what Prefs
 * reads, and its device entries, returned as a result, make HomeScreenActivity show the matching
 * screen. openSettings records the startActivityForResult request. choose then taps an entry,
 * checks that settings finished, and feeds its result code back to that same home activity. The
 * last case runs the home screen on a phone without Bluetooth.
 */
package com.jalrabex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;

import com.jalrabex.android.Host;
import com.jalrabex.android.R;
import com.jalrabex.android.core.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Application app;
	private Prefs prefs;
	private HomeScreenActivity home;
	/**
	 * Kept by openSettings so choose can answer the exact request that home made.
	 */
	private ShadowActivity.IntentForResult request;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = Host.returningUser("Q2");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Host.bindRealService();
	}

	private SettingsActivity openSettings() {
		home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		home.optionsSettingsClicked(null);
		request = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(SettingsActivity.class.getName(), request.intent.getComponent().getClassName());
		return Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
	}

	/** Taps the preference's row, as the user does. */
	private static void tap(SettingsActivity settings, String key) {
		ListView list = settings.getListView();
		Preference preference = settings.findPreference(key);
		// Finds the row by identity among the adapter's items, since a list position is not a key;
		// if the key is absent nothing is clicked and the assertions that follow fail.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == preference) {
				list.performItemClick(null, i, i);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** Chooses the device entry in Settings and hands its result back to the home screen. */
	private void choose(String key) {
		SettingsActivity settings = openSettings();
		tap(settings, key);
		assertTrue(settings.isFinishing());
		shadowOf(home).receiveResult(request.intent, shadowOf(settings).getResultCode(), null);
		ShadowLooper.idleMainLooper();
	}

	private boolean shows(int id) {
		View v = home.findViewById(id);
		// A view absent from the current layout counts as not shown instead of throwing.
		return v != null && v.isShown();
	}

	@Test
	public void settingsChangeWhatPrefsRead() throws Exception {
		SettingsActivity settings = openSettings();
		// One tap switches each of these preferences off.
		tap(settings, "readback.sms.enabled");
		assertFalse(prefs.isReadbackSMSEnabled());
		tap(settings, "popup.statusbar.enabled");
		assertFalse(prefs.isPopupStatusbarEnabled());
		tap(settings, "readback.speed");
		AlertDialog speeds = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 3 of the speed list stores a rate of 200.
		speeds.getListView().performItemClick(null, 3, 3);
		ShadowLooper.idleMainLooper();
		assertEquals(200f, prefs.getReadbackSpeechRate(), 0f);

		// Clears earlier starts so the null check sees only what the SMS broadcast starts; with
		// read-back off, that is nothing.
		shadowOf(app).clearNextStartedActivities();
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { MessagingTest.pdu("+15551230001", "Hi") }));
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void changeDeviceTypeShowsTheTypeChooser() {
		choose("devices.type");
		assertTrue(shows(R.id.vJalraBexDeviceTypeList));
	}

	@Test
	public void scanForDevicesStartsADiscovery() {
		choose("devices.scan");
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
	}

	@Test
	public void manageDevicesShowsTheNoDeviceScreenWithoutDevices() {
		choose("devices.manage");
		assertTrue(shows(R.id.vNoDeviceFoundText));
	}

	@Test
	public void manageDevicesShowsTheKnownDevices() {
		BluetoothDevice paired = Host.device("00:11:22:33:44:01", "JalraBex Q2");
		// One bonded device is enough for the gallery of known devices to replace the no-device
		// screen.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(paired));
		choose("devices.manage");
		assertTrue(shows(R.id.vgDiscoveredDevicesGallery));
	}

	@Test
	public void phoneWithoutBluetoothShowsOnlyItsMessage() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		// Android destroys an activity that finishes in onCreate without starting it
		HomeScreenActivity start = Robolectric.buildActivity(HomeScreenActivity.class).create().destroy().get();
		assertTrue(start.isFinishing());
		Intent started = shadowOf(start).getNextStartedActivity();
		assertEquals(NoBluetoothActivity.class.getName(), started.getComponent().getClassName());
		NoBluetoothActivity noBluetooth = Robolectric.buildActivity(NoBluetoothActivity.class, started).setup().get();
		assertTrue(noBluetooth.findViewById(R.id.vBluetoothNotPresent).isShown());
	}
}
