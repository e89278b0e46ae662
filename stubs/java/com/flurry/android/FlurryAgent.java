package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics SDK (the served SDK has no init(Context, String)): records
 * nothing and sends nothing.
 */
public final class FlurryAgent {

	private FlurryAgent() {
	}

	public static void init(Context context, String apiKey) {
	}

	public static void onStartSession(Context context) {
	}

	public static void onEndSession(Context context) {
	}
}
