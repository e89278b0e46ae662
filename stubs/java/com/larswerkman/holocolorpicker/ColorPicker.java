package com.larswerkman.holocolorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Small replacement for HoloColorPicker's ColorPicker (the served 1.5 lacks the members the app
 * calls): a ring of hues; a touch on the ring picks its angle and so the colour. The angle is in
 * radians as atan2 gives it on screen (0 at the right, -pi/2 at the top), and the hue in degrees
 * is that angle, counted clockwise from the right.
 */
public class ColorPicker extends View {

	/** Tinted with the picked colour as it changes. */
	public ImageView colorPreview;

	private float angle = (float) (-Math.PI / 2);
	private int oldCenterColor;
	private boolean showOldCenterColor = true;
	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		ringPaint.setStyle(Paint.Style.STROKE);
	}

	private static int colorAt(float angle) {
		float hue = (float) Math.toDegrees(angle);
		if (hue < 0)
			hue += 360;
		return Color.HSVToColor(new float[] { hue, 1f, 1f });
	}

	public int getColor() {
		return colorAt(angle);
	}

	public void setPreviousValues(float angle) {
		this.angle = angle;
		invalidate();
	}

	public float getPreviousAngle() {
		return angle;
	}

	public void setOldCenterColor(int color) {
		oldCenterColor = color;
		invalidate();
	}

	public void setShowOldCenterColor(boolean show) {
		showOldCenterColor = show;
		invalidate();
	}

	private float outerRadius() {
		return Math.min(getWidth(), getHeight()) / 2f;
	}

	private float ringWidth() {
		return outerRadius() / 4f;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		int[] hues = new int[7];
		for (int i = 0; i < hues.length; i++)
			hues[i] = Color.HSVToColor(new float[] { (i * 60) % 360, 1f, 1f });
		ringPaint.setShader(new SweepGradient(w / 2f, h / 2f, hues, null));
		ringPaint.setStrokeWidth(ringWidth());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		float ringRadius = outerRadius() - ringWidth() / 2;
		canvas.drawCircle(cx, cy, ringRadius, ringPaint);
		float centerRadius = outerRadius() / 2;
		centerPaint.setColor(getColor());
		canvas.drawCircle(cx, cy, centerRadius, centerPaint);
		if (showOldCenterColor) {
			centerPaint.setColor(oldCenterColor);
			canvas.drawArc(cx - centerRadius, cy - centerRadius, cx + centerRadius, cy + centerRadius, 90, 180,
					true, centerPaint);
		}
		centerPaint.setColor(Color.WHITE);
		canvas.drawCircle(cx + (float) Math.cos(angle) * ringRadius, cy + (float) Math.sin(angle) * ringRadius,
				ringWidth() / 2, centerPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
		float distance = (float) Math.sqrt(dx * dx + dy * dy);
		boolean onRing = distance <= outerRadius() && distance >= outerRadius() - ringWidth();
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !onRing)
			return false;
		angle = (float) Math.atan2(dy, dx);
		if (colorPreview != null)
			colorPreview.setColorFilter(getColor());
		invalidate();
		return true;
	}
}
