package camera.facechanger.effects.actions;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

/** A committed sticker: its bitmap drawn into destRect through stickerMatrix, over imageMatrix. */
public class StickerAction {
	public Bitmap bitmap;
	public Matrix stickerMatrix;
	/**
	 * Drawn through stickerMatrix as StickerView.onDraw does.
	 */
	public RectF destRect;
	public Matrix imageMatrix;
}
