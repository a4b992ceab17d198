/*
 * Handles three broadcasts. Any action containing "bluetooth" goes to BABTService. An incoming SMS
 * is read back at once, or queued in a private file while a call is active. A change to the idle
 * phone state replays the queue in order. The Bluetooth and SMS paths run only after the EULA is
 * accepted. The queue is kept in Prefs as a pending flag, a count and the id of the next file to
 * read, with files named PendingSMS_ plus an id.
 */
package com.jalrabex.android.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.jalrabex.android.data.Constants;
import com.jalrabex.android.ui.MessagingActivity;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

/**
 * Broadcast Receiver registered on AndroidManifest.xml
 * Its main role is to:
 * 1. Receive broadcast on BlueTooth connection/disconnection
 * 2. start the BABTService after acquiring a WakeLock
 * 3. read back incoming SMS, or store them while a call is active
 *
 */

public class SystemReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Bundle bundle = intent.getExtras();
		String action = intent.getAction();
		Prefs prefs = new Prefs(context);

		if (action.contains("bluetooth")){
			if (prefs.isEulaAccepted()){
				// The wake lock is taken before the service starts; the same intent, with its
				// action and extras, is redirected to the service.
				BABTService.acquireWakeLock(context);
				intent.setClass(context, BABTService.class);
				context.startService(intent);
			}
		}else if (action.equals("android.provider.Telephony.SMS_RECEIVED")) {
					
			if (bundle != null && bundle.containsKey("pdus")){
				// read settings and decide if to read SMS or not
				if (prefs.isEulaAccepted() && prefs.isReadbackSMSEnabled()){
					
					TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
					
					if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE){
						// start messaging activity with data
						Intent newI = new Intent(context, MessagingActivity.class);
						newI.setAction(Constants.ACTION_APP_SMS_READBACK_REQUEST);
						// A receiver has no activity task of its own, so starting an activity from
						// it needs FLAG_ACTIVITY_NEW_TASK.
						newI.setFlags(newI.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
						newI.putExtras(bundle);
						context.startActivity(newI);
						
					}else{
						// phone currently on call...
						Object[] pdus = (Object[]) bundle.get("pdus");
						if (pdus != null){
							// save information about this bundle to file.
							int newSmsId = prefs.getPendingSMSCount();
							
							try{
								FileOutputStream fos = context.openFileOutput("PendingSMS_"+String.valueOf(newSmsId), Context.MODE_PRIVATE);
								ObjectOutputStream oos = new ObjectOutputStream(fos);
								
								oos.writeObject(pdus);
								
								oos.close();
								fos.close();
							}catch (FileNotFoundException e){
								e.printStackTrace();
								// If the file cannot be written, the message is dropped and the
								// queue state stays unchanged.
								return;
							}catch (IOException e){
								e.printStackTrace();
								return;
							} catch (Exception e){
								e.printStackTrace();
								return;
							}
							
							// The first queued message also resets the next id to 0, so the replay
							// starts from PendingSMS_0.
							if (newSmsId == 0){
								prefs.setNextPendingSMSId(newSmsId);						
							}
							newSmsId++;
							prefs.setPendingSMSCount(newSmsId);						
							
							prefs.setReadbackSMSPending(true);
							
						}
					}
				}
				
			}
		}else if(action.equals("android.intent.action.PHONE_STATE")){
			
			String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			
			// Replay runs only when the new state is idle and the pending flag is set; the EULA
			// and readback settings are not checked again here.
			if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE) && prefs.isReadbackSMSPending()){
				
				//1. count pending sms
				int pendingSMSCount = prefs.getPendingSMSCount();
				
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				
				// 2. get bundles from storage
				while (pendingSMSCount > 0  && tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
					int nextSmsId = prefs.getNextPendingSMSId();
					
					try {
						FileInputStream fis = context.openFileInput("PendingSMS_"+String.valueOf(nextSmsId));
						ObjectInputStream ois = new ObjectInputStream(fis);
						
						Object pdus = ois.readObject();
						ois.close();
						fis.close();
						context.deleteFile("PendingSMS_"+String.valueOf(nextSmsId));
						
						pendingSMSCount --;
						prefs.setPendingSMSCount(pendingSMSCount);
						
						if (pendingSMSCount > 0){
							prefs.setNextPendingSMSId(++nextSmsId);
						}else{
							prefs.setNextPendingSMSId(0);
							prefs.setReadbackSMSPending(false);
						}
						
						if (pdus != null){
							Bundle pdusBundle = new Bundle();
							pdusBundle.putSerializable("pdus", (Object[]) pdus);
							
							Intent newI = new Intent(context, MessagingActivity.class);
							newI.setAction(Constants.ACTION_APP_SMS_READBACK_REQUEST);
							newI.setFlags(newI.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
							newI.putExtras(pdusBundle);
							context.startActivity(newI);
							
						}
						
					}catch (FileNotFoundException e){
						e.printStackTrace();
						// A read error stops the loop without touching the counters, so the same
						// file is tried again on the next idle broadcast.
						break;
					} catch (StreamCorruptedException e){
						e.printStackTrace();
						break;
					} catch (IOException e){
						e.printStackTrace();
						break;
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
						break;
					}
					
				}
				
			}
		}

	}

}
