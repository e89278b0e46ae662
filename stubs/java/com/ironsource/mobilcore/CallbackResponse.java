package com.ironsource.mobilcore;

/** Stand-in for the MobileCore ad network: told when an interstitial is done with. */
public interface CallbackResponse {

	enum TYPE {
		INTERSTITIAL_NOT_READY
	}

	void onConfirmation(TYPE type);
}
