/*
 * Robolectric tests of BluetoothFacade covering three things: class-of-device matching per
 * profile, connection state as read through the headset and A2DP profile proxies, and cancel or
 * close ending a connect that runs on another thread. facade() uses reflection to put
 * Robolectric's shadowed BluetoothHeadset and BluetoothA2dp objects into the "instance" field of
 * the facade's "headset" and "a2dp" proxies. Shadow state that a test adds is therefore what the
 * facade reads. The connect test uses a plain facade and a device marked bonded instead. It relies
 * on connectInBackground to wait until the facade reports it is connecting, then cancels or
 * closes.
 */
package com.jalrabex.android.bluetooth;

import static com.jalrabex.android.bluetooth.BluetoothFacade.PROFILE_A2DP;
import static com.jalrabex.android.bluetooth.BluetoothFacade.PROFILE_HEADSET;
import static com.jalrabex.android.bluetooth.BluetoothFacade.PROFILE_OPP;
import static com.jalrabex.android.bluetooth.BluetoothFacade.doesClassMatch;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.jalrabex.android.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class BluetoothFacadeTest {
	/**
	 * BluetoothClass has no public constructor taking raw bits, so reflection calls the int
	 * constructor to build classes with exact device and service bits.
	 */
	private static BluetoothClass of(int bits) {
		return ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, bits));
	}

	@Test
	public void classMatchesByProfile() {
		BluetoothClass headphones = of(BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES);
		BluetoothClass headset = of(BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET);
		// The renderer value combines the RENDER service bit with the audio/video major class. It
		// is expected to match both A2DP and headset, unlike headphones or a wearable headset,
		// which match only one.
		BluetoothClass renderer = of(BluetoothClass.Service.RENDER | BluetoothClass.Device.Major.AUDIO_VIDEO);
		BluetoothClass phone = of(BluetoothClass.Device.PHONE_SMART);

		assertTrue(doesClassMatch(PROFILE_A2DP, headphones));
		assertFalse(doesClassMatch(PROFILE_HEADSET, headphones));
		assertTrue(doesClassMatch(PROFILE_HEADSET, headset));
		assertFalse(doesClassMatch(PROFILE_A2DP, headset));
		assertTrue(doesClassMatch(PROFILE_A2DP, renderer));
		assertTrue(doesClassMatch(PROFILE_HEADSET, renderer));
		assertTrue(doesClassMatch(PROFILE_OPP, phone));
		assertFalse(doesClassMatch(PROFILE_HEADSET, phone));
		// Profile number 99 is none of the known profiles, so it matches nothing, even for a class
		// that matches two known profiles.
		assertFalse(doesClassMatch(99, renderer));
	}

	/**
	 * JUnit makes a new instance for each test, so these fields, and the shadow state added to
	 * them, start fresh in every test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final BluetoothDevice q1 = Host.device("00:11:22:33:44:10", "JalraBex Q1");
	private final BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
	private final BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);

	/** A facade whose proxies reach Robolectric's headset and A2DP profiles. */
	private BluetoothFacade facade() {
		BluetoothFacade facade = new BluetoothFacade(app);
		// The names "headset", "a2dp" and "instance" must match the real field names. A rename
		// fails these tests at run time inside ReflectionHelpers, not at compile time.
		ReflectionHelpers.setField(ReflectionHelpers.getField(facade, "headset"), "instance", headset);
		ReflectionHelpers.setField(ReflectionHelpers.getField(facade, "a2dp"), "instance", a2dp);
		return facade;
	}

	@Test
	public void connectedMeansBothProfiles() {
		BluetoothFacade facade = facade();
		shadowOf(headset).addConnectedDevice(q1);
		// With only the headset profile reporting q1, the device counts as connected to some
		// profile but not to all of them. Adding A2DP below makes it all.
		assertFalse(facade.isConnectedToAllProfiles(q1));
		assertTrue(facade.isConnectedToAnyProfile(q1));
		shadowOf(a2dp).addDevice(q1, BluetoothProfile.STATE_CONNECTED);
		assertTrue(facade.isConnectedToAllProfiles(q1));
	}

	@Test
	public void headsetDisconnectsOnlyTheConnectedHeadset() {
		BluetoothFacade facade = facade();
		shadowOf(headset).addConnectedDevice(q1);
		BluetoothHeadsetProxy proxy = ReflectionHelpers.getField(facade, "headset");
		// Q2 has a different address and was never connected, so disconnecting it returns false
		// and leaves q1's headset link in place.
		assertFalse(proxy.disconnect(Host.device("00:11:22:33:44:11", "JalraBex Q2")));
		assertTrue(facade.isConnectedToHeadset(q1));
		assertTrue(proxy.disconnect(q1));
		assertFalse(facade.isConnectedToHeadset(q1));
	}

	/**
	 * Runs facade.connect on a new thread and polls isConnecting every 10 ms, up to 200 times
	 * (about 2 s). This lets the caller's cancel or close land while the connect is under way. If
	 * connecting never starts, the thread is still returned after the limit.
	 */
	private static Thread connectInBackground(final BluetoothFacade facade, final BluetoothDevice device) throws InterruptedException {
		Thread connect = new Thread() {
			public void run() {
				facade.connect(device);
			}
		};
		connect.start();
		for (int i = 0; i < 200 && !facade.isConnecting(); i++) {
			Thread.sleep(10);
		}
		return connect;
	}

	@Test
	public void cancelOrCloseEndARunningConnect() throws Exception {
		BluetoothFacade facade = new BluetoothFacade(app);
		shadowOf(q1).setBondState(BluetoothDevice.BOND_BONDED);
		Thread connect = connectInBackground(facade, q1);
		long start = System.nanoTime();
		// cancelConnection is called on the test thread while connect blocks on the other thread.
		facade.cancelConnection();
		// the connect waits up to 30 s; cancel does not wait for it
		assertTrue(System.nanoTime() - start < 5000000000L);
		// join waits at most 2 s, so a connect that was not ended fails the isAlive assertion
		// instead of hanging the test.
		connect.join(2000);
		assertFalse(connect.isAlive());
		// After the cancel, the facade reports that the connect was cancelled rather than failing
		// silently.
		assertTrue(facade.wasConnectCancelled());

		connect = connectInBackground(facade, q1);
		facade.close();
		// a bond broadcast after close reaches no receiver that would use the closed proxies
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, q1)
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
		// Idling the main looper delivers the bond broadcast sent above before the join checks
		// that close also ended the second connect.
		ShadowLooper.idleMainLooper();
		connect.join(2000);
		assertFalse(connect.isAlive());
	}
}
