package camera.facechanger.effects;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.parse.ParseReset;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;

/**
 * Runs the app as the device does: an activity is created, its start-up thread's work is waited
 * for, then it is resumed and made visible, and the main looper is idled after anything that posts
 * to it.
 */
public abstract class AppRun {

	@After
	public void resetParse() {
		ParseReset.reset();
	}

	/** Waits for the app's plain background threads (named Thread-N) to end. */
	public static void awaitThreads() {
		for (int round = 0; round < 3; round++) {
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread.getName().matches("Thread-\\d+") && thread != Thread.currentThread()) {
					try {
						thread.join(20000);
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				}
			}
			idle();
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the clock run, so animations end and delayed work runs. */
	public static void wait(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	public static <T extends Activity> ActivityController<T> start(Class<T> activityClass, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).create();
		awaitThreads();
		controller.start().postCreate(null).resume().visible().topActivityResumed(true);
		controller.get().onWindowFocusChanged(true);
		awaitThreads();
		return controller;
	}

	public static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A press and release on the view, as a finger does. */
	public static void tap(View view) {
		touch(view, MotionEvent.ACTION_DOWN, 1, 1);
		touch(view, MotionEvent.ACTION_UP, 1, 1);
		idle();
	}

	/** Writes a PNG photo of one colour. */
	public static File photo(File dir, String name, int width, int height, int color) throws IOException {
		dir.mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	public static File album() {
		return MainActivity.getAlbumDirectory(org.robolectric.RuntimeEnvironment.getApplication(),
				"Face Changer Camera Effects", false);
	}

	/**
	 * The device's media store, which the host lacks: a picked picture's row names its file in the
	 * DATA column, and a scanned file gets a content Uri.
	 */
	public static class MediaStoreProvider extends ContentProvider {
		public static final HashMap<Uri, String> files = new HashMap<Uri, String>();

		public static void register() {
			files.clear();
			Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			if (files.containsKey(uri))
				cursor.addRow(new Object[] { files.get(uri) });
			return cursor;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Uri uri = Uri.parse("content://media/external/images/media/" + (files.size() + 1));
			files.put(uri, arg);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, uri);
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
