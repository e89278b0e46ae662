package camera.facechanger.effects.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Stand-in for the device's display surface under Robolectric, whose own SurfaceView holder gives
 * no canvas and never calls back. This holder calls surfaceCreated then surfaceChanged once the
 * window is laid out and surfaceDestroyed when the view leaves the window, hands out from
 * lockCanvas a Canvas over one ARGB_8888 bitmap the size of the view (one locker at a time, as the
 * real holder), and lets a run read that bitmap: what the screen shows.
 */
@Implements(SurfaceView.class)
public class ShadowDisplaySurface extends ShadowSurfaceView {

	private final Holder holder = new Holder();
	private final Window window = new Window();

	/** A VideoView is a SurfaceView too: it gets the same surface and plays through the real code. */
	@Implements(VideoView.class)
	public static class ShadowVideoSurface extends ShadowDisplaySurface {
	}

	/** What the surface of this view shows now, or null before it is laid out. */
	public static Bitmap screenOf(SurfaceView view) {
		return ((ShadowDisplaySurface) Shadow.extract(view)).holder.screen;
	}

	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Override
	@Implementation
	protected void onAttachedToWindow() {
		realView.getViewTreeObserver().addOnPreDrawListener(window);
		realView.removeOnAttachStateChangeListener(window);
		realView.addOnAttachStateChangeListener(window);
	}

	/**
	 * As on the device: the surface comes after the window's layout pass, before it is drawn, and
	 * is destroyed when the view leaves the window.
	 */
	private class Window implements ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {
		@Override
		public boolean onPreDraw() {
			holder.laidOut(realView.getWidth(), realView.getHeight());
			return true;
		}

		@Override
		public void onViewAttachedToWindow(View view) {
		}

		@Override
		public void onViewDetachedFromWindow(View view) {
			view.getViewTreeObserver().removeOnPreDrawListener(this);
			holder.destroyed();
		}
	}

	private class Holder implements SurfaceHolder {
		private final List<Callback> callbacks = new ArrayList<Callback>();
		private final Semaphore lock = new Semaphore(1);
		volatile Bitmap screen;
		private boolean created;

		synchronized void laidOut(int width, int height) {
			if (width <= 0 || height <= 0
					|| (screen != null && screen.getWidth() == width && screen.getHeight() == height))
				return;
			lock.acquireUninterruptibly();
			screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			lock.release();
			for (Callback callback : new ArrayList<Callback>(callbacks))
				announce(callback, !created);
			created = true;
		}

		synchronized void destroyed() {
			if (!created)
				return;
			created = false;
			for (Callback callback : new ArrayList<Callback>(callbacks))
				callback.surfaceDestroyed(this);
			lock.acquireUninterruptibly();
			screen = null;
			lock.release();
		}

		private void announce(Callback callback, boolean fresh) {
			if (fresh)
				callback.surfaceCreated(this);
			callback.surfaceChanged(this, PixelFormat.RGBA_8888, screen.getWidth(), screen.getHeight());
		}

		@Override
		public synchronized void addCallback(final Callback callback) {
			callbacks.add(callback);
			if (created) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						announce(callback, true);
					}
				});
			}
		}

		@Override
		public synchronized void removeCallback(Callback callback) {
			callbacks.remove(callback);
		}

		@Override
		public Canvas lockCanvas() {
			if (screen == null)
				return null;
			lock.acquireUninterruptibly();
			// Drawing lands on the screen bitmap itself, so the last frame stays; Android keeps no
			// such promise between frames.
			return new Canvas(screen);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			// The dirty rectangle is ignored and the whole bitmap locked; Android may lock only
			// that region.
			return lockCanvas();
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			lock.release();
		}

		@Override
		public Rect getSurfaceFrame() {
			return screen == null ? new Rect() : new Rect(0, 0, screen.getWidth(), screen.getHeight());
		}

		@Override
		public boolean isCreating() {
			return false;
		}

		@Override
		public void setType(int type) {
		}

		@Override
		public void setFixedSize(int width, int height) {
		}

		@Override
		public void setSizeFromLayout() {
		}

		@Override
		public void setFormat(int format) {
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {
		}

		@Override
		public Surface getSurface() {
			// Null here; Android's holder gives the view's Surface.
			return null;
		}
	}
}
