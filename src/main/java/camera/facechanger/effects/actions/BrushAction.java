package camera.facechanger.effects.actions;

import android.graphics.Matrix;
import android.graphics.Path;

/** A brush stroke, in screen coordinates, with the image matrix live when it was drawn. */
public class BrushAction {
	/**
	 * Kept per stroke, because the image matrix may change after the stroke is drawn.
	 */
	public Matrix matrix;
	public int color;
	public float strokeWidth;
	public Path path;
}
