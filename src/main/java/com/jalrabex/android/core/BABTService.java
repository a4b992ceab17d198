/*
 * Android service that links the phone's Bluetooth state to a client application reached over
 * RFCOMM and to bound clients through AIDL callbacks. onCreate builds the AT parser and its
 * handlers. A start with no action begins listening and adopts an already connected bonded device,
 * while a start carrying a Bluetooth action updates the tracked device and releases the shared
 * wake lock. ListenThread accepts one peer socket and hands it to CommThread, which feeds received
 * text into the parser. When the link drops, disconnect and disconnected close it and start
 * listening again unless the service is being destroyed. Every state change goes to clients
 * through broadcastAction.
 */
package com.jalrabex.android.core;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.jalrabex.android.bluetooth.BluetoothA2DPProxy;
import com.jalrabex.android.bluetooth.BluetoothFacade;
import com.jalrabex.android.bluetooth.BluetoothHeadsetProxy;
import com.jalrabex.android.data.Constants;
import com.jalrabex.at.AppLauncherHandler;
import com.jalrabex.at.AtCallback;
import com.jalrabex.at.AtParser;
import com.jalrabex.at.UAPCapabilitiesHandler;
import com.jalrabex.at.VoiceConfirmationHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

public class BABTService extends Service implements AtCallback, Constants {
    /** Logging identifier */
    private static final String LOG_TAG = BABTService.class.getSimpleName();

    /**
     * Static, so it is shared by the whole process and created only once. onStartCommand releases
     * it after handling a Bluetooth action, so each acquireWakeLock call needs such a start to
     * balance it.
     */
    private static PowerManager.WakeLock wakeLock;
    /**
     * Lets onStartCommand rescan bonded devices on a start other than the first; the scan clears
     * it again.
     */
    private static boolean runAfterSleep = false;
    public static void setRunAfterSleepValue(boolean value)
    {
        runAfterSleep = value;
    }
    public static boolean getRunAfterSleepValue()
    {
        return runAfterSleep;
    }
    /**
     * Synchronized so two first callers cannot each create a lock. Wake locks are reference
     * counted by default, so every acquire needs its own release.
     */
    public static synchronized void acquireWakeLock(Context context)
    {
        if (wakeLock == null)
        {
            PowerManager pManager = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            wakeLock = pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    LOG_TAG);
        }

        wakeLock.acquire();
    }

    /**
     * The isHeld check keeps a release without a matching acquire from throwing; each call drops
     * one count.
     */
    public static void releaseWakeLock()
    {
        if (wakeLock != null && wakeLock.isHeld())
        {
            wakeLock.release();
        }
    }

    /** AIDL service implementation */
    private final IBABTService svcImpl = new BABTServiceImpl();
    /** Active BABT device, null if no babt device connected */
    private BluetoothDevice mJalraBexDevice;
    /** List of service callbacks */
    private RemoteCallbackList<IBABTServiceCallback> mCallbacks;
    /** Native bluetooth handle */
    private BluetoothAdapter btAdapter;
    /** Synchronous server socket for accept */
    private BluetoothServerSocket socListen;
    /** Communication socket */
    private BluetoothSocket socPeer;
    /** Handler for listening thread */
    private ListenThread listenThread;
    /** Handler responsible for input/output with remote device */
    private CommThread commThread;
    /** AT command interpreter */
    private AtParser atParser;
    /** Parser handler for UAP capabilities */
    private UAPCapabilitiesHandler cmdCapabilities;
    /** Parser handler for launch home */
    private AppLauncherHandler cmdLaunchHome;
    /** Application reference */
    private JalraBexApp app;
    /** Commonly used bluetooth functions */
    private BluetoothFacade btFacade;
    public final String FN = "BABTService.java";
    /**
     * Set in onCreate for API 11 and later; it enables the ACL connect and disconnect handling in
     * updateBluetoothStatus.
     */
    private boolean ifAndroid3 = false;
    /** Set once the service is destroyed, so a closed link is not listened for again */
    private volatile boolean destroyed = false;

    public BABTService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only an intent whose action is the IBABTService class name gets the binder; any other
        // bind gets null.
        return IBABTService.class.getName().equals(intent.getAction()) ? (IBinder) svcImpl
                : null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The flag is set first so that disconnect, through disconnected, does not start a new
        // listener. Callbacks are killed only after the disconnect broadcasts have gone out.
        destroyed = true;
        cancelListenUAP();
        disconnect();
        mCallbacks.kill();
        btFacade.close();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        btFacade = new BluetoothFacade(getApplicationContext());
        mCallbacks = new RemoteCallbackList<IBABTServiceCallback>();
        app = (JalraBexApp) getApplication();
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        mCallbacks = new RemoteCallbackList<IBABTServiceCallback>();
        atParser = new AtParser();
        cmdCapabilities = new UAPCapabilitiesHandler(this);
        cmdLaunchHome = new AppLauncherHandler(this);
        // Each handler is keyed by its own command string, and CommThread's input is dispatched to
        // it through atParser.process.
        atParser.register(cmdCapabilities.getCommand(), cmdCapabilities);
        atParser.register(cmdLaunchHome.getCommand(), cmdLaunchHome);

        ifAndroid3 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // A START_STICKY restart delivers a null intent, which is handled like a plain start.
        final String action = (intent != null) ? intent.getAction() : null;

        if (action==null)
        {
            // Without an adapter the service stays started but does nothing.
            if (!supportsBluetooth()) {
                return START_STICKY;
            }
            // The boolean result is ignored; with Bluetooth off, listening starts later only
            // through disconnected or another plain start.
            listenUAP();

            // On service start up, check for existing connection to babt device
            if (mJalraBexDevice == null 
                    && (startId==1 || runAfterSleep)) {
                BluetoothDevice btDevice;

                // Check if there is an active babt device connected
                for (Iterator<BluetoothDevice> iter = btAdapter.getBondedDevices().iterator(); iter.hasNext();) {
                    btDevice = iter.next();

                    // Cleared inside the loop, so with no bonded devices the flag stays set for
                    // the next start.
                    setRunAfterSleepValue(false); 
                    
                    // The first bonded device that the app accepts and that has any profile
                    // connected is adopted, and the scan stops there.
                    if (isConnectedToAnyProfile(btDevice)) {
                        mJalraBexDevice = btDevice;

                        broadcastAction(ACTION_SVC_DEVICE_CONNECTED, 0);

                        break;
                    }
                }
            }
        }
        else {
            // A substring test, which matches the standard android.bluetooth action strings.
            if( action.contains("bluetooth"))
            {
                updateBluetoothStatus(intent);
                
                releaseWakeLock();
            }
        }

        return START_STICKY;
    }

    /**
     * Broadcasts only on a change from a device to none, so repeated resets notify clients once.
     */
    private void resetConnectedDevice() {
        if (mJalraBexDevice != null) {
            mJalraBexDevice = null;
            broadcastAction(ACTION_SVC_DEVICE_DISCONNECTED, 0);
        }
    }

    /**
     * Broadcasts a BABT callback action to all registered clients.
     */
    private synchronized void broadcastAction(String action, int id) {
        int N;
        N = mCallbacks.beginBroadcast();

        Log.d(LOG_TAG,  "broadcastAction: action=" + action + ", id=" + id);

        int i;
        for (i = 0; i < N; i++) {
            try {
                mCallbacks.getBroadcastItem(i).actionCompleted(action, id);
            } catch (RemoteException e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }
        mCallbacks.finishBroadcast();
    }

    /**
     * Close communication channels with client application.
     */
    private synchronized void disconnect() {
        if (socPeer != null) {
            try {
                socPeer.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, "Exception closing peer socket", e);
            }

            disconnected();
        }
    }

    /**
     * Client disconnected.
     */
    private synchronized void disconnected() {
        socPeer = null;
        broadcastAction(ACTION_SVC_CLOSED_CONNECTION, 0);
        if (!destroyed) {
            listenUAP();
        }
    }

    /**
     * Listen for client application to connect.
     * 
     * @return false if bluetooth is unavailable or disabled
     */
    private synchronized boolean listenUAP() {
        boolean bOut = true;

        if (!isListening()) {
            if (supportsBluetooth() && btAdapter.isEnabled()) {
                listenThread = new ListenThread();
                listenThread.start();
            } else {
                bOut = false;
            }
        }
        return bOut;
    }

    /**
     * Closing the server socket makes the blocked accept in ListenThread throw, so the thread can
     * end; join waits at most 200 ms. STOP_LISTENING is broadcast even if nothing was listening.
     */
    private void cancelListenUAP() {
        if (isListening()) {
            try {
                socListen.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, "Exception closing listening socket", e);
            }

            try {
                listenThread.join(200L);
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, "Exception terminating listening thread", e);
            }

            listenThread = null;
        }

        socListen = null;

        broadcastAction(ACTION_SVC_STOP_LISTENING, 0);
    }

    private boolean isListening() {
        // socListen is assigned inside ListenThread, so this is true only once that thread has
        // created the server socket and while it waits in accept.
        return listenThread != null && listenThread.isAlive()
                && socListen != null;
    }

    /**
     * This and the two helpers below return false for any device the app rejects, so callers never
     * adopt or drop such a device. Otherwise the profile check is delegated to the facade.
     */
    private boolean isConnectedToAllProfiles(BluetoothDevice device) {
        boolean bOut = true;

        if (!app.isPossibleJalraBexDevice(device)) {
            bOut = false;
        } else {
            bOut = btFacade.isConnectedToAllProfiles(device);
        }

        return bOut;
    }

    private boolean isConnectedToAnyProfile(BluetoothDevice device) {
        boolean bOut = true;

        if (!app.isPossibleJalraBexDevice(device)) {
            bOut = false;
        } else {
            bOut = btFacade.isConnectedToAnyProfile(device);
        }

        return bOut;
    }

    private boolean isDisconnectedFromAllProfiles(BluetoothDevice device) {
        boolean bOut = true;

        if (!app.isPossibleJalraBexDevice(device)) {
            bOut = false;
        } else {
            bOut = btFacade.isDisconnectedFromAllProfiles(device);
        }

        return bOut;
    }

    /**
     * Returns true if JalraBex device is connected
     */
    
    public boolean isConnectedToJalraBex() {
        boolean ret = false;
        if (mJalraBexDevice != null) {
            String name = mJalraBexDevice.getName();
            if (name != null) {
                name = name.toLowerCase();
            }

            if (name == null) {
                ret = false;
            } else if (name.equalsIgnoreCase("jalraBex")) {
                ret = true;
            } else if (name.equalsIgnoreCase("blueA")) {
                ret = true;
            } else if (name.contains("t1") && name.contains("jalrabex")) {
                ret = true;
            } else if (name.contains("t2") && name.contains("jalrabex")) {
                ret = true;
            } else if (name.contains("q1") && name.contains("jalrabex")) {
                ret = true;
            } else if (name.contains("q2") && name.contains("jalrabex")) {
                ret = true;
            } else if (name.contains("q3") && name.contains("jalrabex")) {
                ret = true;
            } else if (name.contains("connect") && name.contains("jalrabex")) {
                ret = true;
            } else if (name.contains("s3") && name.contains("jalrabex")) {
                ret = true;
            } else if (name.contains("s4") && name.contains("jalrabex")) {
                ret = true;
            } else if (name.contains("sense") && name.contains("jalrabex")) {
                ret = true;
            } else if (name.contains("endure") && name.contains("jalrabex")) {
                ret = true;
            } else if (name.contains("commute") && name.contains("jalrabex")) {
                ret = true;
            } else if (name.contains("ribbon") && name.contains("jalrabex")) {
                ret = true;
            }
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Returns the connected JalraBex device
     * 
     * @return null if no BABT device is connected
     */

    public BluetoothDevice getConnectedJalraBexDevice() {
        return mJalraBexDevice;
    }

    /**
     * Writes data to the connected BABT device. Note delivery of data is not guaranteed, refer to
     * isJalraBexConnected
     * 
     * @param str
     */
    @Override
    public void writeToConnectedDevice(String str) {
        // Converted with the platform default charset before sending.
        writeToConnectedDevice(str.getBytes());
    }

    /**
     * Writes data to the connected BABT device. Note delivery of data is not guaranteed, refer to
     * isJalraBexConnected
     * 
     * @param buffer
     */
    @Override
    public void writeToConnectedDevice(byte[] buffer) {
        // With no live comm thread the bytes are dropped without error, which is why delivery is
        // not guaranteed.
        if (commThread != null && commThread.isAlive()) {
            commThread.write(buffer);
        }
    }

    /**
     * Opens a single instance of the communication channels for the connected socket
     */
    private void openComms() {
        // Called from ListenThread after accept; keeps to one CommThread per live socket.
        if (socPeer != null) {
            if (commThread != null && commThread.isAlive()) {
                Log.e(LOG_TAG,"Comm channels already open");
            } else {
                commThread = new CommThread();
                commThread.start();
            }
        } else {
            Log.e(LOG_TAG,"Unable to open comm channels, socket is not connected");
        }
    }

    /**
     * Checks if device supports bluetooth
     */
    private boolean supportsBluetooth() {
        boolean bOut = true;

        if (btAdapter == null) {
            bOut = false;

            Log.e(LOG_TAG,"No bluetooth adapter found");
        }

        return bOut;
    }

    /**
     * Retrieves the action and information in intent and updates the relevant member variables
     * accordingly.
     * 
     * @param intent - Must not be null
     */
    private void updateBluetoothStatus(Intent intent) {
        String action = intent.getAction();
        // Extras are read without a null check, so every handled action is expected to carry them.
        Bundle extras = intent.getExtras();

        Log.d(LOG_TAG, "Received action: " + action);

        // Wireless state changed, determine the new state
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            int state = extras.getInt(BluetoothAdapter.EXTRA_STATE);

            // Both the fully on and fully off states clear the tracked device, while the
            // transitional states change nothing.
            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    resetConnectedDevice();

                    break;

                case BluetoothAdapter.STATE_TURNING_ON:
                    break;

                case BluetoothAdapter.STATE_OFF:
                    resetConnectedDevice();

                    break;

                case BluetoothAdapter.STATE_TURNING_OFF:
                    break;

                default:
                    break;
            }

        } else {
            // Check if device is or was our connected device
            BluetoothDevice device = extras
                    .getParcelable(BluetoothDevice.EXTRA_DEVICE);

            if (action
                    .equals(BluetoothA2DPProxy.ACTION_SINK_STATE_CHANGED)
                    || action
                            .equals(BluetoothHeadsetProxy.ACTION_STATE_CHANGED)) {
                boolean doAction = false;

                // With no tracked device, a CONNECTED state on either profile adopts the
                // broadcast's device, but only once it is connected to all profiles. With a
                // tracked device, a DISCONNECTED state clears it only when the broadcast's device
                // is disconnected from all profiles.
                if (mJalraBexDevice == null) {
                    // Find a babt device connected to all profiles
                    if (action
                            .equals(BluetoothA2DPProxy.ACTION_SINK_STATE_CHANGED)) {
                        int state = extras
                                .getInt(BluetoothA2DPProxy.EXTRA_SINK_STATE);
                        if (state == BluetoothA2DPProxy.STATE_CONNECTED) {
                            doAction = true;
                        }
                    } else {
                        int state = extras
                                .getInt(BluetoothHeadsetProxy.EXTRA_STATE);
                        if (state == BluetoothHeadsetProxy.STATE_CONNECTED) {
                            doAction = true;
                        }
                    }

                    if (doAction
                            && isConnectedToAllProfiles(device)) {
                        mJalraBexDevice = device;
                        broadcastAction(ACTION_SVC_DEVICE_CONNECTED, 0);
                    }

                    // find a babt device disconnected from any/all profile
                } else {

                    if (action
                            .equals(BluetoothA2DPProxy.ACTION_SINK_STATE_CHANGED)) {
                        int state = extras
                                .getInt(BluetoothA2DPProxy.EXTRA_SINK_STATE);
                        if (state == BluetoothA2DPProxy.STATE_DISCONNECTED) {
                            doAction = true;
                        }
                    } else {
                        int state = extras
                                .getInt(BluetoothHeadsetProxy.EXTRA_STATE);
                        if (state == BluetoothHeadsetProxy.STATE_DISCONNECTED) {
                            doAction = true;
                        }
                    }

                    if (doAction && isDisconnectedFromAllProfiles(device)) {
                        resetConnectedDevice();
                    }
                }
            } else if (action.equals(BluetoothDevice.ACTION_CLASS_CHANGED)
                    || action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    || action.equals(BluetoothDevice.ACTION_FOUND)) {
                // no change to the connected device
            } else if (action.equals(BluetoothDevice.ACTION_NAME_CHANGED)) {
                // A rename is re-announced as a connect so clients can refresh the name, and only
                // for the tracked device.
                if (isOurConnectedDevice(device)) {
                    broadcastAction(ACTION_SVC_DEVICE_CONNECTED, 0);
                }
            }
            else if (ifAndroid3 && action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)
                    && app.isPossibleJalraBexDevice(device)){
                mJalraBexDevice = device;

                broadcastAction(ACTION_SVC_DEVICE_CONNECTED, 0);
            }
            else if(ifAndroid3 && action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                    && isOurConnectedDevice(device)){
                resetConnectedDevice();
            }
        }
    }

    /**
     * Checks to see if device is the currently connected device.
     * 
     * @param device - null will result in false return value
     */
    private boolean isOurConnectedDevice(BluetoothDevice device) {
        // Devices are compared by address, because a broadcast carries its own BluetoothDevice
        // object.
        return device != null && mJalraBexDevice != null
                && device.getAddress().equals(mJalraBexDevice.getAddress());
    }

    /**
     * Clients are notified when relevant actions occur.
     * 
     * @param cb
     */
    public void registerCallback(IBABTServiceCallback cb) {
        // A null callback is ignored.
        if (cb != null) {
            mCallbacks.register(cb);
        }
    }

    /**
     * Removes this callback
     * 
     * @param cb
     */
    public void unregisterCallback(IBABTServiceCallback cb) {
        if (cb != null) {
            mCallbacks.unregister(cb);
        }
    }
    
    
    public boolean startVoiceRecognition() {
        return btFacade.startVoiceRecognition();
    }

    public boolean stopVoiceRecognition() throws RemoteException {
        return btFacade.stopVoiceRecognition();
    }
    
    

    /**
     * If a bluetooth device is connected, ask the user to confirm a PA voice command by issuing a
     * VCA to get a VCC from the user application. Method BLOCKS the calling thread until either a
     * VCC is received or timeout exceeds.
     * 
     * @return true if voice confirmed.
     */
    public boolean performVoiceConfirmation() {
        boolean veConfirmed = false;

        // broadcast the voice confirmation request
        broadcastAction(ACTION_SVC_VOICECONF_REQUESTED, 0);
       
        Log.d(LOG_TAG, "SVC voiceconf requested...");

        if (socPeer != null) {
            // register the voice confirmation handler
            final VoiceConfirmationHandler vc = new VoiceConfirmationHandler(
                    this);
            atParser.register(vc.getCommand(), vc);

            // execute the voice confirmation handler - blocking
            veConfirmed = vc.execute();

            atParser.unregister(vc.getCommand());

        } else {
            // if the device is not connected we just assume that the user confirmed the PA.
            final long tYield = 8000L * 1000L * 1000L; // 8s
            // The figure is logged in seconds by dividing by ONE_SECOND_IN_NANOS.
            Log.e(LOG_TAG , "faking performVoiceConfirmation: yield for " + tYield / ONE_SECOND_IN_NANOS + " seconds");
            final long timeout =  System.nanoTime() + tYield;
            // wait and thread yield for tYield time
            while (System.nanoTime() < timeout) {
                Thread.yield();
            }
            Log.e(LOG_TAG , "faking performVoiceConfirmation: done");
            
            veConfirmed = true;
        }

        if (veConfirmed) {
            Log.d(LOG_TAG, "confirmed voice conf...");
            // broadcast that the user confirmed
            broadcastAction(ACTION_SVC_VOICECONF_GRANTED, 0);
        } else {
            // broadcast that the user did NOT confirm
            broadcastAction(ACTION_SVC_VOICECONF_DENIED, 0);
        }

        return veConfirmed;
    }

    /**
     * Implement the IBABTService stub
     */
    private final class BABTServiceImpl extends IBABTService.Stub {

        @Override
        public void registerCallback(IBABTServiceCallback cb)
                throws RemoteException {
            BABTService.this.registerCallback(cb);
        }

        @Override
        public void unregisterCallback(IBABTServiceCallback cb)
                throws RemoteException {
            BABTService.this.unregisterCallback(cb);
        }

        @Override
        public boolean performVoiceConfirmation() throws RemoteException {
            return BABTService.this.performVoiceConfirmation();
        }

        @Override
        public BluetoothDevice getConnectedJalraBexDevice()
                throws RemoteException {
            return BABTService.this.getConnectedJalraBexDevice();
        }

        @Override
        public boolean isJalraBexConnected() throws RemoteException {
            return BABTService.this.isConnectedToJalraBex();
        }

        @Override
        public boolean startVoiceRecognition() throws RemoteException {
            return BABTService.this.startVoiceRecognition();
        }

        @Override
        public boolean stopVoiceRecognition() throws RemoteException {
            return BABTService.this.stopVoiceRecognition();
        }
    }
    
    /**
     * Thread responsible for listening for BABT connections.
     */
    private final class ListenThread extends Thread {
        public ListenThread() {
            super("UAPListener");
        }

        @Override
        public void run() {
            try {
                broadcastAction(ACTION_SVC_START_LISTENING, 0);

                // This is a blocking call and will only return on a
                // successful connection or an exception
                socListen = btAdapter.listenUsingRfcommWithServiceRecord(
                        UAP_NAME, UAP_UUID);
                socPeer = socListen.accept();
                socListen.close();
                // Nulling the socket after accept makes isListening false while a peer is linked.
                socListen = null;
                broadcastAction(ACTION_SVC_ACCEPTED_CONNECTION, 0);

                openComms();

            } catch (IOException e) {
                // This path is also taken when cancelListenUAP closes the server socket to stop
                // the accept.
                Log.e(LOG_TAG, "Exception in listening thread", e);
                try {
                    if (socListen != null) socListen.close();
                } catch (IOException e2) {
                    Log.e(LOG_TAG, "Exception closing listening socket", e2);
                }
            }
        }
    }

    /**
     * Thread responsible for handling I/O and parsing
     */
    private final class CommThread extends Thread {
        private InputStream mmInStream;
        private OutputStream mmOutStream;

        public CommThread() {
            super("BABTUsrSvcComms");
        }

        @Override
        public void run() {
            super.run();

            try {
                mmInStream = socPeer.getInputStream();
                mmOutStream = socPeer.getOutputStream();
                // Each read chunk of up to 1024 bytes is decoded on its own with the default
                // charset and handed to the parser as it arrives.
                byte[] buffer = new byte[1024];
                int bytes;
                String rx;

                broadcastAction(ACTION_SVC_COMMS_OPEN, 0);
                while (true) {
                    // read and pass to at parser
                    try {
                        bytes = mmInStream.read(buffer);
                        // End of stream, where read returns -1, is turned into an IOException so
                        // it takes the same disconnect path as a read error.
                        if (bytes < 0) throw new IOException("end of stream");
                        rx = new String(buffer, 0, bytes);
                        Log.d(LOG_TAG, "RX: " + rx);
                        atParser.process(rx);

                    } catch (IOException e) {
                        Log.e(LOG_TAG, "disconnected", e);
                        // Closes the socket and starts listening again through disconnected before
                        // the loop ends.
                        disconnect();
                        break;
                    }
                }

            } catch (IOException e) {
                Log.e(LOG_TAG, "temp sockets not created", e);
            }
        }

        /**
         * Runs on the caller's thread, not on CommThread; a failed write is only logged.
         */
        public void write(byte[] buffer) {
            try {
            	Log.d(LOG_TAG, "TX: " + new String(buffer));
                mmOutStream.write(buffer);
            } catch (IOException e) {
                Log.e(LOG_TAG, "Exception during write", e);
            }
        }

        public void cancel() {
            disconnect();
        }
    }

}
