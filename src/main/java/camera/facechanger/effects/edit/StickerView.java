package camera.facechanger.effects.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * A sticker over the picture: its bitmap drawn into destRect through transformMatrix. One finger
 * drags it, two fingers scale and rotate it about their midpoint.
 */
public class StickerView extends View {
	public Bitmap bitmap;
	public Matrix transformMatrix = new Matrix();
	public RectF destRect = new RectF();
	/** Height of the editor's top bar: where the picture's surface starts in this view. */
	public int topOffset;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	/**
	 * The transform at the start of the gesture. Each move rebuilds from it, so steps do not add
	 * up.
	 */
	private final Matrix savedMatrix = new Matrix();
	private final PointF start = new PointF();
	private final PointF mid = new PointF();
	private float startDistance, startAngle;
	private boolean placed = false;
	/** 0 idle, 1 drag, 2 scale and rotate. */
	private int touchMode = 0;

	public StickerView(Context context) {
		super(context);
	}

	/** Takes a copy of the picture: the caller may recycle its own. */
	public void setImageDrawableOverriden(Bitmap picture) {
		bitmap = picture.copy(Bitmap.Config.ARGB_8888, false);
		// The bitmap's own size, so the sticker starts at one view pixel per bitmap pixel.
		destRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
		placed = false;
		centre();
		invalidate();
	}

	/** Starts in the middle of the view, once its size is known. */
	private void centre() {
		// Width is 0 before layout, so onSizeChanged calls this again. placed stops later resizes
		// from moving it back.
		if (placed || getWidth() == 0 || bitmap == null)
			return;
		// A 200x100 sticker in a 1080x1500 view is moved to (440, 700).
		transformMatrix.setTranslate((getWidth() - destRect.width()) / 2, (getHeight() - destRect.height()) / 2);
		placed = true;
	}

	/** Flips it left to right where it stands. */
	public void mirror() {
		// Scaling about the bitmap's centre before the transform flips it in place and keeps its
		// rotation and size.
		transformMatrix.preScale(-1, 1, destRect.centerX(), destRect.centerY());
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		centre();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap == null)
			return;
		canvas.save();
		canvas.concat(transformMatrix);
		canvas.drawBitmap(bitmap, null, destRect, paint);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(transformMatrix);
			start.set(event.getX(), event.getY());
			touchMode = 1;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			savedMatrix.set(transformMatrix);
			startDistance = distance(event);
			startAngle = angle(event);
			mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
			// Fingers under 10 px apart give no gesture, since dividing by so small a start
			// distance would throw the scale far off.
			touchMode = startDistance > 10f ? 2 : 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchMode == 1) {
				transformMatrix.set(savedMatrix);
				transformMatrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
			} else if (touchMode == 2 && event.getPointerCount() > 1) {
				float scale = distance(event) / startDistance;
				transformMatrix.set(savedMatrix);
				// Scale and rotation both turn about the midpoint as it was when the second finger
				// went down.
				transformMatrix.postScale(scale, scale, mid.x, mid.y);
				transformMatrix.postRotate(angle(event) - startAngle, mid.x, mid.y);
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			// Lifting one of two fingers also ends the gesture. The finger left does not drag
			// until a new down.
			touchMode = 0;
			break;
		}
		// Consumes every event, so the whole gesture stays with this view.
		return true;
	}

	private static float distance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1), y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	private static float angle(MotionEvent event) {
		// Angle of the line from pointer 0 to pointer 1. Its change since the start is the
		// rotation.
		return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
	}
}
