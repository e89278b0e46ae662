package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the Google+ share builder of Google Play services (not on Maven Central): builds
 * an ACTION_SEND intent carrying the type, the text and the link it is given.
 */
public class PlusShare {

	public static class Builder {

		private final Intent intent = new Intent(Intent.ACTION_SEND);

		public Builder(Activity activity) {
		}

		public Builder setType(String type) {
			intent.setType(type);
			return this;
		}

		public Builder setText(CharSequence text) {
			intent.putExtra(Intent.EXTRA_TEXT, text);
			return this;
		}

		public Builder setContentUrl(Uri url) {
			intent.putExtra("com.google.android.apps.plus.CONTENT_URL", url);
			return this;
		}

		public Intent getIntent() {
			return intent;
		}
	}
}
