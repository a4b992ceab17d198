/*
 * Tests BABTService together with a bound BABTServiceConnection: ACL broadcasts that track the
 * connected headset, the EULA gate on the system receiver, and the UAP link over a Robolectric
 * BluetoothSocket. setUp binds the real service and binds a connection whose callback records
 * every completed action and the thread it came on. It then runs the started services. Tests
 * assert on the presence and order of actions in that list. The wait loops sleep and idle the main
 * looper together, because callbacks are delivered on the main looper thread while the service's
 * link work runs elsewhere.
 */
package com.jalrabex.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.jalrabex.android.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BABTServiceTest {
	private Application app;
	private ServiceController<BABTService> service;
	/**
	 * actions and callbackThreads are parallel lists. The thread at an index is the one that
	 * delivered the action at the same index.
	 */
	private final List<String> actions = new ArrayList<String>();
	private final List<Thread> callbackThreads = new ArrayList<Thread>();
	private BABTServiceConnection connection;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		new Prefs(app).setEulaAccepted(true);
		// Bluetooth is enabled before the service is bound, so the service starts with an enabled
		// adapter.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		service = Host.bindRealService();
		connection = new BABTServiceConnection(app, new BABTServiceConnection.ServiceCallback() {
			public void onServiceConnected() {
			}

			public void onServiceDisonnected() {
			}

			public void onServiceActionCompleted(String action, int id) {
				actions.add(action);
				callbackThreads.add(Thread.currentThread());
			}
		});
		connection.bind(true);
		// Idling the looper delivers the bind before runStartedServices runs the service.
		ShadowLooper.idleMainLooper();
		Host.runStartedServices(service);
	}

	private void broadcast(String action, BluetoothDevice device) {
		Host.broadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device), service);
	}

	@Test
	public void aclBroadcastsThroughSystemReceiverTrackTheHeadset() {
		BluetoothDevice t1 = Host.device("00:11:22:33:44:01", "JalraBex T1");
		broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, t1);
		assertTrue(actions.contains("com.jalrabex.android.ACTION_SVC_DEVICE_CONNECTED"));
		// The connected callback must arrive on the main looper thread, found by the index of its
		// action.
		assertEquals(Looper.getMainLooper().getThread(), callbackThreads.get(actions.indexOf("com.jalrabex.android.ACTION_SVC_DEVICE_CONNECTED")));
		assertTrue(connection.isJalraBexConnected());
		assertEquals(t1, connection.getConnectedJalraBexDevice());

		broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, t1);
		assertTrue(actions.contains("com.jalrabex.android.ACTION_SVC_DEVICE_DISCONNECTED"));
		assertFalse(connection.isJalraBexConnected());

		broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, Host.device("00:11:22:33:44:02", "Phone"));
		// A device named "Phone" does not count as a JalraBex headset, so its link leaves the
		// connection reporting none.
		assertFalse(connection.isJalraBexConnected());

		// another device's link neither replaces nor resets the headset
		broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, t1);
		broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, Host.device("00:11:22:33:44:02", "Phone"));
		broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, Host.device("00:11:22:33:44:02", "Phone"));
		assertEquals(t1, connection.getConnectedJalraBexDevice());
	}

	@Test
	public void systemReceiverStartsNothingBeforeEulaIsAccepted() {
		// With the EULA flag cleared, an ACL broadcast through the real receivers leads to no
		// started service.
		new Prefs(app).setEulaAccepted(false);
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, Host.device("00:11:22:33:44:01", "JalraBex T1")));
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedService());
	}

	/** Waits for the UAP listener and connects a headset to it. */
	private BluetoothSocket connectHeadset() throws Exception {
		BluetoothSocket socket = Host.uapLink(service);
		// Polls up to 200 × 10 ms for COMMS_OPEN. The socket is returned even if the action never
		// came, so later assertions fail rather than this helper.
		for (int i = 0; i < 200 && !actions.contains("com.jalrabex.android.ACTION_SVC_COMMS_OPEN"); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		return socket;
	}

	@Test
	public void voiceConfirmationOverTheUapLink() throws Exception {
		BluetoothSocket socket = connectHeadset();

		// A reply of 1 to AT+VC makes performVoiceConfirmation return true, with GRANTED recorded
		// after the last REQUEST. The reply of 0 below gives false and DENIED.
		Host.answer(socket, "AT+VC", "AT+VC=1\r");
		assertTrue(connection.performVoiceConfirmation());
		ShadowLooper.idleMainLooper();
		int request = actions.lastIndexOf("com.jalrabex.android.ACTION_SVC_VOICECONF_REQUEST");
		assertTrue(request >= 0);
		assertTrue(actions.indexOf("com.jalrabex.android.ACTION_SVC_VOICECONF_GRANTED") > request);

		// The answering thread is kept so it can be interrupted later to end the headset's side of
		// the link.
		Thread headset = Host.answer(socket, "AT+VC", "AT+VC=0\r");
		assertFalse(connection.performVoiceConfirmation());
		ShadowLooper.idleMainLooper();
		assertTrue(actions.contains("com.jalrabex.android.ACTION_SVC_VOICECONF_DENIED"));

		// the headset goes away: the service's read on the link fails
		actions.clear();
		headset.interrupt();
		// Waits up to 500 × 10 ms (5 s) for the service to close the link and start listening
		// again.
		for (int i = 0; i < 500 && !actions.contains("com.jalrabex.android.ACTION_SVC_START_LISTENING"); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(actions.contains("com.jalrabex.android.ACTION_SVC_CLOSED_CONNECTION"));
		assertTrue(actions.contains("com.jalrabex.android.ACTION_SVC_START_LISTENING"));
	}

	/**
	 * Polls up to 500 × 10 ms (5 s) while idling the main looper, then asserts that the action
	 * arrived.
	 */
	private void waitFor(String action) throws InterruptedException {
		for (int i = 0; i < 500 && !actions.contains(action); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(actions.contains(action));
	}

	@Test
	public void linkClosedByTheHeadsetIsListenedForAgain() throws Exception {
		BluetoothSocket socket = connectHeadset();
		actions.clear();
		// Closing the socket's input feeder ends the service's reads the same way a headset
		// closing the link would.
		shadowOf(socket).getInputStreamFeeder().close();
		waitFor("com.jalrabex.android.ACTION_SVC_CLOSED_CONNECTION");
		waitFor("com.jalrabex.android.ACTION_SVC_START_LISTENING");
	}

	@Test
	public void destroyClosesTheLinkAndStopsListening() throws Exception {
		BluetoothSocket socket = connectHeadset();
		assertTrue(socket.isConnected());
		service.destroy();
		assertFalse(socket.isConnected());
		// 200 ms gives listenThread time to end after destroy before its liveness is checked.
		Thread.sleep(200);
		assertFalse(ReflectionHelpers.<Thread>getField(service.get(), "listenThread").isAlive());
	}

	@Test
	public void capabilitiesHandlerWaitsForItsReply() throws Exception {
		BluetoothSocket socket = connectHeadset();
		com.jalrabex.at.UAPCapabilitiesHandler capabilities = ReflectionHelpers.getField(service.get(), "cmdCapabilities");
		Host.answer(socket, "AT+UAPCAP", "AT+UAPCAP=1,2\r");
		assertTrue(capabilities.execute());
		// Only one reply was arranged, so the second execute gets none and returns false.
		assertFalse(capabilities.execute());
	}
}
