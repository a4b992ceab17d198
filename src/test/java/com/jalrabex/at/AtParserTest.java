/*
 * Checks that AtParser sends each registered AT command to its handler, using handlers that append
 * what they receive to a shared list the assertions then read.
 */
package com.jalrabex.at;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class AtParserTest {
	/**
	 * JUnit 4 builds a new test instance per test method, so this list starts empty in each test.
	 */
	private final List<Object> calls = new ArrayList<Object>();

	private AtCommandHandler recorder(final String command) {
		return new AtCommandHandler(null) {
			public String getCommand() {
				return command;
			}

			public AtCommandResult handleBasicCommand(String basic) {
				calls.add(basic);
				return null;
			}

			public AtCommandResult handleSetCommand(Object[] params) {
				calls.add(params);
				return null;
			}

			public boolean execute() {
				return false;
			}
		};
	}

	@Test
	public void splitsOneReadIntoCommandsAndTypesTheirArguments() {
		AtParser parser = new AtParser();
		parser.register("L", recorder("L"));
		parser.register("+VC", recorder("+VC"));
		// One read mixes CRLF, CR and LF endings; expecting two calls means +XYZ, with no handler,
		// records nothing, while "1" arrives as an Integer and "on" stays a String.
		parser.process("ATL\r\nAT+VC=1,on\rAT+XYZ=3\n");
		assertEquals(2, calls.size());
		assertEquals("L", calls.get(0));
		assertArrayEquals(new Object[] { Integer.valueOf(1), "on" }, (Object[]) calls.get(1));
	}

	@Test
	public void unregisteredCommandIsIgnored() {
		AtParser parser = new AtParser();
		parser.register("+VC", recorder("+VC"));
		parser.unregister("+VC");
		parser.process("AT+VC=1\r");
		assertEquals(0, calls.size());
	}
}
