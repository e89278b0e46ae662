/*
 * Drives the photo editor's sticker tool under Robolectric. Each test opens an editor on a 400 by
 * 200 red photo, taps the mask layer and opens the sticker gallery. It then checks the gallery's
 * headers, how a placed sticker answers drags, two-finger turns and the mirror button, and what
 * ok, cancel, undo, redo and back leave on the display surface and in the saved file. open() sets
 * the editor and photo fields that every other helper reads, so it runs first in each test.
 */
package camera.facechanger.effects.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import camera.facechanger.effects.AppRun;
import camera.facechanger.effects.host.ShadowDisplaySurface;

import com.parse.ParseTestHooks;
import com.parse.ParseObject;
import com.yellowsmile.facechanger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StickerTest extends AppRun {
	/**
	 * Colour expected at the centre of the sticker in gallery position 0 once committed; the
	 * screen check compares it exactly, the saved-file check within a tolerance.
	 */
	private static final int MINION = Color.parseColor("#FDD835");

	private EditActivity editor;
	private File photo;

	/**
	 * photo is kept so the last sticker test can decode the file after back saves it; the
	 * mask-layer tap comes before any tool button is used.
	 */
	private void open() throws Exception {
		photo = photo(album(), "a.png", 400, 200, Color.RED);
		editor = openEditor().get();
		tap(editor.maskLayer);
	}

	/**
	 * Gallery contents are filled in the background, so this waits first for the adapter to exist
	 * and then for pending threads; tapping the same button again while the gallery is shown
	 * closes it, as the first test checks.
	 */
	private void openGallery() throws Exception {
		tap(editor.findViewById(R.id.object_btn_wrapper));
		waitUntil(() -> editor.stickerAdapter != null);
		awaitThreads();
	}

	/** Places the gallery's sticker at this position, as a tap on its cell does. */
	private void place(int position) {
		// A first view for the position is built and background work drained before a second view
		// for the same position is clicked, so the click comes after whatever the first bind
		// started.
		editor.stickerAdapter.getView(position, null, editor.stickerGrid);
		awaitThreads();
		editor.stickerAdapter.getView(position, null, editor.stickerGrid).performClick();
		idle();
		wait(500);
	}

	private int pixel(float x, float y) {
		Bitmap screen = ShadowDisplaySurface.screenOf((SurfaceView) editor.findViewById(R.id.surfaceView));
		// The surface snapshot begins below the top bar, so a mask-layer y is shifted up by
		// topBarHeight; x is used as given.
		return screen.getPixel((int) x, (int) (y - editor.topBarHeight));
	}

	private float centreY() {
		// The tests expect a freshly placed sticker to cover the point (360, centreY()) in
		// mask-layer coordinates.
		return editor.maskLayer.getHeight() / 2f;
	}

	@Test
	public void galleryHasAHeaderForEachFolder() throws Exception {
		open();
		openGallery();
		// Three bundled folders with two stickers each, so the adapter's 6 cells are the sum of
		// headerCounts.
		assertEquals(Arrays.asList("Minions", "Glasses", "Hats"), editor.headers);
		assertEquals(Arrays.asList(2, 2, 2), editor.headerCounts);
		assertEquals(6, editor.stickerAdapter.getCount());

		// a tap outside closes it, and it opens again the same
		tap(editor.maskLayer);
		assertFalse(editor.accessoryMenuShown);
		openGallery();
		assertEquals(Arrays.asList(2, 2, 2), editor.headerCounts);
		tap(editor.findViewById(R.id.object_btn_wrapper));
		assertFalse(editor.accessoryMenuShown);
		// Closing the gallery with its own button leaves mode 0, while the smudge button below
		// closes it and leaves mode 3.
		assertEquals(0, editor.mode);

		// the smudge tool closes it and stays the tool
		openGallery();
		tap(editor.findViewById(R.id.effects_btn_wrapper));
		assertFalse(editor.accessoryMenuShown);
		assertEquals(3, editor.mode);
	}

	@Test
	public void galleryHoldsPinnedImagesUnderTheirHeaders() throws Exception {
		open();
		// A 40 by 40 solid-green PNG is served for every request, so any sticker loaded from this
		// server draws green.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap green = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		green.eraseColor(Color.GREEN);
		green.compress(Bitmap.CompressFormat.PNG, 100, png);
		MockWebServer files = new MockWebServer();
		final byte[] picture = png.toByteArray();
		files.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				return new MockResponse().setBody(new Buffer().write(picture));
			}
		});
		files.start();
		// Pins one image under the existing header "Hats" and one under a new header "Remote"; the
		// expected lists put these headers first, Hats holding 3 (its 2 bundled plus the pinned
		// one) and Remote 1.
		for (String header : new String[] { "Hats", "Remote" }) {
			ParseObject image = new ParseObject("Images");
			image.put("header", header);
			image.put("order", 1);
			image.put("image", ParseTestHooks.savedFile(header + ".png", files.url("/files/" + header + ".png").toString()));
			image.pin("Images");
		}
		openGallery();
		assertEquals(Arrays.asList("Hats", "Remote", "Minions", "Glasses"), editor.headers);
		assertEquals(Arrays.asList(3, 1, 2, 2), editor.headerCounts);

		// the remote sticker of the new header is placed and committed like any other
		place(3);
		tap(editor.findViewById(R.id.ok_btn_wrapper));
		assertEquals(Color.GREEN, pixel(360, centreY()));
		files.shutdown();
	}

	@Test
	public void placedStickerMovesMirrorsAndCommits() throws Exception {
		open();
		openGallery();
		place(0);
		StickerView sticker = editor.stickerView;
		assertSame(editor.maskLayer, sticker.getParent());
		assertFalse(editor.accessoryMenuShown);
		assertEquals(View.GONE, editor.toolsMenu.getVisibility());

		// The drag from (300,300) to (340,260) must move the translation by exactly +40 in x and
		// -40 in y.
		float[] before = new float[9];
		sticker.transformMatrix.getValues(before);
		drag(sticker, 300, 300, 340, 260);
		float[] values = new float[9];
		sticker.transformMatrix.getValues(values);
		assertEquals(before[Matrix.MTRANS_X] + 40, values[Matrix.MTRANS_X], 0.01f);
		assertEquals(before[Matrix.MTRANS_Y] - 40, values[Matrix.MTRANS_Y], 0.01f);

		// The second pointer starts 100 px right of the first and ends 100 px above it: same
		// distance, a quarter turn, so the matrix becomes a pure rotation with MSCALE_X 0 and
		// MSKEW_Y -1.
		touch(sticker, MotionEvent.ACTION_DOWN, 300, 300);
		touch2(sticker, MotionEvent.ACTION_POINTER_DOWN, 300, 300, 400, 300);
		touch2(sticker, MotionEvent.ACTION_MOVE, 300, 300, 300, 200);
		touch(sticker, MotionEvent.ACTION_UP, 300, 300);
		sticker.transformMatrix.getValues(values);
		assertEquals(0f, values[Matrix.MSCALE_X], 0.01f);
		assertEquals(-1f, values[Matrix.MSKEW_Y], 0.01f);

		// After the quarter turn, mirroring turns MSKEW_Y from -1 to 1, the change a flip along
		// the sticker's own x axis makes to this matrix.
		tap(editor.findViewById(R.id.mirror_btn_wrapper));
		sticker.transformMatrix.getValues(values);
		assertEquals(1f, values[Matrix.MSKEW_Y], 0.01f);
	}

	@Test
	public void okDrawsTheStickerAndUndoRedoTakeItAwayAndBack() throws Exception {
		open();
		openGallery();
		place(0);
		tap(editor.findViewById(R.id.ok_btn_wrapper));
		// Ok detaches the sticker view and draws its picture into the photo at the same spot.
		assertNull(editor.stickerView.getParent());
		assertEquals(MINION, pixel(360, centreY()));

		tap(editor.findViewById(R.id.undo_btn_wrapper));
		assertEquals(Color.RED, pixel(360, centreY()));
		tap(editor.findViewById(R.id.redo_btn_wrapper));
		assertEquals(MINION, pixel(360, centreY()));

		// Back writes the edited photo over the file open() created; background threads are
		// drained before the file is decoded.
		editor.onBackPressed();
		awaitThreads();
		Bitmap saved = BitmapFactory.decodeFile(photo.getAbsolutePath());
		// The same top-bar shift as pixel() is applied, so the saved image is expected to line up
		// with the surface; only red and blue are compared, within 8 and 16.
		int drawn = saved.getPixel(360, (int) (centreY() - editor.topBarHeight));
		assertTrue(Math.abs(Color.red(drawn) - Color.red(MINION)) < 8
				&& Math.abs(Color.blue(drawn) - Color.blue(MINION)) < 16);
	}

	@Test
	public void cancelLeavesThePicture() throws Exception {
		open();
		openGallery();
		place(2);
		tap(editor.findViewById(R.id.cancel_btn_wrapper));
		// undoDisabled still being true shows cancel recorded no step, and the tools menu hidden
		// while a sticker is placed is shown again.
		assertNull(editor.stickerView.getParent());
		assertEquals(Color.RED, pixel(360, centreY()));
		assertTrue(editor.undoDisabled);
		assertNotEquals(View.GONE, editor.toolsMenu.getVisibility());
	}
}
