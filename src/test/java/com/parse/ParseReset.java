package com.parse;

/** Parse keeps static state across the tests of one sandbox: this clears it between tests. */
public final class ParseReset {
	private ParseReset() {
	}

	public static void reset() {
		Parse.destroy();
	}
}
