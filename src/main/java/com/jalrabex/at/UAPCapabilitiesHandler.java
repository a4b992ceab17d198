/*
 * Sends AT+UAPCAP and waits up to two seconds for the device's set-command reply.
 * handleSetCommand, called from elsewhere, sets the volatile flag that execute polls, and execute
 * returns it.
 */
package com.jalrabex.at;

public class UAPCapabilitiesHandler extends AtCommandHandler {
	public UAPCapabilitiesHandler(AtCallback callback) {
		super(callback);
	}

	public volatile boolean responseReceived = false;

	@Override
	public AtCommandResult handleSetCommand(Object[] params) {
		responseReceived = true;
		return null;
	}

	@Override
	public String getCommand() {
		return "+UAPCAP";
	}
	
	@Override
	public String getInvocationCommand() {
		return "AT" + getCommand();
	}

	@Override
	public boolean execute() {		
		responseReceived = false;
		this.callback.writeToConnectedDevice(getInvocationCommand());
		
		// wait for a period of time
		long timeout = System.nanoTime() + 2000000000;
		// 2,000,000,000 ns is 2 s. Thread.yield spins until the flag flips or the deadline passes.
		while(!responseReceived && System.nanoTime() < timeout )
			Thread.yield();
		
		return responseReceived;
	}
}
