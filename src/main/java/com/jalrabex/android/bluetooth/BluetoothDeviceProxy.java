/*
 * Calls createBond on a Bluetooth device through reflection, looks up the Method on the first call
 * and caches it, and logs any failure and reports it as false.
 */
package com.jalrabex.android.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.lang.reflect.Method;

@SuppressWarnings("unused")
public class BluetoothDeviceProxy {
	private static String LOG_TAG = BluetoothDeviceProxy.class.getSimpleName();
	private BluetoothDevice instance;
	private Method mtdCreateBond;
	private Class<? extends Object> cls;
	
	public BluetoothDeviceProxy(BluetoothDevice p_instance) {
		instance = p_instance;
		// The device must be non-null, because its runtime class is read here for the lookup.
		cls = instance.getClass();
 	}
	
	public boolean createBond() {
		boolean isPaired = false;
		try {
			if (mtdCreateBond == null) {
				mtdCreateBond = cls.getMethod("createBond");
			}
			isPaired = (Boolean) mtdCreateBond.invoke(instance);
		}
		catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			isPaired = false;
		}
		return isPaired;		
	}
}
