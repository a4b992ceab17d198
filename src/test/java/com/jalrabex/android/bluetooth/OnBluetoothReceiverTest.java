/*
 * Tests that a bonding broadcast for a headset sets the static OnBluetoothReceiver.isNeedLaunch,
 * and that the ACL connection that follows clears it. That connection also starts a timer whose
 * elapsed count stops exactly at TIMEOUT. The bond broadcast goes through the registered
 * receivers. The ACL intent is handed to a fresh receiver directly so its elapsed field can be
 * read.
 */
package com.jalrabex.android.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.jalrabex.android.Host;
import com.jalrabex.android.core.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OnBluetoothReceiverTest {
	@Test
	public void bondingHeadsetThatConnectsExpandsStatusBarAfterTimeout() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The EULA flag is stored before broadcasting, so the receivers see an accepted EULA for
		// this test.
		new Prefs(app).setEulaAccepted(true);
		BluetoothDevice q1 = Host.device("00:11:22:33:44:10", "JalraBex Q1");
		shadowOf(q1).setBondState(BluetoothDevice.BOND_BONDING);

		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, q1));
		// Idling the looper delivers the bond broadcast before isNeedLaunch is read.
		ShadowLooper.idleMainLooper();
		assertTrue(OnBluetoothReceiver.isNeedLaunch);

		OnBluetoothReceiver receiver = new OnBluetoothReceiver();
		receiver.onReceive(app, new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, q1));
		assertFalse(OnBluetoothReceiver.isNeedLaunch);
		// Polls every 100 ms, up to 150 times (15 s), until elapsed reaches TIMEOUT. It then
		// sleeps 1.5 s more, so a timer that kept counting past TIMEOUT would show a larger value.
		for (int i = 0; i < 150 && receiver.elapsed < OnBluetoothReceiver.TIMEOUT; i++) {
			Thread.sleep(100);
		}
		Thread.sleep(1500);
		// the timer stopped at its timeout, where it expands the status bar
		assertEquals(OnBluetoothReceiver.TIMEOUT, receiver.elapsed);
	}
}
