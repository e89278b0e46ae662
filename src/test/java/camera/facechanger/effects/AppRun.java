package camera.facechanger.effects;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.parse.ParseTestHooks;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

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
		// Each test starts with fresh Parse state.
		ParseTestHooks.reset();
	}

	/** Waits for the app's plain background threads (named Thread-N) to end. */
	public static void awaitThreads() {
		// Work run on the looper may start new threads, so later rounds join those too.
		for (int round = 0; round < 3; round++) {
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				// Only unnamed threads, as the app starts them. The current thread is skipped so
				// it does not join itself.
				if (thread.getName().matches("Thread-\\d+") && thread != Thread.currentThread()) {
					try {
						// At most 20 s per thread, so a stuck thread cannot hang the test for
						// good.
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

	/** A press on the button, then time for its animation and what it starts. */
	public static void tapButton(Activity activity, int id) {
		tap(activity.findViewById(id));
		// 1500 ms of clock covers the button's animation.
		wait(1500);
	}

	/** Lets the clock run, so animations end and delayed work runs. */
	public static void wait(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	public static <T extends Activity> ActivityController<T> start(Class<T> activityClass, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).create();
		// The create step's threads finish before start and resume, as on a device.
		awaitThreads();
		controller.start().postCreate(null).resume().visible().topActivityResumed(true);
		// The host gives no window focus, so it is reported here.
		controller.get().onWindowFocusChanged(true);
		awaitThreads();
		return controller;
	}

	/** Idles the main looper until the condition holds: Parse answers from its own threads. */
	public static void waitUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// At most 200 polls 50 ms apart, about 10 s. It returns even if the condition never holds,
		// so callers must check it.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
			idle();
		}
	}

	public static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A press and release on the view, as a finger does. */
	public static void tap(View view) {
		// At (1, 1), just inside the view's corner.
		touch(view, MotionEvent.ACTION_DOWN, 1, 1);
		touch(view, MotionEvent.ACTION_UP, 1, 1);
		idle();
	}

	/** A tap on the window at the middle of where the view is laid out: it reaches what shows there. */
	public static void tapOnScreen(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Window coordinates of the view's centre. Sent to the root, so whatever lies on top there
		// gets it.
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		touch(view.getRootView(), MotionEvent.ACTION_DOWN, x, y);
		touch(view.getRootView(), MotionEvent.ACTION_UP, x, y);
		idle();
	}

	/** Touches with two fingers: (x0, y0) held and (x1, y1) as the second pointer. */
	public static void touch2(View view, int action, float x0, float y0, float x1, float y1) {
		long now = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		float[][] points = { { x0, y0 }, { x1, y1 } };
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = points[i][0];
			coords[i].y = points[i][1];
		}
		// Pointer index 1 in the action bits makes a POINTER_DOWN or POINTER_UP refer to the
		// second finger.
		MotionEvent event = MotionEvent.obtain(now, now, action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2,
				properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A finger drawn from one point to another. */
	public static void drag(View view, float fromX, float fromY, float toX, float toY) {
		touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
		// Five equal steps: from 0 to 100 gives moves at 20, 40, 60, 80 and 100.
		for (int step = 1; step <= 5; step++)
			touch(view, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 5, fromY + (toY - fromY) * step / 5);
		touch(view, MotionEvent.ACTION_UP, toX, toY);
		idle();
	}

	/**
	 * Opens the editor as the main screen does: the album's one photo is in the grid, a tap on its
	 * tile starts the editor with its path.
	 */
	public static ActivityController<camera.facechanger.effects.edit.EditActivity> openEditor() {
		return openEditor(start(MainActivity.class, new Intent()).get(), 0);
	}

	public static ActivityController<camera.facechanger.effects.edit.EditActivity> openEditor(MainActivity main,
			int position) {
		registerTutorialClips();
		android.widget.GridView grid = (android.widget.GridView) main.findViewById(com.yellowsmile.facechanger.R.id.gridview);
		// The tile must be laid out, or getChildAt returns null.
		grid.performItemClick(grid.getChildAt(position), position, position);
		Intent edit = org.robolectric.Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
		ActivityController<camera.facechanger.effects.edit.EditActivity> editor = start(
				camera.facechanger.effects.edit.EditActivity.class, edit);
		// on the device the editor sits above the main screen in its task
		org.robolectric.Shadows.shadowOf(editor.get()).setIsTaskRoot(false);
		return editor;
	}

	/** The host's media player knows only the clips it is told of: the editor's tutorials. */
	public static void registerTutorialClips() {
		for (String clip : new String[] { "move_anim", "deform_anim" }) {
			Uri uri = Uri.parse("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/raw/" + clip);
			// Each clip is 1000 ms long, with no preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
					new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
	}

	/** Writes a PNG photo of one colour. */
	public static File photo(File dir, String name, int width, int height, int color) throws IOException {
		dir.mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality value has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	public static File album() {
		return MainActivity.getAlbumDirectory(RuntimeEnvironment.getApplication(),
				"Face Changer Camera Effects", false);
	}

	/**
	 * The device's media store, which the host lacks: a picked picture's row names its file in the
	 * DATA column, and a scanned file gets a content Uri.
	 */
	public static class MediaStoreProvider extends ContentProvider {
		public static final HashMap<Uri, String> files = new HashMap<Uri, String>();

		public static void register() {
			// Emptied so the Uri numbers start again at 1.
			files.clear();
			Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Always has the DATA column; an unknown Uri gives no rows.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			if (files.containsKey(uri))
				cursor.addRow(new Object[] { files.get(uri) });
			return cursor;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Numbered by order: the first file registered gets .../media/1.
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
