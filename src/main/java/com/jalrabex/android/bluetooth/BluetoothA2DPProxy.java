/*
 * Drives the platform BluetoothA2dp class through reflection and picks method names by SDK level:
 * from Honeycomb the profile names (connect, disconnect, getConnectedDevices, getConnectionState),
 * before it the sink names. The constructor creates the wrapped instance once. Each operation
 * looks up its Method on first use and caches it in a field. Failures are logged and become false
 * or null instead of propagating. connect disconnects the currently connected sinks before
 * connecting the requested device.
 */
package com.jalrabex.android.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collection;

@SuppressWarnings("unused")
public class BluetoothA2DPProxy {
	private static String LOG_TAG = BluetoothA2DPProxy.class.getSimpleName();
	
	public static final String ACTION_SINK_STATE_CHANGED = "android.bluetooth.a2dp.action.SINK_STATE_CHANGED";
	public static final String EXTRA_SINK_STATE = "android.bluetooth.a2dp.extra.SINK_STATE";
    /**
     * Only STATE_CONNECTED (2) is read here, compared with the int that getConnectionState returns
     * from Honeycomb on.
     */
    public static final int STATE_DISCONNECTED  = 0;
    public static final int STATE_CONNECTING    = 1;
    public static final int STATE_CONNECTED     = 2;
    public static final int STATE_DISCONNECTING = 3;
    
	/**
	 * Stays null if construction failed; each later invoke then throws inside its try and the
	 * caller gets false or null.
	 */
	private Object instance;
	private Method mtdConnectSink;
	private Method mtdDisconnectSink;
	private Method mtdIsSinkConnected;
	private Method mtdGetConnectedSinks;
	private Class<? extends Object> cls;
	
	BluetoothA2DPProxy(Context context) {
		try {
			Constructor<?> mtdConstructor;
			// From Honeycomb the constructor also takes a profile listener, which is passed as
			// null; the constructor is made accessible before use.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				Class<?> svcCls = Class.forName("android.bluetooth.BluetoothProfile$ServiceListener");
				cls = Class.forName("android.bluetooth.BluetoothA2dp");
				mtdConstructor = cls.getDeclaredConstructor(Context.class, svcCls);
				mtdConstructor.setAccessible(true);
				instance = mtdConstructor.newInstance(context, null);
			} else {
				
				cls = Class.forName("android.bluetooth.BluetoothA2dp");
				mtdConstructor = cls.getDeclaredConstructor(Context.class);
				instance = mtdConstructor.newInstance(context);		
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
	}
	
	private boolean connectSink(BluetoothDevice device) {
		try {
			if (mtdConnectSink == null) {
				// The name is chosen by SDK level and resolved once; a null result from invoke
				// fails the Boolean unboxing, which the catch turns into false.
				mtdConnectSink = cls.getMethod(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? "connect" : "connectSink", BluetoothDevice.class);
			}
			return (Boolean) mtdConnectSink.invoke(instance, device);
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
		return false;
	}
	
	private boolean disconnectSink(BluetoothDevice device) {
		try {
			if (mtdDisconnectSink == null) {
				mtdDisconnectSink = cls.getMethod(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? "disconnect" : "disconnectSink", BluetoothDevice.class);
			}
			return (Boolean) mtdDisconnectSink.invoke(instance, device);
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private Collection<BluetoothDevice> getConnectedSinks() {
		try {
			if (mtdGetConnectedSinks == null) {
				mtdGetConnectedSinks = cls.getMethod(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? "getConnectedDevices" : "getConnectedSinks");
			}
			Object result = mtdGetConnectedSinks.invoke(instance);
			// The raw result is cast unchecked; the element type is not verified here.
			return result != null ? (Collection<BluetoothDevice>) result : null;
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
		return null;
	}

	private boolean isSinkConnected(BluetoothDevice device) {
		boolean isConnected = false;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				if (mtdIsSinkConnected == null) {
					mtdIsSinkConnected = cls.getMethod("getConnectionState", BluetoothDevice.class);
				}
				// Only STATE_CONNECTED counts as connected, so CONNECTING (1) or DISCONNECTING (3)
				// gives false.
				int ret = (Integer) mtdIsSinkConnected.invoke(instance, device);
				Log.d(LOG_TAG, "BA2DPP.isConnected = " + ret);
				isConnected = (ret == STATE_CONNECTED);
			} else {
				if (mtdIsSinkConnected == null) {
					mtdIsSinkConnected = cls.getMethod("isSinkConnected", BluetoothDevice.class);
				}
				// Before Honeycomb the platform answers with a boolean directly; the same cached
				// field holds whichever method the SDK branch chose.
				isConnected = (Boolean) mtdIsSinkConnected.invoke(instance, device);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			isConnected = false;
		}
		return isConnected;
	}
	
	public boolean isConnected(BluetoothDevice device) {
		return isSinkConnected(device);
	}
	
	public boolean connect(BluetoothDevice device) {
		// Each currently connected sink is disconnected first and its result ignored; a null list
		// from a failed lookup skips straight to connecting.
		Collection<BluetoothDevice> connectedSinks = getConnectedSinks();
		if (connectedSinks != null) {
			for (BluetoothDevice cs : connectedSinks) {
				disconnectSink(cs);
			}
		}
		
		return connectSink(device);
	}
	
	public boolean disconnect(BluetoothDevice device) {
		return disconnectSink(device);
	}
}
