/*
 * Exercises the editor's text tool under Robolectric. Each test opens an editor on a red photo,
 * enters text mode (mode 4) with given text, and checks the soft keyboard, the text menu shown
 * after ok, the alignment and colour buttons, the font list's shrink-to-fit, cancelling, and
 * turning the text into a sticker drawn on the display surface. startTyping sets the editor field
 * every other helper reads, so it runs first in each test. Keyboard state comes from the shadow
 * InputMethodManager and button images from the resource id of each shadow drawable.
 */
package camera.facechanger.effects.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ToggleButton;

import camera.facechanger.effects.AppRun;
import camera.facechanger.effects.fonts.FontListAdapter;
import camera.facechanger.effects.host.ShadowDisplaySurface;

import com.yellowsmile.facechanger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TextToolTest extends AppRun {

	private EditActivity editor;

	/**
	 * The mask-layer tap comes before the text button; the first test relies on the keyboard being
	 * up as soon as this returns.
	 */
	private void startTyping(String text) throws Exception {
		photo(album(), "a.png", 400, 200, Color.RED);
		editor = openEditor().get();
		tap(editor.maskLayer);
		tap(editor.findViewById(R.id.text_btn_wrapper));
		assertEquals(4, editor.mode);
		editor.editText.setText(text);
	}

	private boolean keyboardShown() {
		return shadowOf((InputMethodManager) editor.getSystemService(Context.INPUT_METHOD_SERVICE))
				.isSoftInputVisible();
	}

	/**
	 * Taps the ok inside the text edit layout, not the bottom ok (R.id.text_ok_bottom_btn), then
	 * pauses half a second for the text menu to come in.
	 */
	private void okTyping() {
		tap(editor.textEditLayout.findViewById(R.id.ok_text_btn_wrapper));
		wait(500);
	}

	/**
	 * Resolves which drawable resource an ImageView shows, so a button's on or off image is
	 * checked by resource id.
	 */
	private int resourceOf(int imageViewId) {
		return shadowOf(((ImageView) editor.findViewById(imageViewId)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void okHidesTheKeyboardAndBringsTheTextMenu() throws Exception {
		startTyping("Hello");
		assertTrue(keyboardShown());
		okTyping();
		assertFalse(keyboardShown());
		assertNotNull(editor.textMenu);
		// After ok the inline ok becomes INVISIBLE rather than GONE, and the edit button brings
		// back both it and the keyboard.
		assertEquals(View.INVISIBLE, editor.textEditLayout.findViewById(R.id.ok_text_btn_wrapper).getVisibility());

		editor.findViewById(R.id.text_edit_btn).performClick();
		assertTrue(keyboardShown());
		assertEquals(View.VISIBLE, editor.textEditLayout.findViewById(R.id.ok_text_btn_wrapper).getVisibility());
	}

	@Test
	public void backKeyWhileTypingEndsItAsOkDoes() throws Exception {
		startTyping("Hello");
		// The back key goes through dispatchKeyEventPreIme, the path a key takes before the
		// keyboard handles it.
		editor.editText.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		wait(500);
		assertFalse(keyboardShown());
		assertNotNull(editor.textMenu);
	}

	@Test
	public void okOnAnEmptyFieldCancelsTheTextEdit() throws Exception {
		// With empty text, ok leaves text mode entirely: mode returns to 0, the layout is detached
		// and no text menu is made.
		startTyping("");
		okTyping();
		assertEquals(0, editor.mode);
		assertNull(editor.textEditLayout.getParent());
		assertNull(editor.textMenu);
	}

	@Test
	public void alignButtonsSetTheAlignment() throws Exception {
		startTyping("Hello");
		okTyping();
		editor.findViewById(R.id.align_mid_btn).performClick();
		// Middle alignment maps to Gravity.CENTER and right alignment to CENTER_VERTICAL | RIGHT;
		// the menu's text_align_btn takes on the chosen alignment's "on" image while the others
		// show "off".
		assertEquals(Gravity.CENTER, editor.editText.getGravity());
		assertEquals(R.drawable.align_mid_on, resourceOf(R.id.align_mid_btn));
		assertEquals(R.drawable.align_left_off, resourceOf(R.id.align_left_btn));
		assertEquals(R.drawable.align_mid_on, resourceOf(R.id.text_align_btn));
		editor.findViewById(R.id.align_right_btn).performClick();
		assertEquals(Gravity.CENTER_VERTICAL | Gravity.RIGHT, editor.editText.getGravity());
		assertEquals(R.drawable.align_mid_off, resourceOf(R.id.align_mid_btn));
		assertEquals(R.drawable.align_right_on, resourceOf(R.id.text_align_btn));
	}

	@Test
	public void colourPickerColoursTheText() throws Exception {
		startTyping("Hello");
		okTyping();
		editor.findViewById(R.id.text_color_btn).performClick();
		assertTrue(editor.colorPickerShown);
		// The picker is read through a static field on EditActivity rather than found in the view
		// tree.
		com.larswerkman.holocolorpicker.ColorPicker picker = EditActivity.colorPicker;
		float radius = picker.getWidth() / 2f;
		// A touch 4 px in from the right edge at mid height is expected to choose Color.RED;
		// cancel must leave the text white, and the same touch followed by ok must give red and
		// hide the picker.
		touch(picker, MotionEvent.ACTION_DOWN, picker.getWidth() - 4, radius);
		tap(editor.findViewById(R.id.picker_cancel_btn_wrapper));
		wait(1000);
		assertEquals(Color.WHITE, editor.editText.getCurrentTextColor());

		editor.findViewById(R.id.text_color_btn).performClick();
		touch(picker, MotionEvent.ACTION_DOWN, picker.getWidth() - 4, radius);
		tap(editor.findViewById(R.id.picker_ok_btn_wrapper));
		wait(1000);
		assertEquals(Color.RED, editor.editText.getCurrentTextColor());
		assertFalse(editor.colorPickerShown);
	}

	@Test
	public void fontListChangesTheFontAndKeepsTheTextInItsBox() throws Exception {
		// The string is long enough that the starting size cannot fit it, so the font change has
		// to shrink the text.
		startTyping("A rather long line of words that has to shrink until all of it fits inside its box");
		okTyping();
		editor.findViewById(R.id.text_style_btn).performClick();
		idle();
		assertTrue(editor.fontListShown);
		ListView list = (ListView) editor.findViewById(R.id.fonts_listview);
		FontListAdapter fonts = (FontListAdapter) list.getAdapter();
		// Three fonts are listed, and the size is captured before any is chosen.
		assertEquals(3, fonts.getCount());
		float size = editor.editText.getTextSize();

		// Clicking row 1 selects it, checks only its toggle, sets a typeface and makes the text
		// size smaller than the one captured.
		list.performItemClick(list.getChildAt(1), 1, 1);
		idle();
		assertEquals(1, fonts.selectedPosition);
		assertTrue(((ToggleButton) list.getChildAt(1).findViewById(R.id.font_toggle)).isChecked());
		assertFalse(((ToggleButton) list.getChildAt(0).findViewById(R.id.font_toggle)).isChecked());
		android.graphics.Typeface picked = editor.editText.getTypeface();
		assertNotNull(picked);
		assertTrue(editor.editText.getTextSize() < size);
		// Lays the text out again with the field's current paint over its inner width (width minus
		// the left and right compound padding) to confirm the wrapped height stays within the
		// field's max height.
		android.text.StaticLayout layout = new android.text.StaticLayout(editor.editText.getText(),
				editor.editText.getPaint(), editor.editText.getWidth() - editor.editText.getCompoundPaddingLeft()
						- editor.editText.getCompoundPaddingRight(),
				android.text.Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
		assertTrue(layout.getHeight() <= editor.editText.getMaxHeight());

		// Clicking the already selected row again keeps the very same Typeface instance.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertSame(picked, editor.editText.getTypeface());
	}

	@Test
	public void cancelDropsTheText() throws Exception {
		startTyping("Hello");
		okTyping();
		editor.findViewById(R.id.text_cancel_btn).performClick();
		wait(1000);
		assertNull(editor.textEditLayout.getParent());
		assertNull(editor.textMenu);
		assertEquals(0, editor.mode);
	}

	@Test
	public void bottomOkTurnsTheTextIntoASticker() throws Exception {
		startTyping("HELLO");
		okTyping();
		// The bottom ok turns the text into a StickerView attached to the mask layer and detaches
		// the text edit layout.
		tapOnScreen(editor.findViewById(R.id.text_ok_bottom_btn));
		wait(1000);
		StickerView sticker = editor.stickerView;
		assertSame(editor.maskLayer, sticker.getParent());
		assertNull(editor.textEditLayout.getParent());

		tap(editor.findViewById(R.id.ok_btn_wrapper));
		Bitmap screen = ShadowDisplaySurface.screenOf((SurfaceView) editor.findViewById(R.id.surfaceView));
		// Counts pure-white pixels on every second row of the whole surface snapshot; more than
		// 100 shows the white text was drawn into the picture by the ok.
		int white = 0;
		for (int x = 0; x < screen.getWidth(); x++) {
			for (int y = 0; y < screen.getHeight(); y += 2) {
				if (screen.getPixel(x, y) == Color.WHITE)
					white++;
			}
		}
		assertTrue("white letters drawn: " + white, white > 100);
	}
}
