/*
 * Robolectric tests of the main screen. Each test writes pictures into the album with the shared
 * AppRun helpers, starts MainActivity, then drives the photo grid, its buttons and the popups, and
 * checks the adapter, the views, the latest toast and the intents the activity started. launch()
 * fills the main and grid fields, so it must run after the pictures are written and before any
 * gesture helper. Popups are read as children of the mask layer, so an empty mask layer means no
 * popup is open.
 */
package camera.facechanger.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;

import camera.facechanger.effects.edit.EditActivity;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.yellowsmile.facechanger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppRun {

	/**
	 * Set by launch(). Every helper below reads it, so each one needs launch() to have run first.
	 */
	private MainActivity main;
	private GridView grid;

	/**
	 * Tests that want tiles write their pictures before this call, because the grid already holds
	 * the album's pictures when the activity has started.
	 */
	private void launch() {
		main = start(MainActivity.class, new Intent()).get();
		grid = (GridView) main.findViewById(R.id.gridview);
	}

	private void longPress(int position) {
		// The listener is called directly, and the position is also passed as the row id.
		// getChildAt(position) matches the tile only while the grid shows from its first tile,
		// which holds for the one or two tiles these tests use.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
		idle();
	}

	private void tapTile(int position) {
		// performItemClick goes through the grid's own click listener, as a real tap on the tile
		// would.
		grid.performItemClick(grid.getChildAt(position), position, position);
		idle();
	}


	private RelativeLayout popup() {
		// The activity places each popup inside this layer.
		return (RelativeLayout) main.findViewById(R.id.mask_layer);
	}

	@Test
	public void albumPhotosFillTheGrid() throws Exception {
		photo(album(), "a.png", 200, 100, Color.RED);
		photo(album(), "b.png", 200, 100, Color.BLUE);
		launch();
		assertEquals(2, grid.getAdapter().getCount());
		// Counting the grid's children as well as the adapter's items checks that both tiles were
		// laid out, not only listed.
		assertEquals(2, grid.getChildCount());
		assertEquals(View.GONE, main.findViewById(R.id.banner_frame).getVisibility());
	}

	@Test
	public void emptyAlbumShowsTheBanner() {
		launch();
		assertEquals(View.VISIBLE, main.findViewById(R.id.banner_frame).getVisibility());
		assertTrue(grid.getAdapter().isEmpty());
		android.widget.TextView message = (android.widget.TextView) main.findViewById(R.id.bottom_message);
		assertEquals("*Add images to gallery", message.getText().toString());
		// Index 2 of getCompoundDrawables is the right-hand drawable, so the message carries an
		// icon on its right.
		assertNotNull(message.getCompoundDrawables()[2]);
	}

	@Test
	public void lifecycleWaitsForTheSetupThread() throws Exception {
		// the setup thread is held where it reads the preferences, as a slow disk may hold it
		final Object preferencesLock = Class.forName("android.app.ContextImpl");
		// held opens once the blocking thread owns the monitor; created opens once create() has
		// returned.
		final CountDownLatch held = new CountDownLatch(1), created = new CountDownLatch(1);
		new Thread(() -> {
			synchronized (preferencesLock) {
				held.countDown();
				try {
					created.await();
					// After create() returns, the monitor is kept 300 ms longer, so start()
					// through destroy() run while it is still taken.
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
			}
		}, "slow-disk").start();
		// Without this wait, create() could run before the monitor is taken, and the test would
		// hold nothing up.
		held.await();
		org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric
				.buildActivity(MainActivity.class, new Intent()).create();
		created.countDown();
		controller.start().resume().pause().stop().destroy();
		// the resume counted towards the rate popup, and the count was kept
		assertEquals(1, controller.get().preferences.getInt("showRateCount", 0));
	}

	@Test
	public void adLookupErrorsKeepTheScreenOpen() throws Exception {
		launch();
		for (String className : new String[] { "GalleryAds", "MoreAppsLinks" }) {
			ParseObject object = new ParseObject(className);
			object.put("link", "https://example.org");
			// Each object is pinned under its class name, so each query has a local row to look
			// at.
			object.pin(className);
		}
		ParseQuery<ParseObject> ads = ParseQuery.getQuery("GalleryAds").whereMatches("link", "x", "q");
		ParseQuery<ParseObject> links = ParseQuery.getQuery("MoreAppsLinks").whereMatches("link", "x", "q");
		// Both loaders get the prepared queries instead of building their own, so the test can
		// watch isRunning on the same objects.
		main.loadGalleryAds(ads);
		main.loadMoreAppsLinks(links);
		waitUntil(() -> !ads.isRunning() && !links.isRunning());
		// After both queries stop, the sleep and idle() give whatever their results trigger time
		// to run before isFinishing() is checked.
		Thread.sleep(200);
		idle();
		assertFalse(main.isFinishing());
	}

	@Test
	public void tapOnPhotoOpensTheEditor() throws Exception {
		File a = photo(album(), "a.png", 200, 100, Color.RED);
		launch();
		tapTile(0);
		Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
		// The editor receives the tile's absolute path in the photo_path extra.
		assertEquals(a.getAbsolutePath(), edit.getStringExtra("photo_path"));
	}

	@Test
	public void tapOnUnreadableFileSaysSo() throws Exception {
		// A 50-byte file that is not an image still becomes the tile at position 0. The failure
		// shows only when that tile is tapped.
		FileOutputStream out = new FileOutputStream(new File(album(), "tiny.png"));
		out.write(new byte[50]);
		out.close();
		launch();
		tapTile(0);
		assertEquals("Could not load file!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void selectionModeTogglesAndEnds() throws Exception {
		photo(album(), "a.png", 200, 100, Color.RED);
		photo(album(), "b.png", 200, 100, Color.BLUE);
		launch();
		EffectsHelper adapter = (EffectsHelper) grid.getAdapter();

		// The long press selects tile 0 and starts selection mode, so the next tap selects a tile
		// instead of opening the editor.
		longPress(0);
		tapTile(1);
		assertEquals(2, adapter.getSelectedItems().size());
		// Child 1 of a tile's layout is its selection mark, and visible means selected.
		assertEquals(View.VISIBLE, ((android.view.ViewGroup) grid.getChildAt(1)).getChildAt(1).getVisibility());
		tapTile(0);
		tapTile(1);
		assertTrue(adapter.getSelectedItems().isEmpty());
		assertEquals(View.INVISIBLE, ((android.view.ViewGroup) grid.getChildAt(1)).getChildAt(1).getVisibility());
		// With the last tile deselected, a tap opens the editor again, so emptying the selection
		// ends the mode.
		tapTile(0);
		assertNotNull(shadowOf(main).getNextStartedActivityForResult());

		longPress(1);
		// The add button ends selection mode and clears the selection.
		tapButton(main, R.id.add_button);
		assertTrue(adapter.getSelectedItems().isEmpty());
		longPress(1);
		// Back during selection mode only clears it. The mask layer stays empty, so no exit popup
		// opens.
		main.onBackPressed();
		assertTrue(adapter.getSelectedItems().isEmpty());
		assertEquals(0, popup().getChildCount());
	}

	@Test
	public void shareSendsTheSelectedPhotos() throws Exception {
		File a = photo(album(), "a.png", 200, 100, Color.RED);
		photo(album(), "b.png", 200, 100, Color.BLUE);
		launch();
		// The test does not fix the adapter's order of a and b, so it finds a's position first.
		int first = ((EffectsHelper) grid.getAdapter()).getPhotoItem(0).path.equals(a.getAbsolutePath()) ? 0 : 1;
		longPress(first);
		tapButton(main, R.id.share_btn_wrapper);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		// The chooser wraps the real send intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// Only the selected picture is sent, though the album holds two.
		assertEquals(1, uris.size());
		assertEquals(Uri.fromFile(a), uris.get(0));
	}

	@Test
	public void deleteAsksThenDeletes() throws Exception {
		File a = photo(album(), "a.png", 200, 100, Color.RED);
		launch();
		longPress(0);
		tapButton(main, R.id.delete_button_wrapper);
		// No closes the popup and keeps the file.
		tap(popup().findViewById(R.id.button_no));
		assertTrue(a.exists());
		assertEquals(0, popup().getChildCount());

		// The selection survives the No, since delete is tapped again without a new long press.
		tapButton(main, R.id.delete_button_wrapper);
		tap(popup().findViewById(R.id.button_yes));
		wait(1500);
		// Deleting the last picture returns the screen to its empty state: the banner is shown and
		// the add-images message is back.
		assertFalse(a.exists());
		assertTrue(grid.getAdapter().isEmpty());
		assertEquals(View.VISIBLE, main.findViewById(R.id.banner_frame).getVisibility());
		assertEquals("*Add images to gallery",
				((android.widget.TextView) main.findViewById(R.id.bottom_message)).getText().toString());
	}

	@Test
	public void saveToGalleryCopiesIntoThePublicAlbum() throws Exception {
		photo(album(), "a.png", 200, 100, Color.RED);
		launch();
		longPress(0);
		tapButton(main, R.id.save_to_gallery_btn_wrapper);
		// A second tap with the same selection saves another copy. The existing a.png makes that
		// copy a(1).png rather than overwriting it.
		tapButton(main, R.id.save_to_gallery_btn_wrapper);
		File gallery = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"Face Changer Camera Effects");
		// More than 100 bytes means real image data was written, not an empty file.
		assertTrue(new File(gallery, "a.png").length() > 100);
		assertTrue(new File(gallery, "a(1).png").length() > 100);
		assertEquals("Image(s) saved to gallery!", ShadowToast.getTextOfLatestToast());
	}

	/** The editor, opened for a result, comes back with back pressed and nothing edited. */
	private void editAndReturn() {
		ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
		// 17 is the request code the main screen uses when it opens the editor. A cancelled result
		// with no data is what back in the editor returns.
		assertEquals(17, edit.requestCode);
		shadowOf(main).receiveResult(edit.intent, Activity.RESULT_CANCELED, null);
		idle();
	}

	@Test
	public void cameraPhotoGoesThroughTheEditorIntoTheGrid() throws Exception {
		Intent capture = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
		camera.activityInfo = new android.content.pm.ActivityInfo();
		camera.activityInfo.packageName = "camera.app";
		camera.activityInfo.name = "camera.app.Capture";
		// A resolvable activity for ACTION_IMAGE_CAPTURE is registered so the main screen finds a
		// camera to start.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(capture, camera);
		MediaStoreProvider.register();
		launch();
		for (String expected : new String[] { "captured.png", "captured_1.png" }) {
			// The button is made visible before each tap, so the tap does not depend on its state
			// at launch.
			main.findViewById(R.id.camera_btn).setVisibility(View.VISIBLE);
			tapButton(main, R.id.camera_btn);
			ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
			// capturedPath is fixed when the capture starts. Because captured.png is already in
			// the album, the second capture gets captured_1.png.
			assertEquals(new File(album(), expected).getAbsolutePath(), MainActivity.capturedPath);
			// The test writes the picture the camera app would have saved at that path, then
			// reports success, which opens the editor.
			photo(album(), expected, 200, 100, Color.GREEN);
			shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
			idle();
			editAndReturn();
		}
		// Both captures, each passed through the editor, end up as tiles.
		assertEquals(2, grid.getAdapter().getCount());
	}

	@Test
	public void galleryPickIsCopiedEditedAndAdded() throws Exception {
		MediaStoreProvider.register();
		File picked = photo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "dcim"), "pick.jpg", 200,
				100, Color.YELLOW);
		Uri row = Uri.parse("content://media/external/images/media/7");
		// Row 7 of the media store provider maps to the picked file's path, which lies outside the
		// album.
		MediaStoreProvider.files.put(row, picked.getAbsolutePath());
		launch();
		main.findViewById(R.id.gallery_btn).setVisibility(View.VISIBLE);
		tapButton(main, R.id.gallery_btn);
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(row));
		idle();
		// The pick is copied into the album under the same base name with a .png extension.
		File copy = new File(album(), "pick.png");
		assertTrue(copy.length() > 100);
		editAndReturn();
		assertEquals(copy.getAbsolutePath(), ((EffectsHelper) grid.getAdapter()).getPhotoItem(0).path);

		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/404")));
		// No idle() runs before this check, so the toast for an unknown row is already shown once
		// receiveResult returns.
		assertEquals("Something went wrong. Try again!", ShadowToast.getTextOfLatestToast());

		// a row whose provider names no file
		ShadowToast.reset();
		Uri pathless = Uri.parse("content://media/external/images/media/8");
		// This row exists, but its path is null.
		MediaStoreProvider.files.put(pathless, null);
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(pathless));
		// The toast record was reset just above, so this check cannot pass on the earlier
		// identical message.
		assertEquals("Something went wrong. Try again!", ShadowToast.getTextOfLatestToast());
	}
}
