package com.jalrabex.android.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Reaches BluetoothHeadset by reflection. Method names change from SDK 11, and failures are logged
 * and become false or null.
 */
@SuppressWarnings("unused")
public class BluetoothHeadsetProxy {
	private static String LOG_TAG = BluetoothHeadsetProxy.class.getSimpleName();
	private Object instance;
	private Method mtdGetCurrentHeadset;
	private Method mtdConnectHeadset;
	private Method mtdDisconnectHeadset;
	private Method mtdStartVoiceRecognition;
	private Method mtdStopVoiceRecognition;
	private Method mtdIsConnected;
	private Method mtdClose;
	private Class<? extends Object> cls;
	
    public static final int STATE_ERROR         = -1;
    public static final int STATE_DISCONNECTED  = 0;
    public static final int STATE_CONNECTING    = 1;
    public static final int STATE_CONNECTED     = 2;
	
    public static final int AUDIO_STATE_DISCONNECTED = 0;
    public static final int AUDIO_STATE_CONNECTED    = 1;

    /* BluetoothHeadset intents */
    /**
     * Broadcast Action: Indicates the state of Service Level
     * Connection has changed.
     * <p>It can be one of {@link #STATE_DISCONNECTED}, {@link #STATE_CONNECTING},
     * {@link #STATE_CONNECTED} or {@link #STATE_ERROR}.
     * <p>Always contains the extra field {@link #EXTRA_PREVIOUS_STATE}
     * <p>Always contains the extra field {@link #EXTRA_STATE}
     */
    public static final String ACTION_STATE_CHANGED = "android.bluetooth.headset.action.STATE_CHANGED";

    /**
     * Used as an int extra field in {@link #ACTION_STATE_CHANGED}
     * intents to request the previous state of the Service Level Connection.
     */
    public static final String EXTRA_PREVIOUS_STATE = "android.bluetooth.headset.extra.PREVIOUS_STATE";

    /**
     * Used as an int extra field in {@link #ACTION_STATE_CHANGED}
     * intents to request the current state of the Service Level Connection.
     */
    public static final String EXTRA_STATE = "android.bluetooth.headset.extra.STATE";

    /**
     * Both branches pass a null listener. If anything throws, cls and instance stay null and every
     * later call fails into its catch.
     */
    BluetoothHeadsetProxy(Context context) {
		try {
			Class<?> svcCls;
			Constructor<?> mtdConstructor;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				svcCls = Class.forName("android.bluetooth.BluetoothProfile$ServiceListener");
				cls = Class.forName("android.bluetooth.BluetoothHeadset");
				mtdConstructor = cls.getDeclaredConstructor(Context.class, svcCls);
				mtdConstructor.setAccessible(true);
			} else {
				svcCls = Class.forName("android.bluetooth.BluetoothHeadset$ServiceListener");
				cls = Class.forName("android.bluetooth.BluetoothHeadset");
				mtdConstructor = cls.getDeclaredConstructor(Context.class, svcCls);
			}
			instance = mtdConstructor.newInstance(context, null);
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
	}
	
    public void close() {
    	try {
    		if (mtdClose == null) {
    			mtdClose = cls.getMethod("close");
    		}
    		mtdClose.invoke(instance);
    	}
		catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
    }

	public boolean startVoiceRecognition() {
		try {
			if (mtdStartVoiceRecognition == null) {
				mtdStartVoiceRecognition = cls.getMethod("startVoiceRecognition");
			}
			return (Boolean) mtdStartVoiceRecognition.invoke(instance);
		}
		catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
		return false;
	}
	
	public boolean stopVoiceRecognition() {
		try {
			if (mtdStopVoiceRecognition == null) {
				mtdStopVoiceRecognition = cls.getMethod("stopVoiceRecognition");
			}
			return (Boolean) mtdStopVoiceRecognition.invoke(instance);
		}
		catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
		return false;
	}
	
	private BluetoothDevice getCurrentHeadset() {
		Object result = null;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				if (mtdGetCurrentHeadset == null) {
					mtdGetCurrentHeadset = cls.getMethod("getConnectedDevices");
				}
				List<?> results = (List<?>)mtdGetCurrentHeadset.invoke(instance);
				// Only the first device is used. An empty list throws inside the try, and null is
				// returned.
				result =  results != null ? results.get(0) : null;
			} else {
				if (mtdGetCurrentHeadset == null) {
					mtdGetCurrentHeadset = cls.getMethod("getCurrentHeadset");
				}
				result = mtdGetCurrentHeadset.invoke(instance);
			}
		}
		catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
		return (BluetoothDevice)result;
	}
	
	private boolean connectHeadset(BluetoothDevice device) {
		try {
			if (mtdConnectHeadset == null) {
				mtdConnectHeadset = cls.getMethod(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? "connect" : "connectHeadset", BluetoothDevice.class);
			}
			return (Boolean) mtdConnectHeadset.invoke(instance, device);
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
		return false;
	}
	
	/**
	 * Disconnects whichever headset is current, not a chosen device.
	 */
	private boolean disconnectHeadset() {
		// nothing to disconnect counts as success
		boolean disconnected = true;
		
		try {
			// From SDK 9 the disconnect method takes the device, found through getCurrentHeadset.
			// Older levels use the no-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				if (mtdDisconnectHeadset == null) {
					mtdDisconnectHeadset = cls.getMethod(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? "disconnect" : "disconnectHeadset", BluetoothDevice.class);
				}
				BluetoothDevice connectedHeadset = getCurrentHeadset();
				if (connectedHeadset != null) {
					disconnected = (Boolean) mtdDisconnectHeadset.invoke(instance, connectedHeadset);
				}
			} else {
				if (mtdDisconnectHeadset == null) {
					mtdDisconnectHeadset = cls.getMethod("disconnectHeadset");
				}
				disconnected = (Boolean) mtdDisconnectHeadset.invoke(instance);
			}
		}
		catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			// Any lookup or invocation failure reports false.
			disconnected = false;
		}
		return disconnected;
	}
	
	public boolean isConnected(BluetoothDevice device) {
		try {
			if (mtdIsConnected == null) {
				// The method depends on SDK level: getConnectionState from 11, isConnected before. It
				// is looked up once and then cached.
				mtdIsConnected = cls.getMethod(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? "getConnectionState" : "isConnected", BluetoothDevice.class);
			}
			Object state = mtdIsConnected.invoke(instance, device);
			// From SDK 11 the int state is compared with STATE_CONNECTED (2)
			boolean ret = (state instanceof Integer) ? (Integer) state == STATE_CONNECTED : (Boolean) state;
			Log.d(LOG_TAG, "BHS.isConnected = " + ret);
			return ret;
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
		
		return false;
	}
	
	/**
	 * Drops the current headset first, ignoring that result; only the connect result is returned.
	 */
	public boolean connect(BluetoothDevice device) {
		disconnectHeadset();
		return connectHeadset(device);
	}
	 
	/**
	 * Acts only when the current headset equals the given device. Otherwise, or with no current
	 * headset, it returns false.
	 */
	public boolean disconnect(BluetoothDevice device) {
		BluetoothDevice headset = getCurrentHeadset();
		if (headset != null) {
			if (headset.equals(device)) {
				return disconnectHeadset();
			}
		}
		return false;
	}
}
