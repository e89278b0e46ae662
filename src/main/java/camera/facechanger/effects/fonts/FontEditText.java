package camera.facechanger.effects.fonts;

import android.content.Context;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import camera.facechanger.effects.edit.EditActivity;

import com.yellowsmile.facechanger.R;

/**
 * The text tool's field. The back key pressed while the keyboard is up ends the typing as the ok
 * button does, and after a font change the text shrinks until it fits its box.
 */
public class FontEditText extends EditText {
	private static final float MIN_TEXT_SIZE = 8f;

	private EditActivity activity;

	public FontEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setActivity(EditActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Without an activity, back keys take the normal path.
		View okButton = activity == null ? null : activity.findViewById(R.id.ok_text_btn_wrapper);
		// Acts only while the ok button shows, so back keys at other times go through unchanged.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && okButton != null
				&& okButton.getVisibility() == View.VISIBLE) {
			long now = SystemClock.uptimeMillis();
			// A release sent to the ok button, so the back key ends typing as its press does;
			// returning true keeps the key from going further.
			MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0);
			okButton.dispatchTouchEvent(up);
			up.recycle();
			return true;
		}
		return super.onKeyPreIme(keyCode, event);
	}

	/** Shrinks the text size until the text fits the width and the max height. */
	public void onFontChanged() {
		// Nothing is done before layout, when the width is 0.
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		// Bounded by the max height, not the current one, since the field may still grow.
		int height = getMaxHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
		if (width <= 0 || height <= 0)
			return;
		// A copy, so the trial sizes do not change the field's own paint.
		TextPaint paint = new TextPaint(getPaint());
		float size = getTextSize();
		// Steps of 1 px. From 48 it takes at most 40 tries. Text that fits at no size ends at 8,
		// and a size already at 8 or below stays.
		while (size > MIN_TEXT_SIZE && !fits(paint, size, width, height))
			size--;
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	private boolean fits(TextPaint paint, float size, int width, int height) {
		paint.setTextSize(size);
		CharSequence text = getText();
		StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
		if (layout.getHeight() > height)
			return false;
		// StaticLayout would break a long word across lines and still pass the height test, so
		// each word must fit the width alone.
		for (String word : text.toString().split("\\s+")) {
			if (paint.measureText(word) > width)
				return false;
		}
		return true;
	}
}
