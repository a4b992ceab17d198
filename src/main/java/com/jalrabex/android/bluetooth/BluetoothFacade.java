/*
 * Connects one device to the headset and A2DP profiles in a chain. connect registers a broadcast
 * receiver, then starts bonding or a headset connect, and polls every 250 ms until the state
 * leaves CONNECTING or 30 seconds pass. The receiver moves the chain forward: a finished bond
 * starts the headset connect, and a connected headset starts the A2DP connect. An ACL disconnect,
 * an aborted bond or a failed headset connect marks the attempt FAILED. connectState is shared
 * between the polling thread and the receiver callbacks, and close is meant to be the last call.
 */
package com.jalrabex.android.bluetooth;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.jalrabex.android.data.Constants;

@SuppressWarnings("unused")
public class BluetoothFacade {
	private static final String LOG_TAG = BluetoothFacade.class.getSimpleName();
	
	private BluetoothHeadsetProxy headset;
	private BluetoothA2DPProxy a2dp;
	
	private Context context;
	
	/**
	 * Profile selectors understood by doesClassMatch; any other value matches nothing.
	 */
	public static final int PROFILE_HEADSET  = 0;
	public static final int PROFILE_A2DP     = 1;
	public static final int PROFILE_OPP      = 2;
	
	/**
	 * Lifecycle of one connect attempt: IDLE before the first attempt, CONNECTING while polling,
	 * and then CONNECTED, FAILED or CANCELLED.
	 */
	private static final int CONNECTING = 0;
	private static final int CONNECTED  = 1;
	private static final int FAILED     = -1;
	private static final int CANCELLED  = -2;
	private static final int IDLE       = -3;
	
	/**
	 * Volatile because the receiver callbacks and cancelConnection write it while connect reads it
	 * in its polling loop.
	 */
	private volatile int connectState;
	/**
	 * Non-null only while registered; registerReceiver and unregisterReceiver use it as the
	 * registered flag.
	 */
	private BroadcastReceiver btConnectRxr;
	private final Object receiverLock = new Object();
	
	public BluetoothFacade(Context context) {
		headset = new BluetoothHeadsetProxy(context);
		a2dp = new BluetoothA2DPProxy(context);
		this.context = context;
		connectState = IDLE;
	}
	
	/**
	 * Cancels a running connect, so its receiver no longer reaches the nulled proxies. After this,
	 * most methods throw on the nulled proxies, and isConnectedToAllProfiles returns false.
	 */
	public void close() {
		cancelConnection();
		headset.close();
		headset = null;
		a2dp = null;
	}
	
	/**
	 * These queries report the outcome of the most recent attempt until the next connect
	 * overwrites it.
	 */
	public boolean wasConnectCancelled() {
		return connectState == CANCELLED;
	}
	
	public boolean didConnectFail() {
		return connectState == FAILED;
	}
	
	public void cancelConnection() {
		// Unregistering first keeps a later broadcast from replacing CANCELLED with CONNECTING or
		// FAILED.
		unregisterReceiver();
		connectState = CANCELLED;
	}
	
	public boolean isConnecting() {
		return connectState == CONNECTING;
	}

	/**
	 * Uses its own lock, not connect's, so cancelConnection from another thread does not wait for
	 * a running connect.
	 */
	public void unregisterReceiver() {
		synchronized (receiverLock) {
			if (btConnectRxr != null) {
				context.unregisterReceiver(btConnectRxr);
				btConnectRxr = null;
			}
		}
	}
	
	public void registerReceiver(final BluetoothDevice device) {
		// An existing receiver is kept, so the device captured by the first registration stays the
		// target until unregisterReceiver clears it.
		if (btConnectRxr == null) {
			btConnectRxr = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {
					Bundle extras = intent.getExtras();
					String action = intent.getAction();
					
					Log.d(LOG_TAG, "btrecv: " + action);
					
					// The intent's device is compared with the captured target, so broadcasts
					// about other devices change nothing.
					BluetoothDevice thisDevice = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
					
					if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                    	// losing the link to the target device fails the connect attempt
                    	if (thisDevice.equals(device)) {
                    		connectState = FAILED;
                    	}
					}
					else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
						int prevBondState = extras.getInt(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE);
						int newBondState  = extras.getInt(BluetoothDevice.EXTRA_BOND_STATE);
						
						Log.d(LOG_TAG, "bondState = " + newBondState);
						// bonding with the target device was aborted
						if (prevBondState == BluetoothDevice.BOND_BONDING && newBondState == BluetoothDevice.BOND_NONE && thisDevice.equals(device)) {
							connectState = FAILED;
						}
						
						// once the device is bonded, continue with the headset connection
						if (newBondState == BluetoothDevice.BOND_BONDED && thisDevice.equals(device)) {
				        	Log.d(LOG_TAG, "headset.connect(device)");
				        	headset.connect(device);
						}
					}
					else if (action.equals(BluetoothHeadsetProxy.ACTION_STATE_CHANGED)) {
						int prevState = extras.getInt(BluetoothHeadsetProxy.EXTRA_PREVIOUS_STATE);
						int newState = extras.getInt(BluetoothHeadsetProxy.EXTRA_STATE);
						Log.d(LOG_TAG, "prevState = " + prevState + ", newState = " + newState);
						// Only the target device's headset transitions set CONNECTING or FAILED.
						if (prevState == BluetoothHeadsetProxy.STATE_DISCONNECTED && newState == BluetoothHeadsetProxy.STATE_CONNECTING && thisDevice.equals(device)) {
							connectState = CONNECTING;
						} else if (prevState == BluetoothHeadsetProxy.STATE_CONNECTING && newState == BluetoothHeadsetProxy.STATE_DISCONNECTED && thisDevice.equals(device)) {
                        	connectState = FAILED;
						} else if (newState == BluetoothHeadsetProxy.STATE_CONNECTED && thisDevice.equals(device)) {
							// headset connected, follow up with A2DP
							Log.d(LOG_TAG, "a2dp.connect(device)");
							// a2dp.connect first drops the other connected sinks; connect's
							// polling loop then sees both profiles and sets CONNECTED.
							a2dp.connect(device);													
						}
					}
				}
			};
			
			// register broadcast receiver to listen for bluetooth events
			IntentFilter btActionFilter = new IntentFilter();
			// These three actions cover each step the receiver reacts to: link loss, bond changes
			// and headset state changes.
			btActionFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			btActionFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			btActionFilter.addAction(BluetoothHeadsetProxy.ACTION_STATE_CHANGED);
			context.registerReceiver(btConnectRxr, btActionFilter);
		}
	}
	
	/**
	 * Synchronized, so attempts on one facade run one at a time; if the state is already
	 * CONNECTING on entry, no attempt starts and only the current profile state is returned.
	 */
	public synchronized boolean connect(final BluetoothDevice device) {
        // bonds (if needed) and connects to the device, waiting up to 30 seconds;
		// returns whether the device is connected afterwards
		if (connectState != CONNECTING) {
			// Registered before bonding or connecting starts, so that the first bond or headset
			// broadcast is not missed.
			registerReceiver(device);
        	connectState = CONNECTING;
        	// Unbonded devices start with createBond and the receiver continues to the headset on
        	// BOND_BONDED; bonded devices start the headset connect here.
        	if (device.getBondState() == BluetoothDevice.BOND_NONE) {
        		Log.d(LOG_TAG, "connecting...devProxy.createBond()");
        		BluetoothDeviceProxy devProxy = new BluetoothDeviceProxy(device);
        		devProxy.createBond();
        	}
        	else {
        		Log.d(LOG_TAG, "connecting...headset.connect(device)");
				headset.connect(device);                		
        	}
				
			// The deadline uses nanoTime, which does not move with wall-clock changes.
			long timeout = System.nanoTime() + (30 * Constants.ONE_SECOND_IN_NANOS);
			// Each pass sleeps 250 ms and then checks both profiles. The loop ends on CONNECTED,
			// on FAILED set by the receiver, on CANCELLED from another thread or an interrupt, or
			// at the deadline. For example, an ACL disconnect of the target ends it at the next
			// check.
			do {
				Thread.yield();
				try {
					Thread.sleep(250);
				}
				catch (InterruptedException e) {
					// an interrupted wait cancels the attempt and keeps the thread's interrupt flag
					Thread.currentThread().interrupt();
					cancelConnection();
				}
				// A cancelled attempt is not polled, so CONNECTED cannot overwrite CANCELLED.
				if (connectState != CANCELLED) {
					if (isConnectedToAllProfiles(device)) {
						connectState = CONNECTED;
					}
				}
			} while (connectState == CONNECTING && System.nanoTime() < timeout);
			// Still CONNECTING here means the deadline passed without both profiles connecting,
			// which counts as a failure.
			if (connectState == CONNECTING) {
				connectState = FAILED;
			}
			// The receiver is removed on every way out of the loop, so broadcasts cannot change
			// the state after the attempt ends.
			unregisterReceiver();
		}
		// The profiles are read again, so the result can be true even after FAILED or CANCELLED if
		// both profiles connected in the meantime.
		return isConnectedToAllProfiles(device);
	}
	
	/**
	 * Returns true whatever the two proxy calls report.
	 */
	public boolean disconnect(BluetoothDevice device) {
		headset.disconnect(device);
		a2dp.disconnect(device);
		
		return true;
	}
	
	public boolean isConnectedToHeadset(BluetoothDevice device) {
		return headset.isConnected(device);
	}
	
	public boolean isConnectedToA2DP(BluetoothDevice device) {
		return a2dp.isConnected(device);
	}
	
	/**
	 * True only when neither profile is connected; contrast isDisconnectedFromAnyProfiles, which
	 * is true when at least one is not connected.
	 */
	public boolean isDisconnectedFromAllProfiles(BluetoothDevice device) {
		boolean hs = headset.isConnected(device);
		boolean a2 = a2dp.isConnected(device);
		boolean disconnected = !hs && !a2; 
		
		Log.d(LOG_TAG, "isDisconnectedFromAllProfiles=" + disconnected + " (hs=" + hs + ", a2=" + a2 + ")");
		
		return disconnected;
	}

	/**
	 * True when both profiles are connected. False for a null device or after close has nulled the
	 * proxies.
	 */
	public boolean isConnectedToAllProfiles(BluetoothDevice device) {
		boolean connAll = false;
		if (device != null && headset != null && a2dp != null) {
			boolean hs = headset.isConnected(device);
			boolean a2 = a2dp.isConnected(device);
			
			connAll = hs && a2;
			
			Log.d(LOG_TAG, "isConnectedToAllProfiles=" + connAll + " (hs=" + hs + ", a2=" + a2 + ")");
		}
		
		return connAll;
	}
	
	public boolean isConnectedToAnyProfile(BluetoothDevice device) {
		boolean hs = headset.isConnected(device);
		boolean a2 = a2dp.isConnected(device);
		boolean connAny = hs || a2;
		
		Log.d(LOG_TAG, "isConnectedToAnyProfile=" + connAny + " (hs=" + hs + ", a2=" + a2 + ")");
		
		return connAny;
	}
	
	public boolean isDisconnectedFromAnyProfiles(BluetoothDevice device) {
		boolean hs = headset.isConnected(device);
		boolean a2 = a2dp.isConnected(device);
		boolean disconnAny =  !(hs && a2);
		
		Log.d(LOG_TAG, "isDisconnectedFromAnyProfiles=" + disconnAny + " (hs=" + hs + ", a2=" + a2 + ")");
		
		return disconnAny;
	}

	public boolean startVoiceRecognition() {
		return headset.startVoiceRecognition();
	}
	
	public boolean stopVoiceRecognition() {
		return headset.stopVoiceRecognition();
	}
	
	/**
	 * RENDER service devices and CAR_AUDIO devices match both A2DP and headset. For OPP, the
	 * OBJECT_TRANSFER service or a phone or computer device class matches. deviceClass must be
	 * non-null.
	 */
	public static boolean doesClassMatch(int profile, BluetoothClass deviceClass) {
		boolean matches = false;
		if (profile == PROFILE_A2DP) {
			matches = (deviceClass.hasService(BluetoothClass.Service.RENDER) ||
						deviceClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER ||
						deviceClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES ||
						deviceClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO ||
						deviceClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO);
		}
		else if (profile == PROFILE_HEADSET) {
			matches = (deviceClass.hasService(BluetoothClass.Service.RENDER) ||
						deviceClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET ||
						deviceClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE ||
						deviceClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO);
		}
		else if (profile == PROFILE_OPP) {
			matches = (deviceClass.hasService(BluetoothClass.Service.OBJECT_TRANSFER) ||
						deviceClass.getDeviceClass() == BluetoothClass.Device.PHONE_CELLULAR ||
						deviceClass.getDeviceClass() == BluetoothClass.Device.PHONE_CORDLESS ||
						deviceClass.getDeviceClass() == BluetoothClass.Device.PHONE_ISDN ||
						deviceClass.getDeviceClass() == BluetoothClass.Device.PHONE_MODEM_OR_GATEWAY ||
						deviceClass.getDeviceClass() == BluetoothClass.Device.PHONE_SMART ||
						deviceClass.getDeviceClass() == BluetoothClass.Device.PHONE_UNCATEGORIZED ||
						deviceClass.getDeviceClass() == BluetoothClass.Device.COMPUTER_HANDHELD_PC_PDA ||
						deviceClass.getDeviceClass() == BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA ||
						deviceClass.getDeviceClass() == BluetoothClass.Device.COMPUTER_DESKTOP ||
						deviceClass.getDeviceClass() == BluetoothClass.Device.COMPUTER_LAPTOP ||
						deviceClass.getDeviceClass() == BluetoothClass.Device.COMPUTER_SERVER ||
						deviceClass.getDeviceClass() == BluetoothClass.Device.COMPUTER_WEARABLE ||
						deviceClass.getDeviceClass() == BluetoothClass.Device.COMPUTER_UNCATEGORIZED);
		}
		
		return matches;
	}
}
