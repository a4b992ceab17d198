/*
 * Binds the Bluetooth service over AIDL for one screen and forwards its action-completed callbacks
 * to the ServiceCallback on the main thread. bind asks for the binding, and the result arrives in
 * onServiceConnected, which registers serviceCallback with the remote service; unbind undoes both
 * steps. The query methods read the service field that these callbacks set and clear. They answer
 * false or null while no service is connected or when a remote call fails.
 */
package com.jalrabex.android.core;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

/**
 * Binds BABTService for an activity and hands the service's callbacks to it on the main thread.
 */
public class BABTServiceConnection implements ServiceConnection {
	private static final String LOG_TAG = BABTServiceConnection.class.getSimpleName();

	public interface ServiceCallback {
		void onServiceConnected();
		void onServiceDisonnected();
		void onServiceActionCompleted(String action, int id);
	}

	private final Context context;
	private final ServiceCallback callback;
	/**
	 * actionCompleted arrives on a binder thread, so each callback is posted through this handler
	 * to reach the activity on its main thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set in onServiceConnected and cleared in unbind and onServiceDisconnected; every query
	 * checks it for null first.
	 */
	private IBABTService service;
	/**
	 * Records whether bindService accepted the request, so unbind calls unbindService only for a
	 * binding that was made.
	 */
	private boolean bound = false;

	private final IBABTServiceCallback serviceCallback = new IBABTServiceCallback.Stub() {
		@Override
		public void actionCompleted(final String action, final int id) {
			mainHandler.post(new Runnable() {
				public void run() {
					callback.onServiceActionCompleted(action, id);
				}
			});
		}
	};

	public BABTServiceConnection(Context context, ServiceCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	/**
	 * @param start also start the service, so it outlives this binding
	 */
	public void bind(boolean start) {
		if (start) {
			context.startService(new Intent(context, BABTService.class));
		}
		Intent intent = new Intent(context, BABTService.class);
		intent.setAction(IBABTService.class.getName());
		// bindService returns false when nothing matches the intent; bound then stays false and
		// onServiceConnected never comes.
		bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
	}

	public void unbind() {
		// The callback is unregistered while the remote object can still be reached; a
		// RemoteException is only logged, so the unbind still goes on.
		if (service != null) {
			try {
				service.unregisterCallback(serviceCallback);
			} catch (RemoteException e) {
				Log.e(LOG_TAG, "unregisterCallback", e);
			}
			service = null;
		}
		if (bound) {
			context.unbindService(this);
			bound = false;
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		service = IBABTService.Stub.asInterface(binder);
		try {
			service.registerCallback(serviceCallback);
		} catch (RemoteException e) {
			Log.e(LOG_TAG, "registerCallback", e);
		}
		// The activity is told of the connection even when registerCallback failed, in which case
		// no actionCompleted calls reach it.
		callback.onServiceConnected();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// The binding itself survives a disconnect, so bound stays true and a later unbind still
		// releases it.
		service = null;
		callback.onServiceDisonnected();
	}

	public boolean isServiceConntected() {
		return service != null;
	}

	public boolean isJalraBexConnected() {
		try {
			// Any remote failure is logged and answered as not connected, the same as having no
			// service.
			return service != null && service.isJalraBexConnected();
		} catch (RemoteException e) {
			Log.e(LOG_TAG, "isJalraBexConnected", e);
			return false;
		}
	}

	public BluetoothDevice getConnectedJalraBexDevice() {
		try {
			return (service != null) ? service.getConnectedJalraBexDevice() : null;
		} catch (RemoteException e) {
			Log.e(LOG_TAG, "getConnectedJalraBexDevice", e);
			return null;
		}
	}

	/**
	 * Blocks until the headset answers or the service's wait runs out.
	 */
	public boolean performVoiceConfirmation() {
		try {
			return service != null && service.performVoiceConfirmation();
		} catch (RemoteException e) {
			Log.e(LOG_TAG, "performVoiceConfirmation", e);
			return false;
		}
	}
}
