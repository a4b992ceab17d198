/*
 * Tests HomeScreenActivity for a returning Q2 user with Bluetooth on. It covers scanning and the
 * results gallery, the turn-Bluetooth-on dialog and toggle, showing the connected headset, the
 * firmware check against updater XML from a local HTTP server, and exit. Broadcasts go through
 * Host.broadcast together with the bound real BABTService, so scan and connection events reach the
 * screen through the service. start() builds the activity, then idles the main looper and runs the
 * services it started, so queued work has run before a test acts. awaitFirmwareCheck uses the More
 * button's enabled state as the only sign that a check began and finished.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import com.jalrabex.android.Host;
import com.jalrabex.android.R;
import com.jalrabex.android.core.BABTService;
import com.jalrabex.android.core.Prefs;
import com.jalrabex.android.device.DeviceFactory;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
	/**
	 * The general updater file lists firmware per device type. Q1 firmware is read from its own
	 * file at Q1_UPDATER.
	 */
	static final String UPDATER = "http://firmware.example/firmware/updater.xml";
	static final String Q1_UPDATER = "http://firmware-host.example/firmware/q1/q1_updater_1_12.xml";
	private Application app;
	private BluetoothAdapter adapter;
	private ServiceController<BABTService> service;
	private HomeScreenActivity home;
	private final Map<String, String> served = new HashMap<String, String>();
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.returningUser("Q2");
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		server = Host.serve(served);
		service = Host.bindRealService();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void start() {
		home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		Host.runStartedServices(service);
		ShadowLooper.idleMainLooper();
	}

	private void broadcast(Intent intent) {
		Host.broadcast(intent, service);
	}

	private void found(BluetoothDevice device) {
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	private boolean shows(int id) {
		View v = home.findViewById(id);
		return v != null && v.isShown();
	}

	private String text(int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	private void scanFindingTwoHeadsetsAndAPhone() {
		home.onScanButtonClick(null);
		assertTrue(adapter.isDiscovering());
		assertTrue(shows(R.id.vScanningText));
		found(Host.device("00:11:22:33:44:01", "JalraBex Q2 V1.0"));
		found(Host.device("00:11:22:33:44:02", "JalraBex Q2 V2.0"));
		found(Host.device("00:11:22:33:44:03", "Phone"));
		// Three devices are found, but the count is 2 because the one named "Phone" is not counted
		// as a headset.
		assertEquals("Devices found: 2", text(R.id.vDevicesFoundText));
	}

	private void assertGalleryShowsBothHeadsets() {
		Gallery gallery = (Gallery) home.findViewById(R.id.vgDiscoveredDevicesGallery);
		assertTrue(gallery.isShown());
		assertEquals(2, gallery.getCount());
		// The second gallery entry is the V2.0 headset, in the order the devices were found.
		View second = gallery.getAdapter().getView(1, null, gallery);
		assertEquals("JalraBex Q2 V2.0", ((TextView) second.findViewById(R.id.vJalraBexDeviceViewNameText)).getText().toString());
	}

	@Test
	public void scanListsTheHeadsetsFoundWhenDiscoveryEnds() {
		start();
		scanFindingTwoHeadsetsAndAPhone();
		adapter.cancelDiscovery();
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		assertGalleryShowsBothHeadsets();

		// Connect opens the system's Bluetooth settings
		home.onConnectButtonClick(home.findViewById(R.id.vJalraBexDeviceViewConnectButton));
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());

		// Back from the results goes to the no-device screen, and Back there leaves the app
		home.onBackPressed();
		// Back from the results shows the no-device screen rather than leaving. Only the second
		// Back finishes the activity.
		assertTrue(shows(R.id.vNoDeviceFoundText));
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	@Test
	public void stopWhileScanningShowsTheSameResults() {
		start();
		scanFindingTwoHeadsetsAndAPhone();
		// Stopping while scanning shows the same gallery without any DISCOVERY_FINISHED broadcast.
		home.onStopScanButtonClick(null);
		assertFalse(adapter.isDiscovering());
		assertGalleryShowsBothHeadsets();
	}

	@Test
	public void discoveryFindingNoneShowsTheNoDeviceScreen() {
		start();
		home.onScanButtonClick(null);
		adapter.cancelDiscovery();
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		assertTrue(shows(R.id.vNoDeviceFoundText));
		// Discovery that ends having found nothing shows the no-device text "No headset found".
		assertEquals("No headset found", text(R.id.vNoDeviceFoundText));
	}

	/**
	 * Turns Bluetooth off before start, so the scan click shows the dialog asking to turn it on
	 * instead of scanning.
	 */
	private AlertDialog scanWithBluetoothOff() {
		shadowOf(adapter).setEnabled(false);
		start();
		home.onScanButtonClick(null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void scanWithBluetoothOffAsksToTurnItOnAndScansOnceOn() {
		AlertDialog dialog = scanWithBluetoothOff();
		// Accepting turns the adapter on, but discovery starts only when the STATE_ON broadcast
		// arrives.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(adapter.isEnabled());
		assertFalse(adapter.isDiscovering());
		broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		assertTrue(adapter.isDiscovering());
		assertTrue(shows(R.id.vScanningText));
	}

	@Test
	public void declinedBluetoothStaysOffAndToggleSwitchesIt() {
		AlertDialog dialog = scanWithBluetoothOff();
		// Declining leaves the adapter off. The toggle button then flips it on each call.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(adapter.isEnabled());

		home.onEnableBluetoothToggleButtonClick(null);
		assertTrue(adapter.isEnabled());
		home.onEnableBluetoothToggleButtonClick(null);
		assertFalse(adapter.isEnabled());
	}

	private void connect(String name) {
		broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, Host.device("00:11:22:33:44:05", name)));
	}

	/** Lets the firmware check's background task finish and its result reach the screen. */
	private void awaitFirmwareCheck() throws InterruptedException {
		// The first loop waits up to 100 × 20 ms (2 s) for the More button to become disabled,
		// which marks the check starting. The second waits up to 200 × 20 ms (4 s) for it to be
		// enabled again, which marks the result shown. Both idle the looper so posted results
		// arrive.
		for (int i = 0; i < 100 && home.findViewById(R.id.vMoreButton).isEnabled(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		for (int i = 0; i < 200 && !home.findViewById(R.id.vMoreButton).isEnabled(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	/**
	 * The Q2 entry is 9.9 and the S4 entry takes the given version. The tests expect the S4 value,
	 * not 9.9, to be the Q2 headset's firmware.
	 */
	static String updater(String s4Version) {
		return "<Updater><Firmware><DeviceType>Q2</DeviceType><FirmwareVersion>9.9</FirmwareVersion></Firmware>"
				+ "<Firmware><DeviceType>S4</DeviceType><FirmwareVersion>" + s4Version + "</FirmwareVersion></Firmware></Updater>";
	}

	@Test
	public void connectedHeadsetShowsAndItsFirmwareIsChecked() throws Exception {
		served.put(UPDATER, updater("2.0"));
		start();
		// The name gives version 1.5 and the served S4 version is 2.0. The newer firmware raises
		// the notice toast, and 2.0 is stored for the headset's address.
		connect("JalraBex Q2 V1.5");
		assertTrue(shows(R.id.vJalraBexConnectedDeviceNameText));
		assertEquals("JalraBex Q2 V1.5", text(R.id.vJalraBexConnectedDeviceNameText));
		awaitFirmwareCheck();
		assertEquals(app.getString(R.string.notif_firmware_title), ShadowToast.getTextOfLatestToast());
		assertEquals(2.0f, new Prefs(app).getFirmwareVersion("00:11:22:33:44:05"), 0f);

		broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, Host.device("00:11:22:33:44:05", "JalraBex Q2 V1.5")));
		// The disconnect of the same address returns the screen to no-device.
		assertTrue(shows(R.id.vNoDeviceFoundText));
	}

	@Test
	public void firmwareNoNewerThanTheNameGivesNoNotice() throws Exception {
		served.put(UPDATER, updater("2.0"));
		start();
		// Name version 2.0 equals the served 2.0, so there is no toast, but the version is still
		// stored.
		connect("JalraBex Q2 V2.0");
		awaitFirmwareCheck();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(2.0f, new Prefs(app).getFirmwareVersion("00:11:22:33:44:05"), 0f);
	}

	@Test
	public void firmwareVersionIsTheS4EntryOrTheQ1sOwnFile() throws Exception {
		served.put(UPDATER, updater("3.1"));
		served.put(Q1_UPDATER, "<Updater><FirmwareVersion>1.12</FirmwareVersion></Updater>");
		assertEquals("3.1", DeviceFactory.createDevice(app, "Q2").getFirmwareVersion());
		assertEquals("1.12", DeviceFactory.createDevice(app, "Q1").getFirmwareVersion());
		// With nothing served, the T1 lookup gets no file and returns null.
		served.clear();
		assertNull(DeviceFactory.createDevice(app, "T1").getFirmwareVersion());
	}

	@Test
	public void exitStopsTheServiceAndClosesTheApp() {
		start();
		// A bare RoboMenuItem is handled as exit: the service is stopped and the activity
		// finishes.
		home.onOptionsItemSelected(new RoboMenuItem());
		assertEquals(BABTService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(home.isFinishing());
	}
}
