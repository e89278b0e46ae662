package com.parse;

/** What the tests reach inside the Parse SDK for. */
public final class ParseTestHooks {
	private ParseTestHooks() {
	}

	/** Parse keeps static state across the tests of one sandbox: this clears it between tests. */
	public static void reset() {
		Parse.destroy();
	}

	/** A file as the server describes it: a name and the address its bytes are served at. */
	public static ParseFile savedFile(String name, String url) {
		return new ParseFile(new ParseFile.State.Builder().name(name).url(url).build());
	}
}
