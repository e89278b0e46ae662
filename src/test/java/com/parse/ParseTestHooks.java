package com.parse;

/** What the tests reach inside the Parse SDK for. */
public final class ParseTestHooks {
	private ParseTestHooks() {
	}

	/** Parse keeps static state across the tests of one sandbox: this clears it between tests. */
	public static void reset() {
		// Restores the delay that retryAtOnce lowers, then destroy drops the initialized state so
		// the next test starts fresh.
		ParseRequest.setDefaultInitialRetryDelay(ParseRequest.DEFAULT_INITIAL_RETRY_DELAY);
		Parse.destroy();
	}

	/** With no server answering, the SDK's retries come at once. */
	public static void retryAtOnce() {
		// A delay of 1 in place of DEFAULT_INITIAL_RETRY_DELAY.
		ParseRequest.setDefaultInitialRetryDelay(1);
	}

	/** A file as the server describes it: a name and the address its bytes are served at. */
	public static ParseFile savedFile(String name, String url) {
		// A file with a URL in its state. Its bytes are fetched from that URL, as
		// galleryHoldsPinnedImagesUnderTheirHeaders relies on.
		return new ParseFile(new ParseFile.State.Builder().name(name).url(url).build());
	}
}
