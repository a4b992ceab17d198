/*
 * Sends the +VC command and waits up to 20 seconds for the reply. It returns true only when the
 * reply's first parameter is the Integer 1.
 */
package com.jalrabex.at;

public class VoiceConfirmationHandler extends AtCommandHandler {

	public VoiceConfirmationHandler(AtCallback callback) {
		super(callback);
	}

	private volatile boolean responseReceived = false;
	private volatile boolean confirmed = false;
	
	@Override
	public AtCommandResult handleSetCommand(Object[] params) {
		// A null array, a non-Integer first value or any number other than 1 counts as not
		// confirmed.
		confirmed = (params != null && params[0] instanceof Integer && ((Integer) params[0]).intValue() == 1);
		responseReceived = true;
		return null;
	}

	@Override
	public String getCommand() {
		return "+VC";
	}

	@Override
	public boolean execute() {
		responseReceived = false;
		// Both flags are reset so a reply from an earlier run is not counted.
		confirmed = false;
		this.callback.writeToConnectedDevice(getInvocationCommand());

		// wait for a period of time
		long timeout = System.nanoTime() + 20000000000l;
		// 20,000,000,000 ns is 20 s. A timeout returns false, the same as a refusal.
		while (!responseReceived && System.nanoTime() < timeout)
			Thread.yield();

		return confirmed;
	}
}
