package camera.facechanger.effects;

import android.app.Application;

import com.parse.Parse;

/**
 * Every Parse read of the app is a local-datastore query, and the datastore must be enabled before
 * the first Parse.initialize: this runs before the activities and the service.
 */
public class FaceChangerApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// Must come before the Parse.initialize in ParseService.
		Parse.enableLocalDatastore(this);
	}
}
