/*
 * Wraps the app's default SharedPreferences with typed getters and setters, one fixed key per
 * setting, plus per-device keys made by appending a device address to a prefix. Every setter
 * writes through commit, so the value is on disk when the call returns. The constructor registers
 * the object as a change listener. Each change then replaces the stored SharedPreferences
 * reference and is passed on to the listeners added through addOnSharedPreferenceChangeListener.
 */
package com.jalrabex.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Interface to shared preferences
 *
 */

public class Prefs implements OnSharedPreferenceChangeListener {

	private static final String EULA_ACCEPTED = "eula.accepted";
	private static final String CHECK_FOR_TTS_INSTALLATION = "tts.check.installation";
	private static final String SHOW_REGISTRATION_DIALOG_ON_STARTUP = "registaration.show.dialog";
	private static final String DEVICE_TYPE = "devicetype.value";
	
	private static final String READBACK_SMS_ENABLED = "readback.sms.enabled";
	private static final String POPUP_STATUSBAR_ENABLED = "popup.statusbar.enabled";
	private static final String READBACK_HS_ONLY = "readback.hs.only";
	private static final String READBACK_SPEED = "readback.speed";
	private static final String READBACK_SMS_CONF_REQUIRED = "readback.sms.conf_required";
	
	/**
	 * These three keys describe a queue of messages stored in files: the flag says whether any
	 * wait, the count says how many, and the next id says which file is read first.
	 */
	private static final String READBACK_SMS_PENDING = "readback.sms.pending";
	private static final String READBACK_SMS_PENDING_COUNT = "readback.sms.pending.count";
	private static final String READBACK_SMS_NEXT_PENDING_ID = "readback.sms.next.pending.id";
	
	private static final String FB_LIKES_TOTAL_COUNT = "fb.likes.count";
	private static final String FB_LIKES_IS_LIKED = "fb.likes.is_liked";
	
	private static final String LAST_VERSION_CHECK_ = "lastVersionCheck_"; // to be concatenated with JalraBex address
	private static final String RECENT_VERSION_ = "recentVersion_"; 	// to be concatenated with JalraBex address
	private static final String NOTIFY_FIRMWARE_UPGRADE_SKIP_ = "Notify_FirmwareUpgrade_skip_";
	
	/**
	 * Listeners that receive every change forwarded from onSharedPreferenceChanged; the add method
	 * keeps each one at most once.
	 */
	private ArrayList<OnSharedPreferenceChangeListener> sharedPrefsListeners = new ArrayList<OnSharedPreferenceChangeListener>();
	

	private SharedPreferences sharedPrefs;
	
	public String getDeviceTypeSpecified() {
		
		// Returns null when no device type has been stored.
		return sharedPrefs.getString(DEVICE_TYPE, null);
	}
	
	public void setDeiviceTypeSpecified(String val) {
		sharedPrefs.edit().putString(DEVICE_TYPE, val).commit();
	}
	
	public boolean isEulaAccepted() {
		return sharedPrefs.getBoolean(EULA_ACCEPTED, false);
	}
	
	public void setEulaAccepted(boolean val){
		sharedPrefs.edit().putBoolean(EULA_ACCEPTED, val).commit();
	}
	
	public boolean isCheckForTTSInstallationEnabled(){
		// Defaults to true, as do the registration-dialog, SMS readback, status-bar popup and
		// headset-only flags, so these are on until a setter writes false.
		return sharedPrefs.getBoolean(CHECK_FOR_TTS_INSTALLATION, true);
	}
	
	public void setCheckForTTSInstallationEnabled(boolean val){
		sharedPrefs.edit().putBoolean(CHECK_FOR_TTS_INSTALLATION, val).commit();
	}
	
	public boolean isRegistrationStartupDialogEnabled() {
		return sharedPrefs.getBoolean(SHOW_REGISTRATION_DIALOG_ON_STARTUP, true);
	}
	
	public void setRegistrationStartupDialogEnabled(boolean val){
		sharedPrefs.edit().putBoolean(SHOW_REGISTRATION_DIALOG_ON_STARTUP, val).commit();		
	}
	
	public boolean isReadbackSMSEnabled(){
		return sharedPrefs.getBoolean(READBACK_SMS_ENABLED, true);
	}
	public boolean isPopupStatusbarEnabled(){
		return sharedPrefs.getBoolean(POPUP_STATUSBAR_ENABLED, true);
	}
	
	public void setReadbackSMSEnabled(boolean val){
		sharedPrefs.edit().putBoolean(READBACK_SMS_ENABLED, val).commit();
	}
	
	public void setPopupStatusbarEnabled(boolean val){
		sharedPrefs.edit().putBoolean(POPUP_STATUSBAR_ENABLED, val).commit();
	}
	
	public boolean isReadbackHSOnlyEnabled(){
		return sharedPrefs.getBoolean(READBACK_HS_ONLY, true);
	}
	
	public void setReadbackHSOnly(boolean val){
		sharedPrefs.edit().putBoolean(READBACK_HS_ONLY, val).commit();
	}
	
	public boolean isReadbackSMSConfirmationRequired(){
		return sharedPrefs.getBoolean(READBACK_SMS_CONF_REQUIRED, false);
	}
	
	public float getReadbackSpeechRate(){
		// The rate is kept as a string; for the default "100", Integer.valueOf gives 100, which is
		// widened to 100.0f on return. A stored value that is not a decimal integer makes this
		// throw NumberFormatException.
		String val = sharedPrefs.getString(READBACK_SPEED, "100");
		return Integer.valueOf(val);
	}
	
	public void setReadbackSMSConfirmationRequired(boolean val){
		sharedPrefs.edit().putBoolean(READBACK_SMS_CONF_REQUIRED, val).commit();
	}
	
	public boolean isReadbackSMSPending(){
		return sharedPrefs.getBoolean(READBACK_SMS_PENDING, false);
	}

	public void setReadbackSMSPending(boolean val){
		sharedPrefs.edit().putBoolean(READBACK_SMS_PENDING, val).commit();
	}
	
	public int getPendingSMSCount(){
		return sharedPrefs.getInt(READBACK_SMS_PENDING_COUNT, 0);
	}
	
	public void setPendingSMSCount(int val){
		sharedPrefs.edit().putInt(READBACK_SMS_PENDING_COUNT, val).commit();
	}
	
	public int getFBLikesCount(){
		return sharedPrefs.getInt(FB_LIKES_TOTAL_COUNT, 0);
	}
	
	public void setFBLikesCount(int val){
		sharedPrefs.edit().putInt(FB_LIKES_TOTAL_COUNT, val).commit();
	}
	
	public boolean getFBLikesAlreadyLiked(){		
		return sharedPrefs.getBoolean(FB_LIKES_IS_LIKED, false);
	}
	
	public void setFBLikesAlreadyLiked(boolean val){		
		 sharedPrefs.edit().putBoolean(FB_LIKES_IS_LIKED, val).commit();
	}
	
	public int getNextPendingSMSId(){
		return sharedPrefs.getInt(READBACK_SMS_NEXT_PENDING_ID, 0);
	}
	
	public void setNextPendingSMSId(int val){
		sharedPrefs.edit().putInt(READBACK_SMS_NEXT_PENDING_ID, val).commit();
	}
	
	
	public void setLastTimeVersionCheck(long time, String addressJalraBex){		
		 // The address is appended to the prefix, so each device keeps its own timestamp; a device
		 // never checked reads back 0.
		 sharedPrefs.edit().putLong(LAST_VERSION_CHECK_+addressJalraBex, time).commit();
	}
	
	public long getLastTimeVersionCheck(String addressJalraBex){		
		return sharedPrefs.getLong(LAST_VERSION_CHECK_+addressJalraBex, 0);
	}
	
	public void setFirmwareVersionFromXML(float optimalVersion, String addressJalraBex){		
		 // Stored under the recentVersion_ prefix plus the address; getFirmwareVersion reads the
		 // same key and gives 0 when nothing was saved for that device.
		 sharedPrefs.edit().putFloat(RECENT_VERSION_+addressJalraBex, optimalVersion).commit();
	}
	
	public float getFirmwareVersion(String addressJalraBex){		
		return sharedPrefs.getFloat(RECENT_VERSION_+addressJalraBex, 0);
	}
	
	public void skipFirmwareUpgrade(boolean skipNotification, String addressJalraBex){		
		 // True means skip the upgrade notice for this device; toSkipFirmwareUpgrade returns false
		 // for a device with no entry.
		 sharedPrefs.edit().putBoolean(NOTIFY_FIRMWARE_UPGRADE_SKIP_+addressJalraBex, skipNotification).commit();
	}
	
	public boolean toSkipFirmwareUpgrade(String addressJalraBex){		
		return sharedPrefs.getBoolean(NOTIFY_FIRMWARE_UPGRADE_SKIP_+addressJalraBex, false);
	}
	
	/**
	 * Loads the default shared preferences and listens for their changes.
	 * @param context
	 */
	public Prefs(Context context) {
		// The default preferences are shared across the app, so values written through any Prefs
		// instance are read by all the others.
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Registering here lets changes made anywhere in the app reach this object's listeners.
		sharedPrefs.registerOnSharedPreferenceChangeListener(this);
	}
	
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Points the field at the object that reported the change, then notifies listeners in the
		// order they were added.
		sharedPrefs = sharedPreferences;
		Iterator<OnSharedPreferenceChangeListener> prefIterator = 
			sharedPrefsListeners.iterator();
		while (prefIterator.hasNext()){
			OnSharedPreferenceChangeListener prefListener = 
				prefIterator.next();
			prefListener.onSharedPreferenceChanged(sharedPreferences, key);
		}
		
		
	}

	
	public void onUpgrade(int oldVersion, int newVersion) {
		// currently no upgrade functions are needed
	}
	
	

	

	public void addOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) {
		// Uses equals, so adding the same listener twice leaves one entry, and it is notified once
		// per change.
		if (!sharedPrefsListeners.contains(l)){
			sharedPrefsListeners.add(l);
		}
		
	}

	public void removeOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) {
		// Removing a listener that was never added does nothing.
		if (sharedPrefsListeners.contains(l)){
			sharedPrefsListeners.remove(l);
		}		
	}

	
}
