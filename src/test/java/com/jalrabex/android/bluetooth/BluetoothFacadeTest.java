package com.jalrabex.android.bluetooth;

import static com.jalrabex.android.bluetooth.BluetoothFacade.PROFILE_A2DP;
import static com.jalrabex.android.bluetooth.BluetoothFacade.PROFILE_HEADSET;
import static com.jalrabex.android.bluetooth.BluetoothFacade.PROFILE_OPP;
import static com.jalrabex.android.bluetooth.BluetoothFacade.doesClassMatch;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class BluetoothFacadeTest {
	private static BluetoothClass of(int bits) {
		return ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, bits));
	}

	@Test
	public void classMatchesByProfile() {
		BluetoothClass headphones = of(BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES);
		BluetoothClass headset = of(BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET);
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
		assertFalse(doesClassMatch(99, renderer));
	}
}
