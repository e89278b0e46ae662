package com.startapp.android.publish.splash;

/** Stand-in for the StartApp ad network: told when the splash is gone. */
public interface SplashHideListener {
	void splashHidden();
}
