package com.pushwoosh;

import android.content.Context;

/**
 * Stand-in for the Pushwoosh push SDK (its served SDK needs Google Play services): there is no
 * push server, so start-up and registration do nothing.
 */
public class PushManager {

	private static PushManager instance;

	private PushManager() {
	}

	public static synchronized PushManager getInstance(Context context) {
		if (instance == null)
			instance = new PushManager();
		return instance;
	}

	public void onStartup(Context context) {
	}

	public void registerForPushNotifications() {
	}
}
