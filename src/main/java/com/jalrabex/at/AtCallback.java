/*
 * Lets handlers start activities and write strings or bytes to the device.
 */
package com.jalrabex.at;

import android.content.Intent;

public interface AtCallback {
	void startActivity(Intent intent);
	void writeToConnectedDevice(String toSend);
	void writeToConnectedDevice(byte[] toSend);
}
