package com.ironsource.mobilcore;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the MobileCore ad network: no interstitial is ever ready, and showing one confirms
 * at once that none was shown.
 */
public final class MobileCore {

	public enum LOG_TYPE {
		PRODUCTION
	}

	public enum AD_UNITS {
		INTERSTITIAL
	}

	private MobileCore() {
	}

	public static void init(Context context, String devHash, LOG_TYPE logType, AD_UNITS... units) {
	}

	public static boolean isInterstitialReady() {
		return false;
	}

	public static void showInterstitial(Activity activity, CallbackResponse callback) {
		if (callback != null)
			callback.onConfirmation(CallbackResponse.TYPE.INTERSTITIAL_NOT_READY);
	}
}
