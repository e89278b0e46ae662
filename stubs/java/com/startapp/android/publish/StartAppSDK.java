package com.startapp.android.publish;

import android.content.Context;

/** Stand-in for the StartApp ad network's SDK set-up: there is no network to set up. */
public final class StartAppSDK {

	private StartAppSDK() {
	}

	public static void init(Context context, String appId, boolean returnAds) {
	}
}
