package camera.facechanger.effects.actions;

import android.graphics.Matrix;
import android.graphics.PointF;

/** A smudge: the warped 3x3 mesh (18 floats) around touchPoint, with the image matrix live then. */
public class WarpAction {
	public Matrix matrix;
	/**
	 * Nine mesh points, each x then y: 18 floats.
	 */
	public float[] mesh;
	public PointF touchPoint;

	/** Keeps its own copy: the editor goes on writing into the array it passes. */
	public void setMesh(float[] mesh) {
		// A later change to the passed array leaves the recorded smudge as it was.
		this.mesh = mesh.clone();
	}

	public void setTouchPoint(float x, float y) {
		touchPoint = new PointF(x, y);
	}
}
