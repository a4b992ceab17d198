/*
 * Handles AT command "L", sent as "ATL". Its basic handler returns null, and execute sends nothing
 * and returns false.
 */
package com.jalrabex.at;

public class AppLauncherHandler extends AtCommandHandler {
	public AppLauncherHandler(AtCallback callback) {
		super(callback);
	}

	@Override
	public String getCommand() {
		return "L";
	}

	@Override
	public String getInvocationCommand() {
		return "AT" + getCommand();
	}

	@Override
	public AtCommandResult handleBasicCommand(String command) {
		return null;
	}

	@Override
	public boolean execute() {
	    return false;
	}
}
