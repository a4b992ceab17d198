/*
 * Pops the notification panel open about ten seconds after a matching Bluetooth device connects
 * following pairing. onReceive handles bond-state and ACL-connected broadcasts. If the stored
 * prefs have the EULA accepted and the popup option on, a device that is still bonding and whose
 * name holds the marker text plus one of the listed model words sets a static flag. The next
 * ACL-connected broadcast consumes that flag and starts a Timer. The Timer's BrowseStatusBar task
 * ticks once a second and, on the tenth tick, stops itself and reflectively expands the status
 * bar.
 */
package com.jalrabex.android.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.jalrabex.android.core.Prefs;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class OnBluetoothReceiver extends BroadcastReceiver
{

    public static final String ACCESS_REQUEST_ACTION = "com.android.bluetooth.pbap.accessrequest";
    public static final String EXTRA_ALWAYS_ALLOWED = "com.android.bluetooth.pbap.alwaysallowed";
    public static final String ACCESS_ALLOWED_ACTION = "com.android.bluetooth.pbap.accessallowed";
    public static final String ACCESS_DISALLOWED_ACTION = "com.android.bluetooth.pbap.accessdisallowed";
    public static final String USER_CONFIRM_TIMEOUT_ACTION = "com.android.bluetooth.pbap.userconfirmtimeout";
    
    public static final String AUTH_CHALL_ACTION = "com.android.bluetooth.pbap.authchall";
    public static final String AUTH_RESPONSE_ACTION = "com.android.bluetooth.pbap.authresponse";
    public static final String AUTH_CANCELLED_ACTION = "com.android.bluetooth.pbap.authcancelled";
    
    /**
     * Static so the flag carries from the bonding broadcast to the later connect broadcast, even
     * when onReceive runs on a different receiver instance each time.
     */
    static boolean isNeedLaunch = false;

    /**
     * Milliseconds counted by BrowseStatusBar.run; it starts at zero for each receiver instance
     * and is only ever increased.
     */
    long elapsed;
    private Timer timer;
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Fetch the device thats connecting/connected/disconnecting
        BluetoothDevice device = intent
                .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        
        final String deviceName = device.getName();
        
        Prefs prefs = new Prefs(context);
        
        try 
        {
            // The prefs gate only the arming of the flag; a flag armed earlier is still consumed
            // below even if the options have since been turned off.
            if ( prefs!=null && prefs.isEulaAccepted() && prefs.isPopupStatusbarEnabled() )
            {
                // Both the action and a bond state of BOND_BONDING are required, so the flag is
                // set only while pairing is in progress. The name must contain the marker text and
                // one model word; contains is case-sensitive here, so "Q2" matches but "q2" does
                // not.
                if ( (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction()) 
                               || BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction()))
                        && deviceName!=null && deviceName.contains("JalraBex") 
                        && (deviceName.contains("Q1") || deviceName.contains("Q2") || deviceName.contains("Q3")
                        || deviceName.contains("T1") || deviceName.contains("T2") || deviceName.contains("S3")
                        || deviceName.contains("S4") || deviceName.contains("Sense") || deviceName.contains("Endure")
                        || deviceName.contains("Commute") || deviceName.contains("Connect") || deviceName.contains("Ribbon"))
                        && device.getBondState()==BluetoothDevice.BOND_BONDING )
                {     
                    isNeedLaunch = true;    
                }
            }
                
            // Checked on every broadcast, not only when the gate passed. An ACL-connected
            // broadcast that arrives while the device is still bonding both sets and consumes the
            // flag in the same call.
            if ( BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction()) && isNeedLaunch )
            {
                isNeedLaunch = false;

                // The raw "statusbar" system service object is kept untyped because the expand
                // call on it is made by reflection.
                Object  service = context.getSystemService("statusbar");
                
                BrowseStatusBar browseStatus = new BrowseStatusBar(service);
                
                // Assigning a new Timer replaces the field, and the running task cancels whichever
                // timer the field holds when it finishes.
                timer = new Timer();
                // The first tick runs one INTERVAL after scheduling, then one runs every INTERVAL
                // on the Timer's own thread.
                timer.scheduleAtFixedRate(browseStatus, INTERVAL, INTERVAL);
            }
        }
        catch (Exception e)
        {
        }        
    }

    /**
     * With INTERVAL at 1000 ms, TIMEOUT is reached after 10000 / 1000 = 10 ticks, so the panel
     * opens about ten seconds after the connect broadcast.
     */
    static final long TIMEOUT = 10000;
    static final long INTERVAL = 1000;
    
    private class BrowseStatusBar extends TimerTask
    {
        private Object service;
        
        public BrowseStatusBar(Object object)
        {
            this.service = object;
        }

        /**
         * Any reflection failure, such as a missing class or method or a refused invocation, is
         * swallowed, and the panel just stays closed.
         */
        public void onFinish()
        {
            try
            {
                Class<?> statusbarmanager = Class
                        .forName("android.app.StatusBarManager");
                
                Method expand;
                
                // From API 17 the method is expandNotificationsPanel; older releases use expand,
                // and both take no arguments.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) 
                {
                    expand = statusbarmanager.getMethod("expandNotificationsPanel");
                }
                else 
                {
                    expand = statusbarmanager.getMethod("expand");
                }
                
                expand.invoke(service);
            }
            catch (Exception e)
            {
            }
        }

        @Override
        public void run()
        {
            // Example: ticks at 1 s, 2 s and so on raise elapsed to 1000, 2000 and so on; the
            // tenth tick makes it 10000, which meets TIMEOUT.
            elapsed += OnBluetoothReceiver.INTERVAL;

            if (elapsed >= TIMEOUT)
            {
                // Both the task and the whole timer are cancelled before the expand call, so
                // onFinish runs once and no further ticks follow.
                super.cancel();
                timer.cancel();
                onFinish();
            }
        }
    };
    
}
