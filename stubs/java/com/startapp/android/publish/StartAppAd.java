package com.startapp.android.publish;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.startapp.android.publish.model.AdPreferences;
import com.startapp.android.publish.splash.SplashConfig;
import com.startapp.android.publish.splash.SplashHideListener;

/**
 * Stand-in for the StartApp ad network: no ad is ever there, and each callback the app waits for
 * still comes, at once.
 */
public class StartAppAd implements Ad {

	public StartAppAd(Context context) {
	}

	public static void showSplash(Activity activity, Bundle savedInstanceState, SplashConfig config,
			AdPreferences preferences, SplashHideListener listener) {
		listener.splashHidden();
	}

	public void loadAd(AdEventListener listener) {
		listener.onFailedToReceiveAd(this);
	}

	public boolean showAd(AdDisplayListener listener) {
		listener.adNotDisplayed(this);
		return false;
	}
}
