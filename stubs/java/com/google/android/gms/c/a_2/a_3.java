package com.google.android.gms.c.a_2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the Google+ share builder, under the name the app calls it by: builds an
 * ACTION_SEND intent carrying the type, the text and the link it is given.
 */
public class a_3 {

	private final Intent intent = new Intent(Intent.ACTION_SEND);

	public a_3(Activity activity) {
	}

	public a_3 a(String type) {
		intent.setType(type);
		return this;
	}

	public a_3 a(CharSequence text) {
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return this;
	}

	public a_3 a(Uri url) {
		intent.putExtra("com.google.android.apps.plus.CONTENT_URL", url);
		return this;
	}

	public Intent a() {
		return intent;
	}
}
