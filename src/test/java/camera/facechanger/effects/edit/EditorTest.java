/*
 * Tests of the photo editor. Each test writes a picture to the album, opens EditActivity through
 * AppRun.openEditor, and closes the first-use move tutorial with a tap on the mask layer before
 * using any tool. Gestures are synthetic touches on the container view, given in container
 * coordinates. Results are read back as pixels of the surface view through ShadowDisplaySurface.
 * The fixed 360dp-wide xhdpi screen makes the surface 720 px wide, so the pixel positions used
 * here stay fixed.
 */
package camera.facechanger.effects.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import camera.facechanger.effects.AppRun;
import camera.facechanger.effects.host.ShadowDisplaySurface;

import com.yellowsmile.facechanger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditorTest extends AppRun {

	private EditActivity editor;
	/**
	 * The file being edited, kept for the size and content checks after saving.
	 */
	private File photo;
	/**
	 * Touches for every tool go to this view.
	 */
	private View container;

	private void open() throws Exception {
		// A 400x200 picture fits the 720 px surface at 720x360.
		open(photo(album(), "a.png", 400, 200, Color.RED));
	}

	private void open(File picture) {
		photo = picture;
		editor = openEditor().get();
		container = editor.findViewById(R.id.container);
		// the first-use move tutorial is closed by a tap
		tap(editor.maskLayer);
	}

	private Bitmap screen() {
		return ShadowDisplaySurface.screenOf((SurfaceView) editor.findViewById(R.id.surfaceView));
	}

	/** A screen pixel, in the container's coordinates. */
	private int pixel(float x, float y) {
		// The surface starts below the top bar, so the bar's height is taken off y. x needs no
		// shift.
		return screen().getPixel((int) x, (int) (y - editor.topBarHeight));
	}


	@Test
	public void photoIsFittedToTheSurface() throws Exception {
		open();
		Bitmap screen = screen();
		// 360dp at xhdpi's 2x density is 720 px.
		assertEquals(720, screen.getWidth());
		// 400x200 fitted to 720 wide: 720x360, centred vertically on black
		int middle = screen.getHeight() / 2;
		assertEquals(Color.RED, screen.getPixel(360, middle));
		// The picture spans middle-180 to middle+180, so 170 above the middle is inside it and 190
		// above is the black border.
		assertEquals(Color.RED, screen.getPixel(2, middle - 170));
		assertEquals(Color.BLACK, screen.getPixel(360, middle - 190));
	}

	@Test
	public void undecodablePhotoSaysSoAndCloses() throws Exception {
		photo = new File(album(), "broken.png");
		// The album folder is made here because the file is written directly rather than through
		// photo().
		album().mkdirs();
		java.io.FileOutputStream out = new java.io.FileOutputStream(photo);
		out.write(new byte[500]);
		out.close();
		editor = openEditor().get();
		// A picture that cannot be decoded closes the editor at once and shows a toast.
		assertTrue(editor.isFinishing());
		assertEquals("Could not load file!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void brushStrokePaintsAndUndoRedoStepThrough() throws Exception {
		open();
		float y = editor.topBarHeight + screen().getHeight() / 2;
		tapButton(editor, R.id.brush_btn_wrapper);
		// The brush button opens the brush menu, and the tap on the mask layer closes it before
		// drawing.
		assertTrue(editor.brushMenuShown);
		tap(editor.maskLayer);
		assertFalse(editor.brushMenuShown);

		drag(container, 300, y, 600, y);
		// The stroke from 300 to 600 paints with the black brush over the red picture.
		assertEquals(Color.BLACK, pixel(450, y));
		assertFalse(editor.undoDisabled);
		// After one edit, undo is available, and redo stays off until something is undone.
		assertTrue(editor.redoDisabled);

		tapButton(editor, R.id.undo_btn_wrapper);
		assertEquals(Color.RED, pixel(450, y));
		assertTrue(editor.undoDisabled);
		assertFalse(editor.redoDisabled);

		tapButton(editor, R.id.redo_btn_wrapper);
		assertEquals(Color.BLACK, pixel(450, y));
		assertTrue(editor.redoDisabled);
	}

	@Test
	public void backWithEditsSavesOverThePhoto() throws Exception {
		open();
		long before = photo.length();
		float y = editor.topBarHeight + screen().getHeight() / 2;
		tapButton(editor, R.id.brush_btn_wrapper);
		tap(editor.maskLayer);
		drag(container, 300, y, 600, y);
		editor.onBackPressed();
		// awaitThreads() lets the save finish before the file is read back.
		awaitThreads();
		assertTrue(editor.isFinishing());
		Bitmap saved = BitmapFactory.decodeFile(photo.getAbsolutePath());
		// The saved picture has the surface's 720 px width, not the photo's 400.
		assertEquals(720, saved.getWidth());
		assertNotEquals(before, photo.length());
	}

	private float middle() {
		// The vertical centre of the surface in container coordinates, where the picture's middle
		// row lies.
		return editor.topBarHeight + screen().getHeight() / 2;
	}

	@Test
	public void moveDragsPinchScalesAndRotates() throws Exception {
		open();
		float y = middle();
		assertEquals(Color.RED, pixel(50, y));
		// The editor starts with the move tool. Dragging 100 px right shifts the picture, leaving
		// black at x 50 and red at 150.
		drag(container, 300, y, 400, y);
		assertEquals(Color.BLACK, pixel(50, y));
		assertEquals(Color.RED, pixel(150, y));

		touch(container, MotionEvent.ACTION_DOWN, 300, y);
		// The second finger comes down at (400, y), so the fingers are 100 px apart along x.
		touch2(container, MotionEvent.ACTION_POINTER_DOWN, 300, y, 400, y);
		// The second finger moves to (300, y+200), so the vector between the fingers goes from
		// (100, 0) to (0, 200): twice the length and a quarter turn.
		touch2(container, MotionEvent.ACTION_MOVE, 300, y, 300, y + 200);
		touch2(container, MotionEvent.ACTION_POINTER_UP, 300, y, 300, y + 200);
		touch(container, MotionEvent.ACTION_UP, 300, y);
		float[] values = new float[9];
		editor.imageMatrix.getValues(values);
		// twice as far apart and a quarter turn: the first column is (0, 2)
		assertEquals(0f, values[android.graphics.Matrix.MSCALE_X], 0.01f);
		// MSCALE_X and MSKEW_Y hold scale times the cosine and sine of the angle: 2 times cos 90
		// degrees is 0, and 2 times sin 90 degrees is 2.
		assertEquals(2f, values[android.graphics.Matrix.MSKEW_Y], 0.01f);
		// matrixScale matches the ratio of the finger distances, 200 to 100.
		assertEquals(2f, editor.matrixScale, 0.01f);
	}

	@Test
	public void undoRedoStepThroughStrokesAndMoves() throws Exception {
		open();
		float y = middle();
		tapButton(editor, R.id.brush_btn_wrapper);
		tap(editor.maskLayer);
		drag(container, 300, y, 600, y);
		tapButton(editor, R.id.move_btn_wrapper);
		// This move shifts the picture 100 px right, so x 50 turns black.
		drag(container, 300, y + 100, 400, y + 100);
		tapButton(editor, R.id.brush_btn_wrapper);
		drag(container, 300, y + 50, 600, y + 50);
		assertEquals(Color.BLACK, pixel(50, y));
		assertEquals(Color.BLACK, pixel(550, y));
		assertEquals(Color.BLACK, pixel(450, y + 50));

		tapButton(editor, R.id.undo_btn_wrapper);
		// the second stroke and the move are gone, the first stroke stays
		assertEquals(Color.RED, pixel(50, y));
		assertEquals(Color.BLACK, pixel(450, y));
		assertEquals(Color.RED, pixel(450, y + 50));
		tapButton(editor, R.id.undo_btn_wrapper);
		assertEquals(Color.RED, pixel(450, y));
		assertTrue(editor.undoDisabled);
		// Disabling undo also swaps the button's icon to undo_disabled.
		assertEquals(R.drawable.undo_disabled,
				org.robolectric.Shadows.shadowOf(((android.widget.ImageView) editor.findViewById(R.id.undo_btn)).getDrawable()).getCreatedFromResId());

		tapButton(editor, R.id.redo_btn_wrapper);
		assertEquals(Color.BLACK, pixel(450, y));
		tapButton(editor, R.id.redo_btn_wrapper);
		assertEquals(Color.BLACK, pixel(50, y));
		// Two redos restore both steps in order, and redo is off again.
		assertEquals(Color.BLACK, pixel(450, y + 50));
		assertTrue(editor.redoDisabled);
	}

	@Test
	public void brushSlidersAndColourPicker() throws Exception {
		open();
		float y = middle();
		tapButton(editor, R.id.brush_btn_wrapper);
		View size = editor.brushMenu.findViewById(R.id.brushsizenumber);
		View bar = editor.brushMenu.findViewById(R.id.brush_bg);
		// Dragging the size knob across the whole bar sets the brush to its largest value, shown
		// as 50.
		drag(size, 0, 0, bar.getWidth(), 0);
		assertEquals("50", ((android.widget.TextView) size).getText().toString());

		editor.findViewById(R.id.pick_color).performClick();
		idle();
		com.larswerkman.holocolorpicker.ColorPicker picker = EditActivity.colorPicker;
		float radius = picker.getWidth() / 2f;
		// the right of the ring: hue 0, red
		touch(picker, MotionEvent.ACTION_DOWN, picker.getWidth() - 4, radius);
		touch(picker, MotionEvent.ACTION_UP, picker.getWidth() - 4, radius);
		// Cancel drops the picked hue and keeps the brush black.
		tapButton(editor, R.id.picker_cancel_btn_wrapper);
		assertEquals(Color.BLACK, editor.brushColor);

		editor.findViewById(R.id.pick_color).performClick();
		idle();
		picker = EditActivity.colorPicker;
		// the bottom of the ring: hue 90
		touch(picker, MotionEvent.ACTION_DOWN, radius, picker.getHeight() - 4);
		touch(picker, MotionEvent.ACTION_UP, radius, picker.getHeight() - 4);
		int picked = picker.getColor();
		assertEquals(Color.HSVToColor(new float[] { 90, 1, 1 }), picked);
		tapButton(editor, R.id.picker_ok_btn_wrapper);
		assertEquals(picked, editor.brushColor);
		// OK keeps the old colour as previousColor.
		assertEquals(Color.BLACK, editor.previousColor);

		View transparency = editor.brushMenu.findViewById(R.id.transparencynumber);
		// Dragging the transparency knob all the way sets the brush alpha to 25 of 255.
		drag(transparency, 0, 0, bar.getWidth(), 0);
		assertEquals(25, Color.alpha(editor.brushColor));
		tap(editor.maskLayer);
		drag(container, 300, y, 600, y);
		int stroke = pixel(450, y + 20);
		// At alpha 25 the stroke lays about a tenth of the hue-90 colour (about 127, 255, 0) over
		// red, giving roughly red 242 and green 25. So red stays above 200 and green lands between
		// 0 and 100.
		assertTrue(Color.red(stroke) > 200 && Color.green(stroke) > 0 && Color.green(stroke) < 100);
	}

	@Test
	public void smudgeWarpsUnderTheFinger() throws Exception {
		Bitmap halves = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		halves.eraseColor(Color.BLUE);
		// A default Paint is black, so the left half is black and the right half blue. At 720 px
		// wide the two halves meet at x 360.
		new android.graphics.Canvas(halves).drawRect(0, 0, 200, 200, new android.graphics.Paint());
		File file = new File(album(), "halves.png");
		album().mkdirs();
		java.io.FileOutputStream out = new java.io.FileOutputStream(file);
		halves.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		open(file);
		float y = middle();

		tapButton(editor, R.id.effects_btn_wrapper);
		assertTrue(editor.smudgeTutorialShown);
		tap(editor.maskLayer);
		// Closing the smudge tutorial stores first_smudge as false, so the tutorial is shown once.
		assertFalse(editor.preferences.getBoolean("first_smudge", true));
		assertEquals(Color.BLUE, pixel(366, y));
		drag(container, 360, y, 440, y);
		// Smudging from 360 to 440 drags black from the left half over x 366, while 60 px above
		// the finger's path stays blue.
		assertEquals(Color.BLACK, pixel(366, y));
		assertEquals(Color.BLUE, pixel(366, y - 60));

		tapButton(editor, R.id.undo_btn_wrapper);
		assertEquals(Color.BLUE, pixel(366, y));
		tapButton(editor, R.id.redo_btn_wrapper);
		assertEquals(Color.BLACK, pixel(366, y));
	}

	@Test
	public void savedEditShowsInItsGridTile() throws Exception {
		photo = photo(album(), "a.png", 400, 200, Color.RED);
		camera.facechanger.effects.MainActivity main = start(camera.facechanger.effects.MainActivity.class,
				new Intent()).get();
		android.widget.GridView grid = (android.widget.GridView) main.findViewById(R.id.gridview);
		Bitmap tile = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) ((android.view.ViewGroup) grid
				.getChildAt(0)).getChildAt(0)).getDrawable()).getBitmap();
		// Before the edit, the tile shows the 400x200 picture, which is wider than tall.
		assertTrue(tile.getWidth() > tile.getHeight());

		editor = openEditor(main, 0).get();
		container = editor.findViewById(R.id.container);
		// The first tap closes the move tutorial. After the brush button, the second tap closes
		// the brush menu.
		tap(editor.maskLayer);
		tapButton(editor, R.id.brush_btn_wrapper);
		tap(editor.maskLayer);
		drag(container, 300, middle(), 600, middle());
		editor.onBackPressed();
		awaitThreads();
		// the saved picture is the editor's surface, taller than wide
		tile = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) ((android.view.ViewGroup) grid
				.getChildAt(0)).getChildAt(0)).getDrawable()).getBitmap();
		assertTrue(tile.getHeight() > tile.getWidth());
		// Once the editor has saved, the tile is no longer marked as being edited.
		assertFalse(((camera.facechanger.effects.EffectsHelper) grid.getAdapter()).getPhotoItem(0).editing);
	}

	@Test
	public void backWithoutEditsJustReturns() throws Exception {
		open();
		long before = photo.length();
		editor.onBackPressed();
		awaitThreads();
		assertTrue(editor.isFinishing());
		// Without an edit, back leaves the file untouched.
		assertEquals(before, photo.length());
	}

	@Test
	public void shareAndSaveToGallery() throws Exception {
		open();
		tapButton(editor, R.id.share_btn_wrapper);
		awaitThreads();
		Intent chooser = org.robolectric.Shadows.shadowOf(editor).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// Sharing sends the photo file itself, by its file Uri.
		assertEquals(android.net.Uri.fromFile(photo),
				((java.util.ArrayList<?>) send.getParcelableArrayListExtra(Intent.EXTRA_STREAM)).get(0));

		tapButton(editor, R.id.save_to_gallery_btn_wrapper);
		awaitThreads();
		wait(200);
		File gallery = new File(android.os.Environment.getExternalStoragePublicDirectory(
				android.os.Environment.DIRECTORY_PICTURES), "Face Changer Camera Effects");
		// With nothing edited, the gallery copy has the same length as the photo.
		assertEquals(photo.length(), new File(gallery, "a.png").length());
		assertEquals("Image(s) saved to gallery!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void moveTutorialOnFirstFocusOnlyAndSideMenu() throws Exception {
		photo = photo(album(), "a.png", 400, 200, Color.RED);
		editor = openEditor().get();
		// The editor is opened without the tap that open() makes, so the move tutorial is still
		// showing as a video in the mask layer.
		assertTrue(editor.moveTutorialShown);
		assertTrue(editor.maskLayer.getChildAt(0) instanceof android.widget.VideoView);
		// back from another screen with the tutorial still open: still one tutorial
		editor.onWindowFocusChanged(false);
		editor.onWindowFocusChanged(true);
		// Regaining focus does not add a second tutorial while one is open.
		assertEquals(1, editor.maskLayer.getChildCount());
		tap(editor.maskLayer);
		assertEquals(0, editor.maskLayer.getChildCount());
		editor.onWindowFocusChanged(false);
		editor.onWindowFocusChanged(true);
		// Once the tutorial is closed, later focus changes do not show it again.
		assertEquals(0, editor.maskLayer.getChildCount());

		android.widget.ViewSwitcher showHide = (android.widget.ViewSwitcher) editor.findViewById(R.id.show_hide_menu);
		View menu = editor.findViewById(R.id.middle_menu_2);
		showHide.performClick();
		assertEquals(1, showHide.getDisplayedChild());
		// The first click switches the icon and leaves the side menu's animation filled after it
		// ends. The second click switches back and clears fillAfter.
		assertTrue(menu.getAnimation().getFillAfter());
		showHide.performClick();
		assertEquals(0, showHide.getDisplayedChild());
		assertFalse(menu.getAnimation().getFillAfter());
	}
}
