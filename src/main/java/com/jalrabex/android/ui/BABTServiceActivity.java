/*
 * Base activity that sets up Bluetooth access for its subclasses. The final onCreate gets the
 * default adapter. If there is none, Bluetooth is needed and this is not an emulator, it opens
 * NoBluetoothActivity and finishes. Otherwise it creates prefs and a BluetoothFacade, binds the
 * service connection only if the EULA is already accepted, builds one filter of Bluetooth actions,
 * and then calls the subclass hook onCreateBABTActivity. The helpers return false or null when the
 * adapter or service is missing, and onDestroy unbinds the service and closes the facade.
 */
package com.jalrabex.android.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Window;

import com.jalrabex.android.bluetooth.BluetoothA2DPProxy;
import com.jalrabex.android.bluetooth.BluetoothFacade;
import com.jalrabex.android.bluetooth.BluetoothHeadsetProxy;
import com.jalrabex.android.core.BABTServiceConnection;
import com.jalrabex.android.core.JalraBexApp;
import com.jalrabex.android.core.Prefs;
import com.jalrabex.android.data.Constants;

public abstract class BABTServiceActivity extends Activity implements Constants, TextToSpeech.OnInitListener,
		BABTServiceConnection.ServiceCallback {

	/**
	 * Uses the runtime subclass name, so log lines show the concrete activity.
	 */
	protected final String LOG_TAG = getClass().getSimpleName();
    public final String FN = "BABTServiceActivity.java";

	/**
	 * Subclass request codes start at 500 and dialog ids at 100; REQUEST_FIND_JALRABEX is 500.
	 */
	protected static final int REQUEST_ID_BASE = 500;

	protected static final int DIALOG_ID_BASE = 100;
	
	protected static final int REQUEST_FIND_JALRABEX = REQUEST_ID_BASE + 0;

	/**
	 * This field and those below stay null when onCreate redirects to NoBluetoothActivity.
	 */
	protected LayoutInflater inflater;

	/**
	 * Can be null after onCreate on an emulator or when needsBluetooth returns false, which is why
	 * callers check isBluetoothSupported first.
	 */
	protected BluetoothAdapter btAdapter;

	protected IntentFilter filterAllBTActions;

	protected Prefs prefs;

	protected Resources resources;

	/**
	 * Created only when the EULA was accepted at onCreate; while it is null, the connection
	 * helpers return false or null.
	 */
	protected BABTServiceConnection serviceProxy;

    public BluetoothFacade btFacade;

	protected JalraBexApp app;

	protected void logMsgD(String msg) {
		Log.d(LOG_TAG, msg);
	}

	public IntentFilter getAllBTActionsFilter() {
		return filterAllBTActions;
	}

	public boolean isDiscovering() {
		return isBluetoothSupported() ? btAdapter.isDiscovering() : false;
	}

	public boolean cancelDiscovery() {
		// Cancels only a running discovery; returns false with no adapter or when no discovery is
		// running.
		return (isBluetoothSupported() && btAdapter.isDiscovering()) ? btAdapter.cancelDiscovery() : false;
	}
	@Override
	public void onInit(int status) {
		
	}

	public boolean startDiscovery() {
		// Does not restart a scan already in progress; returns false in that case.
		return (isBluetoothSupported() && (!btAdapter.isDiscovering())) ? btAdapter.startDiscovery() : false;
	}

	public boolean isJalraBexConnected() {
		return (serviceProxy != null) ? serviceProxy.isJalraBexConnected() : false;
	}

	public BluetoothDevice getConnectedJalraBexDevice() {
		return (serviceProxy != null) ? serviceProxy.getConnectedJalraBexDevice() : null;
	}

	public boolean isBluetoothSupported() {
		return (btAdapter != null);
	}

	public boolean isBluetoothEnabled() {
		return (btAdapter != null) ? btAdapter.isEnabled() : false;
	}

	protected boolean isServiceConnected() {
		return (serviceProxy != null) ? serviceProxy.isServiceConntected() : false;

	}

	@Override
	public void onServiceConnected() {
	}

	@Override
	public void onServiceDisonnected() {
	}

	@Override
	public void onServiceActionCompleted(String action, int result) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Each object may be absent, after the no-Bluetooth branch or without EULA acceptance, so
		// each is checked on its own.
		if (serviceProxy != null) {
			serviceProxy.unbind();
		}
		if (btFacade != null) {
			btFacade.close();
		}
	}

	/**
	 * A subclass can return false to run without an adapter instead of being redirected.
	 */
	protected boolean needsBluetooth() {
		return true;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreate");

		// Window features must be requested before any content is set, so this runs first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		btAdapter = BluetoothAdapter.getDefaultAdapter();

		app = (JalraBexApp) getApplication();

		// Example: a phone with no adapter and needsBluetooth true goes to NoBluetoothActivity;
		// the same case on an emulator carries on with btAdapter null.
		if ((btAdapter == null) && (needsBluetooth() && !app.isEmulator())) {
			Intent i = new Intent(this, NoBluetoothActivity.class);
			startActivity(i);
			finish();
		} else {

			inflater = getLayoutInflater();
			resources = getResources();

			prefs = new Prefs(this);

            btFacade = new BluetoothFacade(this);

			// Binding is skipped until the EULA is accepted, which leaves serviceProxy null here.
			if (prefs.isEulaAccepted()) {
				serviceProxy = new BABTServiceConnection(this, this);
				serviceProxy.bind(true);
			}

			// This single filter, returned by getAllBTActionsFilter, combines adapter, device,
			// headset and A2DP actions for receivers.
			filterAllBTActions = new IntentFilter();
			filterAllBTActions.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			filterAllBTActions.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			filterAllBTActions.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			filterAllBTActions.addAction(BluetoothDevice.ACTION_FOUND);
			filterAllBTActions.addAction(BluetoothDevice.ACTION_CLASS_CHANGED);
			filterAllBTActions.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			filterAllBTActions.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			filterAllBTActions.addAction(BluetoothHeadsetProxy.ACTION_STATE_CHANGED);
			filterAllBTActions.addAction(BluetoothA2DPProxy.ACTION_SINK_STATE_CHANGED);
			filterAllBTActions.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			filterAllBTActions.addAction(BluetoothDevice.ACTION_NAME_CHANGED);

			// Runs last, so subclasses can rely on the fields above, with serviceProxy set only
			// when the EULA was accepted.
			onCreateBABTActivity(savedInstanceState);
		}
	};

	abstract protected void onCreateBABTActivity(Bundle savedInstanceState);
}
