package camera.facechanger.effects.parse;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.List;

/**
 * Fills the Parse local datastore that the app reads: for each class it fetches the objects from
 * the Parse server and, on success, replaces that class's pinned objects with them (pinned under
 * the class's name). A fetch that fails keeps what was pinned. Stops itself when all are done.
 */
public class ParseService extends Service {
	/**
	 * Each name is both the queried class and the label its objects are pinned under.
	 */
	static final String[] CLASSES = { "GalleryAds", "MoreAppsLinks", "Images" };

	private int pending;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
		// Counts the classes still running; the service stops when it reaches 0.
		pending = CLASSES.length;
		for (String className : CLASSES)
			refresh(className);
		// The service is not restarted after being killed; the next start refreshes everything
		// again.
		return START_NOT_STICKY;
	}

	private void refresh(final String className) {
		ParseQuery.getQuery(className).findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(final List<ParseObject> objects, ParseException e) {
				// A failed fetch leaves what was pinned and still counts as done.
				if (e != null) {
					classDone();
					return;
				}
				ParseObject.unpinAllInBackground(className, new DeleteCallback() {
					@Override
					public void done(ParseException e) {
						// Pins only after the unpin has finished. Errors of either step are
						// ignored and the class still counts as done.
						ParseObject.pinAllInBackground(className, objects, new SaveCallback() {
							@Override
							public void done(ParseException e) {
								classDone();
							}
						});
					}
				});
			}
		});
	}

	/** Callbacks come on the main thread, one at a time. */
	private void classDone() {
		pending--;
		if (pending == 0)
			stopSelf();
	}
}
