/*
 * Keeps a table from command name to handler, guarded by this object's lock. For each AT line in
 * the received text, it looks up the handler by the name after AT and calls it with the line's
 * form and arguments. Registering a name again replaces its handler.
 */
package com.jalrabex.at;

import java.util.HashMap;

/**
 * Splits what the headset sends into AT commands and hands each to the handler registered under
 * its name. A command with no handler is ignored.
 */
public class AtParser {
	private final HashMap<String, AtCommandHandler> handlers = new HashMap<String, AtCommandHandler>();

	public synchronized void register(String command, AtCommandHandler handler) {
		handlers.put(command, handler);
	}

	public synchronized void unregister(String command) {
		handlers.remove(command);
	}

	/**
	 * Each command ends in CR or LF, and one read may hold several. "ATL" is the basic command
	 * "L"; "AT+VC=1" is the set command "+VC" with the arguments [1]: digits become an Integer,
	 * anything else stays a String.
	 */
	public void process(String received) {
		// Runs of CR and LF count as one separator, so "ATL\r\n" yields one command and blank
		// lines yield none.
		for (String line : received.split("[\r\n]+")) {
			line = line.trim();
			// The AT prefix matches in any case, but the lookup below uses the name as sent, so
			// "atl" looks up "l".
			if (line.length() < 3 || !line.regionMatches(true, 0, "AT", 0, 2)) {
				continue;
			}
			String body = line.substring(2);
			int eq = body.indexOf('=');
			String name = (eq < 0) ? body : body.substring(0, eq);
			AtCommandHandler handler;
			// Only the lookup holds the lock, so handlers run unlocked and may register or
			// unregister commands themselves.
			synchronized (this) {
				handler = handlers.get(name);
			}
			if (handler == null) {
				continue;
			}
			if (eq < 0) {
				handler.handleBasicCommand(name);
			} else {
				// The -1 limit keeps empty fields: "AT+X=1,,a" gives the arguments [1, "", "a"].
				String[] args = body.substring(eq + 1).split(",", -1);
				Object[] params = new Object[args.length];
				for (int i = 0; i < args.length; i++) {
					String arg = args[i].trim();
					params[i] = arg.matches("\\d+") ? Integer.valueOf(arg) : arg;
				}
				handler.handleSetCommand(params);
			}
		}
	}
}
