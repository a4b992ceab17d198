/*
 * Base class for one AT command. A subclass names the command, answers the forms AtParser
 * dispatches to it and sends the command itself through execute. callback is kept for subclasses
 * to report through.
 */
package com.jalrabex.at;

/**
 * Handles one AT command of the headset link. AtParser calls handleBasicCommand for a basic
 * command ("ATL") and handleSetCommand for one with arguments ("AT+VC=1").
 */
public abstract class AtCommandHandler {
	protected AtCallback callback;

	public AtCommandHandler(AtCallback callback) {
		this.callback = callback;
	}

	public abstract String getCommand();

	public String getInvocationCommand() {
		// getCommand gives the part after AT, such as "+VC", so this returns "AT+VC".
		return "AT" + getCommand();
	}

	public AtCommandResult handleBasicCommand(String command) {
		// Both forms default to null, so a subclass overrides only the form its command uses.
		return null;
	}

	public AtCommandResult handleSetCommand(Object[] params) {
		return null;
	}

	/**
	 * Sends the command to the connected device; true when it succeeded.
	 */
	public abstract boolean execute();
}
