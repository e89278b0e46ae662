/*
 * Runs a full-screen photo editor: a decoded photo is drawn onto a SurfaceView, and the user can
 * pan, pinch-zoom and rotate it, paint strokes, warp small patches, and place stickers or rendered
 * text, then save or share the result. Touches on the container reach onTouch, which branches on
 * mode: 0 changes the view matrix, 1 paints a path, 3 warps a patch. Strokes and warps collect in
 * workBitmap, a screen-sized layer, while image holds the photo in its own untransformed space; a
 * move gesture folds the layer back into image. Each committed edit appends an id to history (1
 * brush, 2 sticker, 3 warp, 4 flatten) and, for ids 1 to 3, a record to the list for its kind.
 * Undo and redo rebuild the picture from originalImage by replaying history up to historyCursor.
 */
package camera.facechanger.effects.edit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff.Mode;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.VideoView;
import android.widget.ViewSwitcher;

import camera.facechanger.effects.EffectsHelper;
import camera.facechanger.effects.MainActivity;
import camera.facechanger.effects.actions.BrushAction;
import camera.facechanger.effects.actions.StickerAction;
import camera.facechanger.effects.actions.WarpAction;
import camera.facechanger.effects.fonts.FontEditText;
import camera.facechanger.effects.fonts.FontListAdapter;
import camera.facechanger.effects.fonts.FontLoader;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.parse.FindCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.yellowsmile.facechanger.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EditActivity extends Activity implements SurfaceHolder.Callback, View.OnTouchListener {
	/**
	 * Shared by the text menu's picker and the brush color panel. Whichever of setupTextMenu or
	 * showPanel ran last owns it, and removeColorPicker reads its angle back from it.
	 */
	public static ColorPicker colorPicker;
	/**
	 * Fill painted under every redraw, and by fitBitmap around the letterboxed photo. It is static
	 * so that fitBitmap, a static method, can reach it.
	 */
	static int backgroundColor = Color.parseColor("#000000");
	int warpCursor; //track warp history when rebuilding the image
	float scale; //current pinch scale

	//current + previous brush color previews
	ImageView currentColorFill, previousColorFill;

	//sticker gallery layout + color picker layout
	RelativeLayout accessoryLayout, colorPickerLayout;

	//sticker gallery grid;
	StickyGridHeadersGridView stickerGrid;
	/**
	 * Built once the local Parse query answers. hideAccessoryMenu releases it and nulls it
	 * together with stickerGrid.
	 */
	StickerGridAdapter stickerAdapter;

	//gallery header list and count
	ArrayList<String> headers = new ArrayList<String>();
	/**
	 * Parallel to headers: entry i is the number of grid items shown under headers.get(i), in the
	 * form StickerGridAdapter receives.
	 */
	ArrayList<Integer> headerCounts = new ArrayList<Integer>();
	/**
	 * Brush alpha from the transparency slider, in the range 25 to 255; the start value of 255
	 * makes an opaque brush.
	 */
	int alpha = 255;
	int selectedIndex = -1;
	/**
	 * Index in history of the last applied action. The value -1 means nothing is applied, and an
	 * undo that reaches it shows the plain photo.
	 */
	int historyCursor = -1;
	int brushCursor = -1; //track brush history when rebuilding the image
	/**
	 * Tool in use: 0 move, 1 brush, 3 warp, 4 text editing, 5 sticker gallery open. onTouch only
	 * draws in modes 0, 1 and 3.
	 */
	public int mode = 0;
	float matrixScale = 1.0f; //scale of the image matrix after a move
	/**
	 * Set by undo. The next touch on the surface, or a sticker confirmation, then calls
	 * trimRedoHistory, so the redo tail is cut before the new action is appended.
	 */
	boolean undoPerformed = false;
	boolean brushMenuShown = false;
	boolean accessoryMenuShown = false;

	ArrayList<float[]> meshList;
	public ArrayList<Integer> history; //action ids in chronological order
	/**
	 * During an undo or redo replay, stickerCursor counts the stickerActions consumed.
	 * trimRedoHistory later keeps exactly that many.
	 */
	int stickerCursor, spareCount;

	/**
	 * The sticker or rendered text placed on screen and awaiting ok or cancel. The ok, cancel,
	 * mirror and back handlers all dereference it.
	 */
	StickerView stickerView;
	int warpMode = 0;
	int spareOffset = 0;
	int objectOffset = 0;
	float offsetX = 0.0f, offsetY = 0.0f;
	int actionStep = 1;
	ViewSwitcher showHideSwitcher; //handle show hide custom menu

	private Path brushPath; //brush path
	private ArrayList<BrushAction> brushActions; //list of brush ACTION
	private ArrayList<StickerAction> stickerActions; //list of Sticker ACTION
	private ArrayList<WarpAction> warpActions; //list of Warp ACTION
	private float lastPathX, lastPathY; //lastpointx/y for pathing

	private Paint bitmapPaint; //draw bitmap paint
	private float brushSize;
	/**
	 * Set in surfaceCreated to warpSize / 2; dragMeshPoint derives its reach radius from it.
	 */
	private float warpHalfSize; //half size of the warp area

	/**
	 * A 3x3 grid of nine points stored as x,y pairs. Point 4, at offsets 8 and 9, is the centre
	 * point that dragMeshPoint moves.
	 */
	private float[] originalMesh = new float[18]; //original mesh
	private float[] warpedMesh = new float[18]; //new mesh
	/**
	 * Touch-down point in surface coordinates, with topBarHeight already subtracted from y. It is
	 * saved with each WarpAction so replay cuts the same patch.
	 */
	float warpStartX = 0.0f, warpStartY = 0.0f; //current
	private float currentWarpX = 0.0f, currentWarpY = 0.0f;
	private float previousWarpX = 0.0f, previousWarpY = 0.0f; //previous WARP points
	ImageView yellowIndicator; //yellow arrow indicator
	ImageView menuTriangle; //menu pointer
	FontEditText editText; //edit text
	/**
	 * Height of the top bar, read in surfaceCreated. Touch y is reduced by it because the surface
	 * is laid out below that bar.
	 */
	float topBarHeight;
	FrameLayout maskLayer; //black background sticker layout

	/**
	 * A square of warpSize taken from workBitmap at touch-down. While the finger moves it is
	 * redrawn through warpedMesh.
	 */
	Bitmap warpArea; //current warp area
	/**
	 * A screen-sized bitmap wrapped by imageCanvas at load time. Undo and redo later point
	 * imageCanvas at a fresh copy of the original photo instead.
	 */
	Bitmap spareBitmap;
	Canvas imageCanvas;

	EditActivity activity;
	/**
	 * image is the photo, letterboxed to surface size by fitBitmap, in its own space. workBitmap,
	 * when not null, is a screen-space layer: the photo drawn through imageMatrix plus pending
	 * strokes, warps and stickers.
	 */
	Bitmap workBitmap, image; //draw layer + image
	/**
	 * Copy of the fitted photo before any edit. Each undo and redo rebuild starts from a copy of
	 * it.
	 */
	Bitmap originalImage;
	Canvas workCanvas;

	//move / pinch state
	Matrix imageMatrix = new Matrix();
	/**
	 * Snapshot of imageMatrix at the start of a drag or pinch. Each move event rebuilds
	 * imageMatrix from it, so changes do not pile up frame after frame.
	 */
	Matrix savedMatrix = new Matrix();
	PointF startPoint = new PointF();
	PointF pinchCenter = new PointF();
	float oldDistance = 1.0f;
	/**
	 * The value -1 means idle, 1 a one-finger drag, and 2 a two-finger pinch with rotation.
	 */
	int touchMode = -1;
	/**
	 * Degrees between the current two-finger vector and the one at pinch start; recomputed on each
	 * pinch move.
	 */
	float rotation = 0.0f;
	/**
	 * Set in onPause. The next surfaceCreated then skips reloading the photo, which keeps the
	 * edits held in memory.
	 */
	boolean paused = false;

	/**
	 * Side of the warp patch in pixels: 70 dp converted in onCreate.
	 */
	int warpSize;
	RelativeLayout brushMenu;
	View progressBar;

	/**
	 * Vectors from finger 0 to finger 1, at pinch start and now, as used by updateRotation.
	 */
	protected float startVectorX, startVectorY, currentVectorX, currentVectorY;
	BitmapFactory.Options decodeOptions;
	Canvas surfaceCanvas;
	SurfaceHolder surfaceHolder;
	String photoPath;
	public View textMenu;

	public boolean alignMenuShown, fontListShown;
	protected View textEditLayout;
	public boolean colorPickerShown; //color picker state
	public SharedPreferences preferences;

	/**
	 * brushColor already carries the slider alpha. previousColor fills the second swatch in the
	 * brush menu.
	 */
	public int brushColor, previousColor; //brush color, previous color
	private Paint brushPaint; //draw path paint
	protected int stickerCounter;
	/**
	 * Asset folder names under accessories, with Minions first if present. The gallery removes
	 * each folder it merges into a remote header and lists the rest after the remote ones.
	 */
	ArrayList<String> accessoryFolders;
	/**
	 * File names in each asset folder, keyed by folder name.
	 */
	private Map<String, String[]> accessoryFiles;

	/**
	 * Logical button states kept apart from the icons. Open menus swap both icons to disabled, and
	 * hideBrushMenu and hideAccessoryMenu restore them from these flags.
	 */
	boolean undoDisabled, redoDisabled; //undo redo buttons state
	/**
	 * Undo and redo return without doing anything while this is true; it starts false.
	 */
	private boolean historyLocked = false;
	ImageView undoButton, redoButton; //undo + redo buttons
	/**
	 * Makes back save the image before leaving. It is set by the first touch on the editing
	 * surface or by a sticker confirmation.
	 */
	boolean hasEdits = false; //has edit action
	boolean moveTutorialShown = false, smudgeTutorialShown = false; //tutorial currently shown

	LinearLayout toolsMenu, objectMenu; //tool menu + object tools

	private int textColor; //text color
	/**
	 * Hue-ring angle in radians, passed to the brush picker each time it opens and stored again by
	 * removeColorPicker.
	 */
	float previousPickerAngle = (float) (-Math.PI / 2); //previous rotation for color picker
	private boolean objectMenuShown = false;
	private boolean middleMenuShown = false;
	private LinearLayout middleMenu;

	//store a point into the flat mesh array
	private static void setMeshPoint(float[] mesh, int index, float x, float y) {
		// Point i fills slots 2i and 2i+1, so point 4 lands at slots 8 and 9.
		mesh[(index * 2) + 0] = x;
		mesh[(index * 2) + 1] = y;
	}

	// onCreate - called when the activity is first created.
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		// Must run before any ParseQuery, such as the sticker gallery's local-datastore query. The
		// two strings are passed on unchanged.
		Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
		// Holds the first_move, first_smudge and first_draw flags, which decide whether a tutorial
		// or the brush menu appears.
		preferences = getSharedPreferences("bluzarosie", MODE_PRIVATE);

		setContentView(R.layout.edit_activity);
		//pointer arrow
		yellowIndicator = (ImageView) findViewById(R.id.yellow_indicator);

		// Setup runs off the UI thread after setContentView, so the fields it fills (history,
		// paints, menus, asset lists) are not ready the moment onCreate returns.
		final Thread initEditUI = new Thread(new Runnable() {
			@Override
			public void run() {
				alignMenuShown = fontListShown = false;

				meshList = new ArrayList<float[]>();
				history = new ArrayList<Integer>();

				brushActions = new ArrayList<BrushAction>();
				stickerActions = new ArrayList<StickerAction>();
				warpActions = new ArrayList<WarpAction>();
				brushSize = 5f;
				// 70 dp in pixels, for example 140 on a 320 dpi screen.
				warpSize = dpToPx(getApplicationContext(), 70);

				surfaceHolder = ((SurfaceView) findViewById(R.id.surfaceView)).getHolder();
				// A transparent format with push buffers. Every frame is drawn by hand between
				// lockCanvas and unlockCanvasAndPost.
				surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
				surfaceHolder.addCallback(EditActivity.this);
				surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				//set draw path paint
				brushPath = new Path();
				brushPaint = new Paint();
				brushPaint.setAntiAlias(true);
				brushColor = Color.parseColor("#000000");
				textColor = Color.parseColor("#ffffff");
				previousColor = brushColor;
				brushPaint.setColor(brushColor);
				brushPaint.setStyle(Paint.Style.STROKE);
				brushPaint.setStrokeJoin(Paint.Join.ROUND);
				brushPaint.setStrokeWidth(brushSize);

				// Setup the Paint class for drawing and rendering the image
				bitmapPaint = new Paint();
				bitmapPaint.setAntiAlias(true);
				bitmapPaint.setDither(true);
				// Filtering is off, so scaled bitmap draws take the nearest pixel.
				bitmapPaint.setFilterBitmap(false);

				//handle undo and redo
				undoButton = (ImageView) findViewById(R.id.undo_btn);
				redoButton = (ImageView) findViewById(R.id.redo_btn);
				// Both buttons start disabled because history is empty.
				redoButton.setImageResource(R.drawable.redo_disabled);
				undoButton.setImageResource(R.drawable.undo_disabled);
				undoDisabled = redoDisabled = true;

				// Wires every toolbar and menu handler. The handlers read fields set above, such
				// as undoButton and maskLayer, only when a button is later touched.
				setupButtons(); //bind buttons logic

				toolsMenu = (LinearLayout) findViewById(R.id.tools_menu);
				objectMenu = (LinearLayout) findViewById(R.id.object_menu);
				//pointer arrow
				menuTriangle = (ImageView) findViewById(R.id.menu_triangle);

				middleMenu = (LinearLayout) findViewById(R.id.middle_menu_2);

				maskLayer = (FrameLayout) findViewById(R.id.colorMaskLayer);
				progressBar = findViewById(R.id.progress_bar);

				// get accessories names from assets
				accessoryFiles = new HashMap<String, String[]>();
				accessoryFolders = new ArrayList<String>();
				showHideSwitcher = (ViewSwitcher) findViewById(R.id.show_hide_menu);

				try {
					// Lists each folder under assets/accessories and the files in it. An
					// IOException stops the loop and leaves the lists as far as they got.
					for (String item : EditActivity.this.getAssets().list("accessories")) {
						String[] folderFiles = EditActivity.this.getAssets().list("accessories/" + item);
						accessoryFiles.put(item, folderFiles);
						//if contain minions then set it first
						if (item.equalsIgnoreCase("Minions")) accessoryFolders.add(0, item);
						else accessoryFolders.add(item);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Last, so touches reach onTouch only once the fields it uses are set.
				findViewById(R.id.container).setOnTouchListener(EditActivity.this);
			}
		});
		initEditUI.start();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Nothing to edit until the photo is decoded.
		if (image == null) return true;
		if (undoPerformed) trimRedoHistory(); // user begin perform edit after has perform undo
		if (!hasEdits) hasEdits = true; // user begin perform edit

		if (mode == 0) { // MOVE
			surfaceCanvas = surfaceHolder.lockCanvas();
			// handleMoveTouch may fold workBitmap into image and updates imageMatrix. The frame is
			// then drawn from image through the new matrix.
			handleMoveTouch(event, surfaceCanvas);

			// The matrix is set before the clear so the photo is drawn transformed; drawColor
			// fills the whole clip whatever the matrix.
			surfaceCanvas.setMatrix(imageMatrix);
			surfaceCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
			surfaceCanvas.drawColor(backgroundColor);
			surfaceCanvas.drawBitmap(image, 0.0f, 0.0f, bitmapPaint);
			surfaceHolder.unlockCanvasAndPost(surfaceCanvas);
		} else if (mode == 1) { //DRAW
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					// Width is applied at each stroke start, so a slider change takes effect on
					// the next stroke.
					brushPaint.setStrokeWidth(brushSize);
					surfaceCanvas = surfaceHolder.lockCanvas();
					// First brush or warp since the last move or undo: the photo is drawn through
					// imageMatrix into a screen-sized layer. The matrix is then cleared, so later
					// paths are drawn in screen coordinates.
					if (workBitmap == null) {
						workBitmap = Bitmap.createBitmap(surfaceCanvas.getWidth(), surfaceCanvas.getHeight(), Bitmap.Config.ARGB_8888);
						workCanvas = new Canvas(workBitmap);
						workCanvas.setMatrix(imageMatrix);
						workCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
						workCanvas.drawColor(backgroundColor);
						workCanvas.drawBitmap(image, 0.0f, 0.0f, bitmapPaint);
						workCanvas.setMatrix(null);
					}

					lastPathX = event.getX();
					// Shifts y into surface coordinates, since the surface starts below the top
					// bar.
					lastPathY = event.getY() - topBarHeight;

					brushPath.moveTo(lastPathX, lastPathY);

					surfaceCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
					surfaceCanvas.drawColor(backgroundColor);
					surfaceCanvas.drawBitmap(workBitmap, 0.0f, 0.0f, bitmapPaint);

					// Draw the user-based path in the form of an outline
					surfaceCanvas.drawPath(brushPath, brushPaint);
					surfaceHolder.unlockCanvasAndPost(surfaceCanvas);
					break;
				case MotionEvent.ACTION_MOVE:
					float x = event.getX();
					float y = event.getY() - topBarHeight;

					float dx = Math.abs(x - lastPathX);
					float dy = Math.abs(y - lastPathY);

					// Steps under 5 px on both axes are ignored. A larger step adds a quadratic
					// curve to the midpoint with the last point as control, which smooths the
					// line. With last point (100,100) and touch (110,104), the curve ends at
					// (105,102).
					if (dx >= 5 || dy >= 5) {
						brushPath.quadTo(lastPathX, lastPathY, (lastPathX + x) / 2, (lastPathY + y) / 2);
						lastPathX = x;
						lastPathY = y;
					}

					// Every move repaints the layer plus the live path; the path only lands in the
					// layer on up or cancel.
					surfaceCanvas = surfaceHolder.lockCanvas();

					surfaceCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
					surfaceCanvas.drawColor(backgroundColor);
					surfaceCanvas.drawBitmap(workBitmap, 0.0f, 0.0f, bitmapPaint);
					// Draw the user-based path in the form of an outline
					surfaceCanvas.drawPath(brushPath, brushPaint);
					surfaceHolder.unlockCanvasAndPost(surfaceCanvas);
					break;
				case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						surfaceCanvas = surfaceHolder.lockCanvas();

						//draw brush result to work bitmap
						Bitmap work = Bitmap.createBitmap(workCanvas.getWidth(), workCanvas.getHeight(), Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(work);

						canvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
						canvas.drawColor(backgroundColor);
						canvas.drawBitmap(workBitmap, 0.0f, 0.0f, bitmapPaint);
						canvas.drawPath(brushPath, brushPaint);

						workBitmap = work;
						// Now apply the result to the screen
						surfaceCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
						surfaceCanvas.drawColor(backgroundColor);
						surfaceCanvas.drawBitmap(workBitmap, 0.0f, 0.0f, bitmapPaint);
						surfaceHolder.unlockCanvasAndPost(surfaceCanvas);

						// Backup the draw action (path + color)
						Matrix matrix = new Matrix(imageMatrix);
						BrushAction action = new BrushAction();
						action.matrix = matrix;
						action.color = brushColor;
						action.strokeWidth = brushSize;
						action.path = new Path(brushPath);
						brushActions.add(action);
						brushPath.reset();
						// List of all the actions in chronological order
						history.add(1);
						historyCursor++;
						brushCursor++;
						// A new action enables undo and ends any pending redo.
						if (undoDisabled) {
							undoDisabled = false;
							undoButton.setImageResource(R.drawable.undo);
						}
						if (!redoDisabled) {
							redoDisabled = true;
							redoButton.setImageResource(R.drawable.redo_disabled);
						}
						break;
			}
		} else if (mode == 3) { //EFFECT
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					surfaceCanvas = surfaceHolder.lockCanvas();
					// The same lazy snapshot as in brush mode. Here the matrix is set after the
					// fill, which does not change the result because drawColor ignores the matrix.
					if (workBitmap == null) {
						workBitmap = Bitmap.createBitmap(surfaceCanvas.getWidth(), surfaceCanvas.getHeight(), Bitmap.Config.ARGB_8888);
						workCanvas = new Canvas(workBitmap);
						workCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
						workCanvas.drawColor(backgroundColor);
						workCanvas.setMatrix(imageMatrix);
						workCanvas.drawBitmap(image, 0.0f, 0.0f, bitmapPaint);
						workCanvas.setMatrix(null);
					}
					//get touch wrap
					warpStartX = event.getX();
					warpStartY = event.getY() - topBarHeight;

					currentWarpX = warpStartX;
					currentWarpY = warpStartY;
					previousWarpX = currentWarpX;
					previousWarpY = currentWarpY;

					surfaceCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
					surfaceCanvas.drawColor(backgroundColor);
					surfaceCanvas.drawBitmap(workBitmap, 0.0f, 0.0f, null);

					// Top-left corner of a warpSize square centred on the touch, clamped into the
					// surface with a 2 px margin. With warpSize 140, touch x 30 gives -40, which
					// becomes 2. On a 1080-wide surface, touch x 1050 gives 980; 980 + 140 exceeds
					// 1080, so the corner becomes 1080 - 140 - 2 = 938.
					int ffx = (int) warpStartX - warpSize / 2;
					int ffy = (int) warpStartY - warpSize / 2;

					if (ffx < 0) ffx = 2;
					if (ffy < 0) ffy = 2;
					if (ffx + warpSize > surfaceCanvas.getWidth()) ffx = surfaceCanvas.getWidth() - warpSize - 2;
					if (ffy + warpSize > surfaceCanvas.getHeight()) ffy = surfaceCanvas.getHeight() - warpSize - 2;

					// The patch is cut into a bitmap of its own, so the warp reads the unchanged
					// pixels while the layer behind stays as it was.
					warpArea = Bitmap.createBitmap(workBitmap, ffx, ffy, warpSize, warpSize);

					int index = 0;
					//x3 grid
					for (int y = 0; y <= 2; y++) {
						// Rows and columns at 0, half and the full warpSize give the 3x3 grid.
						// With warpSize 140 and ffy 50, the rows sit at 50, 120 and 190. Both
						// meshes start equal, so drawing with no drag reproduces the patch
						// unchanged.
						float fy = ffy + (warpSize * y / 2); //current vertical coordinate = begin point + step
						for (int x = 0; x <= 2; x++) {
							float fx = ffx + (warpSize * x / 2);
							setMeshPoint(originalMesh, index, fx, fy);
							setMeshPoint(warpedMesh, index, fx, fy);
							index++;
						}
					}

					surfaceHolder.unlockCanvasAndPost(surfaceCanvas);
					break;
				case MotionEvent.ACTION_MOVE:
					float[] vector = new float[2];
					vector[0] = event.getX();
					vector[1] = event.getY() - topBarHeight;

					int newx = (int) vector[0];
					int newy = (int) vector[1];
					// The centre only moves when the touch lands on a new whole pixel. The
					// previous position is kept so dragMeshPoint can size the step.
					if (currentWarpX != newx || currentWarpY != newy) {
						previousWarpX = currentWarpX;
						previousWarpY = currentWarpY;
						currentWarpX = newx;
						currentWarpY = newy;
						dragMeshPoint(vector[0], vector[1]);
					}

					surfaceCanvas = surfaceHolder.lockCanvas();

					surfaceCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
					surfaceCanvas.drawColor(backgroundColor);
					surfaceCanvas.drawBitmap(workBitmap, 0.0f, 0.0f, null);
					// drawBitmapMesh with 2x2 cells stretches warpArea over the nine points of
					// warpedMesh, on top of the unchanged layer. Nothing is stored until the
					// finger lifts.
					surfaceCanvas.drawBitmapMesh(warpArea, 2, 2, warpedMesh, 0, null, 0, bitmapPaint);

					surfaceHolder.unlockCanvasAndPost(surfaceCanvas);
					break;
				case MotionEvent.ACTION_UP:
					surfaceCanvas = surfaceHolder.lockCanvas();

					// Backup the mesh warp
					surfaceCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
					surfaceCanvas.drawColor(backgroundColor);

					// The warp is baked into a new bitmap, which becomes workBitmap, as a finished
					// stroke is.
					Bitmap work = Bitmap.createBitmap(workCanvas.getWidth(), workCanvas.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(work);

					canvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
					canvas.drawColor(backgroundColor);
					canvas.drawBitmap(workBitmap, 0.0f, 0.0f, null);

					// Apply the mesh warp to the canvas and backup it
					canvas.drawBitmapMesh(warpArea, 2, 2, warpedMesh, 0, null, 0, bitmapPaint);
					workBitmap = work;

					// Draw the result of the mesh warp to the actual screen
					surfaceCanvas.drawBitmap(workBitmap, 0.0f, 0.0f, bitmapPaint);
					surfaceHolder.unlockCanvasAndPost(surfaceCanvas);

					// add action to timeline w id 3
					historyCursor++;
					history.add(3); //only put id
					// put the paired action to the list
					WarpAction ac = new WarpAction();
					ac.matrix = new Matrix(imageMatrix);
					ac.setMesh(warpedMesh);
					ac.setTouchPoint(warpStartX, warpStartY);

					warpActions.add(ac);
					if (undoDisabled) {
						undoDisabled = false;
						undoButton.setImageResource(R.drawable.undo);
					}
					if (!redoDisabled) {
						redoDisabled = true;
						redoButton.setImageResource(R.drawable.redo_disabled);
					}
					break;
			}
		}
		return true;
	}

	/**
	 * Moves the mesh centre by a fifth of the finger's latest step, in the finger's direction, but
	 * only when the finger is within reach of the centre. With the centre at (205,205), the
	 * previous finger position (200,200) and the finger now at (210,195), dx is -10 and dy is 5,
	 * so the centre goes to (207,204).
	 */
	private void dragMeshPoint(float x, float y) {
		//get center point
		float cx = warpedMesh[8];
		float cy = warpedMesh[9];

		float dx = previousWarpX - x; //x changed value
		float dy = previousWarpY - y; //y changed value

		// The reach is 1.2 times the patch's half-diagonal. With warpSize 140, half is 70, the
		// half-diagonal is about 99, and the reach about 119 px.
		double touchDistance = Math.sqrt(((x - cx) * (x - cx)) + ((y - cy) * (y - cy)));
		//move only the center point, and only when touching near it
		if (touchDistance < (float) (1.2f * Math.sqrt((warpHalfSize * warpHalfSize) + (warpHalfSize * warpHalfSize)))) {
			originalMesh[8] = warpedMesh[8] - dx / 5.0f;
			originalMesh[9] = warpedMesh[9] - dy / 5.0f;
		}
		// From here on both mesh fields name the same array, so the next call starts from the
		// moved centre. ACTION_DOWN rewrites all nine points, which starts a new patch.
		warpedMesh = originalMesh;
	}

	/**
	 * Drops everything after the applied point so a new action can follow it. history keeps
	 * indices 0 to historyCursor, and each action list keeps as many entries as its cursor counted
	 * during the last undo or redo replay.
	 */
	private void trimRedoHistory() {
		undoPerformed = false;
		//user undo all history
		if (historyCursor < 0) {
			//clear all
			history.clear();
			brushActions.clear();
			stickerActions.clear();
			warpActions.clear();
		}

		// With the cursor at -1 the lists were just emptied, so the loops remove nothing.
		// Otherwise, for example, a history of 5 entries with cursor 2 keeps indices 0, 1 and 2
		// and drops 3 and 4.
		int index = 0;
		for (Iterator<Integer> it = history.iterator(); it.hasNext(); ) {
			it.next();
			if (index <= historyCursor) {
				index++;
				continue;
			}
			it.remove();
			index++;
		}

		index = 0;
		// stickerCursor is the count the replay used, so indices 0 to stickerCursor - 1 stay; a
		// count of 3 keeps indices 0, 1 and 2. The brush and warp loops below follow the same
		// rule.
		for (Iterator<StickerAction> it = stickerActions.iterator(); it.hasNext(); ) {
			it.next();
			if (index <= stickerCursor - 1) {
				index++;
				continue;
			}
			it.remove();
			index++;
		}

		index = 0;
		for (Iterator<BrushAction> it = brushActions.iterator(); it.hasNext(); ) {
			it.next();
			if (index <= brushCursor - 1) {
				index++;
				continue;
			}
			it.remove();
			index++;
		}

		index = 0;
		for (Iterator<WarpAction> it = warpActions.iterator(); it.hasNext(); ) {
			it.next();
			if (index <= warpCursor - 1) {
				index++;
				continue;
			}
			it.remove();
			index++;
		}
	}

	/**
	 * After a pause the bitmaps are still in memory and surfaceChanged repaints them, so only the
	 * first creation loads the photo.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (paused) {
			paused = false;
		} else {
			// Decoding and fitting run on a worker thread. onTouch ignores input until image is
			// set.
			new Thread(new Runnable() {

				@Override
				public void run() {
					// The canvas stays locked during the decode so its size can be used for
					// fitting.
					Canvas surfaceCanvas = surfaceHolder.lockCanvas();
					photoPath = getIntent().getStringExtra("photo_path");
					File f = new File(photoPath);
					decodeOptions = new BitmapFactory.Options();
					// The first pass reads only the bounds into decodeOptions. The second pass
					// decodes the pixels with the same options and no sample size, so the photo is
					// decoded at full resolution.
					decodeOptions.inJustDecodeBounds = true;
					decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
					BitmapFactory.decodeFile(f.getAbsolutePath(), decodeOptions);
					decodeOptions.inJustDecodeBounds = false;
					image = BitmapFactory.decodeFile(f.getAbsolutePath(), decodeOptions);
					// A file that does not decode is no picture: the editor says so and closes.
					if (image == null) {
						// The locked canvas is posted before returning, so the surface is not left
						// locked.
						surfaceHolder.unlockCanvasAndPost(surfaceCanvas);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), "Could not load file!", Toast.LENGTH_SHORT).show();
								finish();
							}
						});
						return;
					}

					// Letterboxes the photo into a surface-sized bitmap, so image, workBitmap and
					// the surface all share one size.
					image = fitBitmap(image, surfaceCanvas.getWidth(), surfaceCanvas.getHeight());

					surfaceCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
					// Set the background frame color
					surfaceCanvas.drawColor(backgroundColor);
					// Draw the bitmap
					surfaceCanvas.drawBitmap(image, 0.0f, 0.0f, bitmapPaint);
					spareBitmap = Bitmap.createBitmap(surfaceCanvas.getWidth(), surfaceCanvas.getHeight(), Bitmap.Config.ARGB_8888);
					imageCanvas = new Canvas(spareBitmap);

					surfaceHolder.unlockCanvasAndPost(surfaceCanvas);

					// Kept for undo and redo, which rebuild from a copy of it.
					originalImage = Bitmap.createBitmap(image);
				}
			}).start();

			// Runs on the UI thread while the worker decodes. Touch y is later shifted by the
			// height read here.
			topBarHeight = findViewById(R.id.top_bar).getHeight();
			if (yellowIndicator != null) {
				updateYellowIndicatorPosition(findViewById(R.id.move_btn_wrapper));
			}
			// Integer half of warpSize, for example 70 for 140.
			warpHalfSize = warpSize / 2;
		}
	}

	/**
	 * Repaints after a size or format change. An existing layer already holds the transformed
	 * photo and edits, so it is drawn as is; otherwise the photo is drawn through imageMatrix.
	 * Only the background shows while image is still null.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Redraw the current state on the new surface
		surfaceCanvas = surfaceHolder.lockCanvas();
		if (surfaceCanvas != null) {
			surfaceCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
			surfaceCanvas.drawColor(backgroundColor);
			if (workBitmap != null) {
				surfaceCanvas.drawBitmap(workBitmap, 0.0f, 0.0f, null);
			} else {
				if (image != null) {
					surfaceCanvas.setMatrix(imageMatrix);
					surfaceCanvas.drawBitmap(image, 0.0f, 0.0f, null);
				}
			}
			surfaceHolder.unlockCanvasAndPost(surfaceCanvas);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The move tutorial plays on focus until dismissing it stores first_move as false.
	 * moveTutorialShown keeps a second copy from starting on later focus changes.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		boolean firstMove = preferences.getBoolean("first_move", true);
		if (hasFocus && firstMove && !moveTutorialShown) {
			showMoveTutorial();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}

	/**
	 * Centres the arrow on the given tool button: the tools_menu top, plus the button's top inside
	 * it, plus half its height, less half the arrow. With menu top 100, button top 60, height 80
	 * and arrow 40, the margin is 100 + 60 + 40 - 20 = 180. The menu triangle follows only for the
	 * object and brush buttons, which open side panels.
	 */
	public void updateYellowIndicatorPosition(View v) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) yellowIndicator.getLayoutParams();
		params.topMargin = findViewById(R.id.tools_menu).getTop() + v.getTop() + v.getHeight() / 2 - yellowIndicator.getHeight() / 2;
		yellowIndicator.setLayoutParams(params);

		if (findViewById(R.id.object_btn_wrapper) == v
			|| findViewById(R.id.brush_btn_wrapper) == v) {
			//show pointer
			RelativeLayout.LayoutParams pointerParams = (RelativeLayout.LayoutParams) menuTriangle.getLayoutParams();
			pointerParams.topMargin = findViewById(R.id.tools_menu).getTop() + v.getTop() + v.getHeight() / 2 - menuTriangle.getHeight() / 2;
			menuTriangle.setLayoutParams(pointerParams);
		}
	}

	// Activity intercept of the back button. This is a key press event
	@Override
	public void onBackPressed() {
		// Back closes the topmost overlay first, in this order: tutorials, pending sticker, color
		// picker, brush menu, sticker gallery. Only when none is open does it leave the editor,
		// saving first if there are edits.
		if (moveTutorialShown) {
			moveTutorialShown = false;
			maskLayer.setOnTouchListener(null);
			maskLayer.setBackgroundColor(Color.TRANSPARENT);
			maskLayer.removeAllViews();
			preferences.edit().putBoolean("first_move", false).commit();
		} else if (smudgeTutorialShown) {
			smudgeTutorialShown = false;
			maskLayer.setOnTouchListener(null);
			maskLayer.setBackgroundColor(Color.TRANSPARENT);
			maskLayer.removeAllViews();
			preferences.edit().putBoolean("first_smudge", false).commit();
		}
		//STICKER MODE
		else if (objectMenuShown) {
			// Discards the pending sticker without adding anything to history.
			ViewParent parent = stickerView.getParent();
			((FrameLayout) parent).removeView(stickerView);
			maskLayer.setOnTouchListener(null);
			hideObjectMenu(true);
			showToolsMenu();
		} else if (colorPickerShown) { //back to brush tool
			removeColorPicker();
		} else if (brushMenuShown) {
			hideBrushMenu();
		} else if (accessoryMenuShown) {
			hideAccessoryMenu(false);
			mode = 0;
			updateYellowIndicatorPosition(findViewById(R.id.move_btn_wrapper));
		} else if (hasEdits) {

			// With edits, the image is written over photoPath as JPEG on a worker thread, and the
			// activity then finishes on the UI thread. A further thread rewrites the file from the
			// returned bitmap.
			new Thread(new Runnable() {
				@Override
				public void run() {
					final Bitmap photo = saveImage(CompressFormat.JPEG);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							EffectsHelper.onEditFinished();
							EditActivity.super.onBackPressed();
							new Thread(new Runnable() {
								@SuppressLint("NewApi")
								@Override
								public void run() {
									// Writes the bitmap at quality 100, as WEBP from API 14 on and
									// as PNG before, into a temp album folder under the same name.
									// Those bytes are then copied back over photoPath and the temp
									// file is deleted; errors in the copy are swallowed.
									File folder = MainActivity.getAlbumDirectory(getApplicationContext(), "TempFolder", false);

									File privateFile = new File(photoPath);
									String name = privateFile.getName();

									File f = new File(folder, name);
									try {
										FileOutputStream fOut = new FileOutputStream(f);
										BufferedOutputStream bos = new BufferedOutputStream(fOut);
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
											photo.compress(CompressFormat.WEBP, 100, bos);
										} else {
											photo.compress(CompressFormat.PNG, 100, bos);
										}
										bos.flush();
										bos.close();
									} catch (Exception e) {
										e.printStackTrace();
									}

									try {
										FileInputStream inStream = new FileInputStream(f);
										FileOutputStream outStream = new FileOutputStream(privateFile);
										FileChannel inChannel = inStream.getChannel();
										FileChannel outChannel = outStream.getChannel();
										inChannel.transferTo(0, inChannel.size(), outChannel);
										inStream.close();
										outStream.close();
										f.delete();
									} catch (Exception e) {
									}
								}
							}).start();
						}
					});
				}
			}).start();
		} else super.onBackPressed();
	}

	/**
	 * Returns the bitmap it writes. That is workBitmap when a layer exists; otherwise the photo is
	 * drawn through imageMatrix into a new surface-sized bitmap, and the screen is repainted,
	 * which needs the surface lock. The file at photoPath is overwritten at quality 100. A write
	 * error is only printed, and the bitmap is still returned.
	 */
	public Bitmap saveImage(CompressFormat compress) {
		Bitmap work;
		if (workBitmap != null) work = workBitmap;
		else {
			//update image for preview canvas
			surfaceCanvas = surfaceHolder.lockCanvas();
			work = Bitmap.createBitmap(surfaceCanvas.getWidth(), surfaceCanvas.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(work);
			canvas.setMatrix(imageMatrix);
			canvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
			canvas.drawColor(backgroundColor);
			canvas.drawBitmap(image, 0.0f, 0.0f, bitmapPaint);

			// Draw the updates to the screen
			surfaceCanvas.setMatrix(imageMatrix);
			surfaceCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
			// Set the background frame color
			surfaceCanvas.drawColor(backgroundColor);
			surfaceCanvas.drawBitmap(image, 0.0f, 0.0f, bitmapPaint);
			surfaceHolder.unlockCanvasAndPost(surfaceCanvas);
		}

		File temp = new File(photoPath);
		try {
			//override it
			FileOutputStream outputStream = new FileOutputStream(temp);
			BufferedOutputStream bos = new BufferedOutputStream(outputStream);
			work.compress(compress, 100, bos);
			bos.flush();
			bos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return work;
	}

	/**
	 * Scales source to fit inside width x height with its aspect ratio kept, centres it, and fills
	 * the rest with backgroundColor. For a 4000x3000 photo into 1080x1500, the ratio is 1080 /
	 * 4000 = 0.27, giving a height of 810, which fits; so rdx is 0 and rdy is (1500 - 810) / 2 =
	 * 345.
	 */
	public static Bitmap fitBitmap(Bitmap source, int width, int height) {
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		float originalWidth = source.getWidth();
		float originalHeight = source.getHeight();
		Canvas canvas = new Canvas(output);

		float ratio = width / originalWidth;
		// The ratio starts as width over source width and drops to height over source height when
		// the scaled height would overflow.
		if (originalHeight * ratio > height) ratio = height / originalHeight;

		float rdx = (width - (originalWidth * ratio)) / 2f;
		float rdy = (height - (originalHeight * ratio)) / 2f;

		Matrix matrix = new Matrix();
		// postTranslate followed by preScale gives translate(scale(p)): the photo is scaled first,
		// then shifted by the margins in output pixels.
		matrix.postTranslate(rdx, rdy);
		matrix.preScale(ratio, ratio);

		Paint paint = new Paint();
		paint.setFilterBitmap(false);
		paint.setAntiAlias(true);
		paint.setDither(true);
		canvas.drawColor(backgroundColor);
		canvas.drawBitmap(source, matrix, paint);
		return output;
	}

	/**
	 * Turns one- and two-finger gestures into changes of imageMatrix; g only supplies the width
	 * and height for the rotation pivot.
	 */
	void handleMoveTouch(MotionEvent event, Canvas g) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// A pending layer is first folded back into image. The old image is drawn, then
				// workBitmap is drawn through the inverse of imageMatrix, so screen-space edits
				// land where they sit on the photo. The step is recorded as id 4, and the next
				// brush or warp takes a new snapshot with the moved matrix.
				if (workBitmap != null) {
					Bitmap processedBitmap = Bitmap.createBitmap(workCanvas.getWidth(), workCanvas.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(processedBitmap);
					canvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
					canvas.drawColor(backgroundColor);
					canvas.drawBitmap(image, 0.0f, 0.0f, bitmapPaint);
					Matrix inverse = new Matrix();
					imageMatrix.invert(inverse);
					canvas.setMatrix(inverse); //map the screen layer back to image space
					canvas.drawBitmap(workBitmap, 0.0f, 0.0f, bitmapPaint);
					image = Bitmap.createBitmap(processedBitmap);
					workBitmap.recycle();
					workBitmap = null;
					workCanvas = null;
					// Undo and redo step past the id 4 entry next to the cursor, so a flatten is
					// not an undo step of its own.
					historyCursor++; //update history
					history.add(4); //id
				}

				// Start of a drag: freezes the matrix and the finger position.
				savedMatrix.set(imageMatrix);
				startPoint.set(event.getX(), event.getY());
				touchMode = 1;
				break;
			case MotionEvent.ACTION_UP:
				touchMode = -1;
				float v[] = new float[9];
				imageMatrix.getValues(v);
				float scaleX = v[Matrix.MSCALE_X];
				float skewY = v[Matrix.MSKEW_Y];
				// matrixScale is the length of the matrix's first column, which is the scale even
				// when rotated. At scale 2 rotated 30 degrees, scaleX is 1.732 and skewY is 1.0,
				// and sqrt(3 + 1) is 2.
				matrixScale = (float) Math.sqrt((skewY * skewY) + (scaleX * scaleX));
				break;
			case MotionEvent.ACTION_MOVE:
				if (touchMode == 1) {
					imageMatrix.set(savedMatrix); // This copies the matrix values
					// exactly (i.e. .equals() would be true)
					// For translation this is easy, we add the displacement
					imageMatrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
				} else if (touchMode == 2) {
					// Each pinch move rebuilds from savedMatrix: it scales by the distance ratio
					// about the starting midpoint, then rotates by the change in angle about the
					// canvas centre. Distances of 10 px or less are skipped so nearly touching
					// fingers cannot blow up the ratio. Fingers that start 200 px apart and are
					// now 300 px apart give a scale of 1.5.
					float newDist = spacing(event);
					if (newDist > 10f) {
						imageMatrix.set(savedMatrix); // This copies the matrix values
						// exactly (i.e. .equals() would be true)
						// Scaling is easy peasy with postScale
						scale = newDist / oldDistance;
						imageMatrix.postScale(scale, scale, pinchCenter.x, pinchCenter.y);
						updateRotation(event);
						imageMatrix.postRotate(rotation, g.getWidth() / 2, g.getHeight() / 2);
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger starts a pinch only if the two fingers are more than 10 px
				// apart; otherwise touchMode stays as it was.
				oldDistance = spacing(event);
				if (oldDistance > 10f) {
					savedMatrix.set(imageMatrix);
					midPoint(pinchCenter, event);
					touchMode = 2;
					startVectorX = event.getX(1) - event.getX(0);
					startVectorY = event.getY(1) - event.getY(0);
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Lifting one finger ends the gesture, and the remaining finger does nothing until
				// a new down.
				touchMode = -1;
				break;
		}
	}

	/**
	 * Euclidean distance between pointers 0 and 1; callers need two pointers down.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * The current finger vector's angle minus the starting one, in degrees. A start of (100,0) and
	 * a current vector of (0,100) give 90.
	 */
	private void updateRotation(MotionEvent event) {
		currentVectorX = event.getX(1) - event.getX(0);
		currentVectorY = event.getY(1) - event.getY(0);
		double radians = Math.atan2(currentVectorY, currentVectorX) - Math.atan2(startVectorY, startVectorX);
		rotation = (float) (radians * 180 / Math.PI);
	}

	private void midPoint(PointF point, MotionEvent event) {
		// Average of the two pointer positions.
		point.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
	}

	/**
	 * Attaches touch handlers that act on ACTION_UP and consume every event. The tool buttons
	 * close other menus and any tutorial before they switch mode.
	 */
	private void setupButtons() {
		findViewById(R.id.move_btn_wrapper).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					final Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_rotation_anim);
					findViewById(R.id.move_btn).startAnimation(anim);

					if (brushMenuShown) hideBrushMenu();
					if (accessoryMenuShown) hideAccessoryMenu(false);
					// Dismissing a tutorial through any tool also stores its first_ flag as false,
					// so it does not show again.
					if (moveTutorialShown) {
						moveTutorialShown = false;
						maskLayer.setOnTouchListener(null);
						maskLayer.setBackgroundColor(Color.TRANSPARENT);
						maskLayer.removeAllViews();
						preferences.edit().putBoolean("first_move", false).commit();
					}
					if (smudgeTutorialShown) {
						smudgeTutorialShown = false;
						maskLayer.setOnTouchListener(null);
						maskLayer.setBackgroundColor(Color.TRANSPARENT);
						maskLayer.removeAllViews();
						preferences.edit().putBoolean("first_smudge", false).commit();
					}
					mode = 0;
					updateYellowIndicatorPosition(findViewById(R.id.move_btn_wrapper));
				}
				return true;
			}
		});

		findViewById(R.id.effects_btn_wrapper).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					//find child
					final Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_rotation_anim);
					findViewById(R.id.effects_btn).startAnimation(anim);

					if (brushMenuShown) hideBrushMenu();
					if (accessoryMenuShown) hideAccessoryMenu(false);
					mode = 3;
					if (moveTutorialShown) {
						moveTutorialShown = false;
						maskLayer.setOnTouchListener(null);
						maskLayer.setBackgroundColor(Color.TRANSPARENT);
						maskLayer.removeAllViews();
						preferences.edit().putBoolean("first_move", false).commit();
					}
					if (smudgeTutorialShown) {
						smudgeTutorialShown = false;
						maskLayer.setOnTouchListener(null);
						maskLayer.setBackgroundColor(Color.TRANSPARENT);
						maskLayer.removeAllViews();
						preferences.edit().putBoolean("first_smudge", false).commit();
					}
					updateYellowIndicatorPosition(findViewById(R.id.effects_btn_wrapper));

					// The smudge tutorial appears when warp is chosen, until first_smudge is
					// stored as false.
					if (preferences.getBoolean("first_smudge", true)) showSmudgeTutorial();
				}
				return true;
			}
		});

		findViewById(R.id.object_btn_wrapper).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					// A second tap while the gallery is open, in mode 5, closes it and returns to
					// move mode.
					if (mode == 5) {
						hideAccessoryMenu(false);
						updateYellowIndicatorPosition(findViewById(R.id.move_btn_wrapper));
						mode = 0;
					} else {
						if (brushMenuShown) hideBrushMenu();
						if (moveTutorialShown) {
							moveTutorialShown = false;
							maskLayer.setOnTouchListener(null);
							maskLayer.setBackgroundColor(Color.TRANSPARENT);
							maskLayer.removeAllViews();
							preferences.edit().putBoolean("first_move", false).commit();
						}
						if (smudgeTutorialShown) {
							smudgeTutorialShown = false;
							maskLayer.setOnTouchListener(null);
							maskLayer.setBackgroundColor(Color.TRANSPARENT);
							maskLayer.removeAllViews();
							preferences.edit().putBoolean("first_smudge", false).commit();
						}
						updateYellowIndicatorPosition(findViewById(R.id.object_btn_wrapper));
						//find child
						final Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_rotation_anim);
						findViewById(R.id.object_btn).startAnimation(anim);
						mode = 5;
						// The gallery panel swallows its own touches so they do not reach the
						// mask, whose touch closes the gallery.
						accessoryLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.hatsandwigs_layout, null);
						accessoryLayout.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								return true;
							}
						});
						maskLayer.setBackgroundColor(Color.parseColor("#99000000"));
						maskLayer.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								hideAccessoryMenu(false);
								mode = 0;
								updateYellowIndicatorPosition(findViewById(R.id.move_btn_wrapper));
								return true;
							}
						});
						//move to
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.CENTER_VERTICAL);
						params.addRule(RelativeLayout.RIGHT_OF, R.id.tools_menu);
						accessoryLayout.setLayoutParams(params);
						((RelativeLayout) findViewById(R.id.container)).addView(accessoryLayout);
						accessoryMenuShown = true;

						// Both icons show disabled while the gallery is open, and undo and redo
						// refuse to run then. hideAccessoryMenu restores the icons from the flags.
						redoButton.setImageResource(R.drawable.redo_disabled);
						undoButton.setImageResource(R.drawable.undo_disabled);
						menuTriangle.setVisibility(View.VISIBLE);

						// Init the sticker gallery
						stickerGrid = (StickyGridHeadersGridView) findViewById(R.id.gridview);
						stickerGrid.setAreHeadersSticky(false);
						int cols = MainActivity.numColumns;

						params = (RelativeLayout.LayoutParams) accessoryLayout.getLayoutParams();
						// The panel takes two thirds of the screen each way; 1080x1920 gives
						// 720x1280. The division comes first, so a height of 1919 gives 639 * 2 =
						// 1278.
						params.height = MainActivity.screenHeight / 3 * 2;
						params.width = MainActivity.screenWidth / 3 * 2;
						accessoryLayout.setLayoutParams(params);

						/* Set how many columns the gridview will use */
						stickerGrid.setNumColumns(cols);

						final ArrayList<StickerItem> items = new ArrayList<StickerItem>();
						// Each opening counts its headers anew.
						headers.clear();
						headerCounts.clear();
						// Reads Images rows from the Parse local datastore, sorted by header and
						// then by order, with the callback below doing the merge. A failed query
						// leaves the grid without an adapter.
						ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Images");
						query.fromLocalDatastore();
						query.addAscendingOrder("header");
						query.addAscendingOrder("order");
						query.findInBackground(new FindCallback<ParseObject>() {
							@Override
							public void done(List<ParseObject> gals, ParseException e) {
								if (e == null) {
									for (int i = 0; i < gals.size(); i++) {
										//Count and store how many items this header has
										String header = gals.get(i).getString("header");
										// The first row of a new header starts its count at 1. A
										// matching asset folder puts all its files ahead of that
										// row and adds one per file. A header with 4 asset files
										// and 3 rows ends with a count of 7, and the items run 4
										// assets and then the 3 rows.
										if (!headers.contains(header)) {
											headers.add(header); //add to store headers
											headerCounts.add(1);
											//add the bundled asset stickers of this header first
											if (accessoryFiles.containsKey(header)) {
												int cursor = headers.indexOf(header);
												for (int j = 0; j < accessoryFiles.get(header).length; j++) {
													//get count
													headerCounts.set(cursor, headerCounts.get(cursor) + 1);
													items.add(new StickerItem("accessories/" + header + "/" + accessoryFiles.get(header)[j]));
												}
												//already added, drop from the remaining folders
												accessoryFolders.remove(header);
											}
										} else {
											int cursor = headers.indexOf(header);
											headerCounts.set(cursor, headerCounts.get(cursor) + 1);
										}
										items.add(new StickerItem(gals.get(i)));
									}
									//add the asset folders that have no remote stickers
									if (!accessoryFolders.isEmpty()) {
										// Folders with no matching remote header follow as headers
										// of their own, with counts starting at 0 and rising by
										// one per file.
										for (int ii = 0; ii < accessoryFolders.size(); ii++) {
											String header = accessoryFolders.get(ii);
											headers.add(header); //add to store headers
											headerCounts.add(0);
											int cursor = headers.indexOf(header);
											String[] paths = accessoryFiles.get(header);
											for (int z = 0; z < paths.length; z++) {
												//get count
												headerCounts.set(cursor, headerCounts.get(cursor) + 1);
												//get image
												items.add(new StickerItem("accessories/" + header + "/" + paths[z]));
											}
										}
									}
									//Create our Adapter
									stickerAdapter = new StickerGridAdapter(activity, getApplicationContext(), headers, items, headerCounts);
									//Set the grid adapter
									stickerGrid.setAdapter(stickerAdapter);
									stickerGrid.setOnTouchListener(new View.OnTouchListener() {
										@Override
										public boolean onTouch(View v, MotionEvent event) {
											if (event.getAction() == MotionEvent.ACTION_DOWN) {
											}
											return false;
										}
									});
									stickerGrid.setOnHeaderClickListener(new StickyGridHeadersGridView.OnHeaderClickListener() {
										@Override
										public void onHeaderClick(AdapterView<?> adapterView, View view, long l) {
										}
									});
								}
							}
						});
					}
				}
				return true;
			}
		});

		findViewById(R.id.brush_btn_wrapper).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					//find child
					final Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_rotation_anim);
					findViewById(R.id.brush_btn).startAnimation(anim);
					updateYellowIndicatorPosition(findViewById(R.id.brush_btn_wrapper));

					if (accessoryMenuShown) hideAccessoryMenu(false);
					if (moveTutorialShown) {
						moveTutorialShown = false;
						maskLayer.setOnTouchListener(null);
						maskLayer.setBackgroundColor(Color.TRANSPARENT);
						maskLayer.removeAllViews();
						preferences.edit().putBoolean("first_move", false).commit();
					}
					if (smudgeTutorialShown) {
						smudgeTutorialShown = false;
						maskLayer.setOnTouchListener(null);
						maskLayer.setBackgroundColor(Color.TRANSPARENT);
						maskLayer.removeAllViews();
						preferences.edit().putBoolean("first_smudge", false).commit();
					}
					//first use opens the brush menu directly
					if (preferences.getBoolean("first_draw", true)) {
						// The very first tap selects brush mode, so the menu opens at once. After
						// that, a tap from another mode only selects the brush, and a tap in mode
						// 1 toggles the menu.
						mode = 1;
						preferences.edit().putBoolean("first_draw", false).commit();
					}
					if (mode == 1) {
						if (brushMenuShown) hideBrushMenu();
						else {
							maskLayer.setBackgroundColor(Color.parseColor("#99000000"));
							// A touch on the mask closes the color picker if it is open, and
							// otherwise the brush menu.
							maskLayer.setOnTouchListener(new View.OnTouchListener() {
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									if (event.getAction() == MotionEvent.ACTION_DOWN) {
										if (colorPickerShown) {
											removeColorPicker();
										} else hideBrushMenu();
									}
									return true;
								}
							});
							brushMenuShown = true;
							menuTriangle.setVisibility(View.VISIBLE);
							brushMenu = (RelativeLayout) getLayoutInflater().inflate(R.layout.brush_menu, null);
							brushMenu.setOnTouchListener(new View.OnTouchListener() {
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									return true;
								}
							});
							//move to
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							params.addRule(RelativeLayout.CENTER_VERTICAL);
							params.addRule(RelativeLayout.RIGHT_OF, R.id.tools_menu);
							params.width = MainActivity.screenWidth / 3 * 2;
							brushMenu.setLayoutParams(params);
							((RelativeLayout) findViewById(R.id.container)).addView(brushMenu);

							redoButton.setImageResource(R.drawable.redo_disabled);
							undoButton.setImageResource(R.drawable.undo_disabled);
							currentColorFill = (ImageView) brushMenu.findViewById(R.id.current_color_fill);
							previousColorFill = (ImageView) brushMenu.findViewById(R.id.previous_color_fill);

							currentColorFill.setColorFilter(brushColor);
							previousColorFill.setColorFilter(previousColor);

							findViewById(R.id.pick_color).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									showPanel(3);
								}
							});
							final TextView brushSizeLabel = (TextView) brushMenu.findViewById(R.id.brushsizenumber);
							final TextView transparencyLabel = (TextView) brushMenu.findViewById(R.id.transparencynumber);

							// Slider positions need measured widths, so they are set once after
							// the menu's first layout, and the listener then removes itself.
							ViewTreeObserver vto = brushMenu.getViewTreeObserver();
							if (vto.isAlive()) {
								vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
									@SuppressLint("NewApi")
									@Override
									public void onGlobalLayout() {
										brushSizeLabel.setText(String.valueOf((int) brushSize));
										RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) brushSizeLabel.getLayoutParams();
										// Size 5 to 50 maps linearly onto a margin of 0 to
										// maxMargin: margin = (size - 5) * max / 45. With a max of
										// 450, size 5 gives 0 and size 50 gives 450.
										int maxMargin = brushMenu.findViewById(R.id.brush_bg).getWidth() - brushSizeLabel.getWidth();
										// to move view : margin
										lp.leftMargin = (int) ((brushSize - 5) * maxMargin / 45);
										brushSizeLabel.setLayoutParams(lp);

										lp = (RelativeLayout.LayoutParams) transparencyLabel.getLayoutParams();
										// Transparency runs the other way: alpha 255 sits at 0 and
										// alpha 25 at maxMargin. The label is 100 minus alpha as a
										// percentage, capped at 90, so alpha 255 shows 0 and alpha
										// 25 shows 90 instead of 91.
										lp.leftMargin = maxMargin - ((alpha - 25) * maxMargin / 230);
										int transValue = 100 - (int) (alpha / 255.0f * 100.0f);
										if (transValue > 90) transValue = 90;
										transparencyLabel.setText(String.valueOf(transValue));
										transparencyLabel.setLayoutParams(lp);
										if (Build.VERSION.SDK_INT < 16) {
											brushMenu.getViewTreeObserver().removeGlobalOnLayoutListener(this);
										} else brushMenu.getViewTreeObserver().removeOnGlobalLayoutListener(this);
									}
								});
							}

							//drag to change the brush size
							brushSizeLabel.setOnTouchListener(new View.OnTouchListener() {
								float startX = 0;
								float curX = 0;
								RelativeLayout.LayoutParams lp;
								// Read again on each down, because widths read when the listener
								// is built may still be 0.
								int maxMargin = brushMenu.findViewById(R.id.brush_bg).getWidth() - brushSizeLabel.getWidth();

								@Override
								public boolean onTouch(View v, MotionEvent event) {
									switch (event.getAction()) {
										case MotionEvent.ACTION_DOWN:
											lp = (RelativeLayout.LayoutParams) brushSizeLabel.getLayoutParams();
											startX = (event.getRawX() - lp.leftMargin);
											maxMargin = brushMenu.findViewById(R.id.brush_bg).getWidth() - brushSizeLabel.getWidth();
											break;
										case MotionEvent.ACTION_UP:
											// The inverse of the label position, in integer math:
											// size = margin * 45 / max + 5. A margin of 225 out of
											// 450 gives 22 + 5 = 27.
											brushSize = ((lp.leftMargin * 45 / maxMargin) + 5);
											brushSizeLabel.setText(String.valueOf((int) brushSize));
											break;
										case MotionEvent.ACTION_MOVE:
											curX = event.getRawX();
											int temp = (int) (curX - startX);
											// The margin follows the finger's offset from the down
											// point, clamped to 0 through maxMargin.
											if (temp >= 0 && temp <= maxMargin) {
												lp.leftMargin = temp;
											} else if (temp < 0) {
												lp.leftMargin = 0;
											} else lp.leftMargin = maxMargin;
											brushSizeLabel.setLayoutParams(lp);
											brushSize = ((lp.leftMargin * 45 / maxMargin) + 5);
											brushSizeLabel.setText(String.valueOf((int) brushSize));
											break;
									}
									return true;
								}
							});
							//drag to change the transparency
							transparencyLabel.setOnTouchListener(new View.OnTouchListener() {
								float startX = 0;
								float curX = 0;
								RelativeLayout.LayoutParams lp;
								// This uses brushSizeLabel's width for the track limit, as the brush
								// size slider does.
								int maxMargin = brushMenu.findViewById(R.id.brush_bg).getWidth() - brushSizeLabel.getWidth();

								@Override
								public boolean onTouch(View v, MotionEvent event) {

									switch (event.getAction()) {
										case MotionEvent.ACTION_DOWN:
											lp = (RelativeLayout.LayoutParams) transparencyLabel.getLayoutParams();
											startX = (event.getRawX() - lp.leftMargin);
											maxMargin = brushMenu.findViewById(R.id.brush_bg).getWidth() - brushSizeLabel.getWidth();
											break;
										case MotionEvent.ACTION_UP:
											// alpha = 25 + (max - margin) * 230 / max. Margin 0
											// gives 255, margin 450 of 450 gives 25, and margin
											// 225 gives 140.
											alpha = 25 + ((maxMargin - lp.leftMargin) * 230 / maxMargin);
											int transValue = 100 - (int) (alpha / 255.0f * 100.0f);
											if (transValue > 90) transValue = 90;
											transparencyLabel.setText(String.valueOf(transValue));
											previousColor = brushColor;
											previousColorFill.setColorFilter(brushColor);
											// Only release applies the alpha: the old color moves
											// to the previous swatch, and brushColor keeps its RGB
											// with the new alpha.
											brushColor = withAlpha(brushColor, alpha);
											brushPaint.setColor(brushColor);
											currentColorFill.setColorFilter(brushColor);
											break;
										case MotionEvent.ACTION_MOVE:
											curX = event.getRawX();
											int temp = (int) (curX - startX);
											if (temp >= 0 && temp <= maxMargin) {
												lp.leftMargin = temp;
											} else if (temp < 0) {
												lp.leftMargin = 0;
											} else lp.leftMargin = maxMargin;
											transparencyLabel.setLayoutParams(lp);
											alpha = 25 + ((maxMargin - lp.leftMargin) * 230 / maxMargin);
											transValue = 100 - (int) (alpha / 255.0f * 100.0f);
											if (transValue > 90) transValue = 90;
											transparencyLabel.setText(String.valueOf(transValue));
											break;
									}
									return true;
								}
							});
						}
					} else mode = 1;
				}
				return true;
			}
		});

		findViewById(R.id.undo_btn_wrapper).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// Undo is refused while the brush menu or gallery is open, while history is
					// locked, or while undo is disabled.
					if (brushMenuShown) return true;
					if (accessoryMenuShown) return true;
					if (historyLocked) return true;
					if (undoDisabled) return true;

					undoPerformed = true;
					//reset the work bitmap on every undo
					workBitmap = null;

					final Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_rotation_anim_reverse);
					findViewById(R.id.undo_btn).startAnimation(anim);

					// Every undo rebuilds from the unedited photo. The undone records stay in the
					// lists so redo can use them.
					image = Bitmap.createBitmap(originalImage);

					surfaceCanvas = surfaceHolder.lockCanvas();

					// Steps back one, and steps once more if the new cursor sits on an id 4. With
					// history [1,4,1] and cursor 2, the cursor goes to 1, finds 4, and stops at 0,
					// leaving one stroke.
					historyCursor--;

					//skip move actions
					if (historyCursor >= 0) {
						if (history.get(historyCursor) == 4) historyCursor--;
					}

					// Nothing is left: the plain photo is shown with an identity matrix, and redo
					// becomes available.
					if (historyCursor < 0) {
						imageMatrix.reset();
						surfaceCanvas.setMatrix(imageMatrix);
						surfaceCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
						surfaceCanvas.drawColor(backgroundColor);
						surfaceCanvas.drawBitmap(image, 0.0f, 0.0f, bitmapPaint);
						surfaceHolder.unlockCanvasAndPost(surfaceCanvas);
						historyCursor = -1;
						if (!undoDisabled) {
							undoDisabled = true;
							undoButton.setImageResource(R.drawable.undo_disabled);
							if (redoDisabled) {
								redoDisabled = false;
								redoButton.setImageResource(R.drawable.redo);
							}
						}
					} else {
						// Replays from the start and takes each kind's records in order. The
						// cursors end as counts of how many of each were used, which
						// trimRedoHistory relies on later.
						brushCursor = 0;
						stickerCursor = 0; //reset sticker history counter
						warpCursor = 0;
						stickerCounter = 0; //clear sticker counter
						spareCount = 0;

						// Marks that a flatten has just folded the layer into image. The next
						// action then redraws the layer from image, through its own matrix, before
						// drawing on it.
						boolean mustLoadCanvas = false;
						imageCanvas = new Canvas(image);
						// A copy of brushPaint, so replaying other colors and widths leaves the
						// live brush unchanged.
						Paint replayPaint = new Paint(brushPaint);
						//reset matrix to full image again
						Matrix mapMatrix = new Matrix();
						//replay the history up to the cursor
						for (int j = 0; j <= historyCursor; j++) {
							// Warp replay cuts the patch at the stored touch point, with the same
							// clamping as the live warp, and draws it through the stored mesh.
							if (history.get(j) == 3) {
								WarpAction ac = warpActions.get(warpCursor);
								//load correct matrix
								mapMatrix.set(ac.matrix);
								// The first action after the reset takes a snapshot of the photo
								// through that action's matrix, as the live touch-down did.
								if (workBitmap == null) {
									workBitmap = Bitmap.createBitmap(surfaceCanvas.getWidth(), surfaceCanvas.getHeight(), Bitmap.Config.ARGB_8888);
									workCanvas = new Canvas(workBitmap);
									workCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
									workCanvas.drawColor(backgroundColor);
									workCanvas.setMatrix(ac.matrix);
									workCanvas.drawBitmap(image, 0.0f, 0.0f, bitmapPaint);
									workCanvas.setMatrix(null);
								}

								if (mustLoadCanvas) {
									workCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
									workCanvas.drawColor(backgroundColor);
									workCanvas.setMatrix(ac.matrix);
									workCanvas.drawBitmap(image, 0.0f, 0.0f, bitmapPaint);
									workCanvas.setMatrix(null);
									mustLoadCanvas = false;
								}
								// Same corner rule as at touch-down: with warpSize 140 and a
								// stored x of 30, newx is -40 and becomes 2.
								int newx = ((int) ac.touchPoint.x) - warpSize / 2;
								int newy = ((int) ac.touchPoint.y) - warpSize / 2;

								if (newx < 0) newx = 2;
								if (newy < 0) newy = 2;
								if (newx + warpSize > workCanvas.getWidth()) newx = workCanvas.getWidth() - warpSize - 2;
								if (newy + warpSize > workCanvas.getHeight()) newy = workCanvas.getHeight() - warpSize - 2;

								warpArea = Bitmap.createBitmap(workBitmap, newx, newy, warpSize, warpSize);
								workCanvas.drawBitmapMesh(warpArea, 2, 2, ac.mesh, 0, null, 0, bitmapPaint);
								warpCursor++;
							}

							if (history.get(j) == 1) {
								// Brush replay redraws the saved path with the color and width it
								// had.
								BrushAction action = brushActions.get(brushCursor);
								//load matrix from archive
								mapMatrix.set(action.matrix);
								if (workBitmap == null) {
									workBitmap = Bitmap.createBitmap(surfaceCanvas.getWidth(), surfaceCanvas.getHeight(), Bitmap.Config.ARGB_8888);
									workCanvas = new Canvas(workBitmap);
									workCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
									workCanvas.drawColor(backgroundColor);
									workCanvas.setMatrix(action.matrix);
									workCanvas.drawBitmap(image, 0.0f, 0.0f, bitmapPaint);
									workCanvas.setMatrix(null);
								}


								if (mustLoadCanvas) {
									mustLoadCanvas = false;
									workCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
									workCanvas.drawColor(backgroundColor);
									workCanvas.setMatrix(action.matrix);
									workCanvas.drawBitmap(image, 0.0f, 0.0f, bitmapPaint);
									workCanvas.setMatrix(null);
								}
								replayPaint.setStrokeWidth(action.strokeWidth);
								replayPaint.setColor(action.color);
								// Restore the path that was the source of the action
								workCanvas.drawPath(action.path, replayPaint);
								brushCursor++;
							}

							if (history.get(j) == 2) {
								// Sticker replay draws the saved bitmap into destRect through the
								// saved sticker matrix.
								StickerAction action = stickerActions.get(stickerCursor);
								mapMatrix.set(action.imageMatrix);
								if (workBitmap == null) {
									workBitmap = Bitmap.createBitmap(surfaceCanvas.getWidth(), surfaceCanvas.getHeight(), Bitmap.Config.ARGB_8888);
									workCanvas = new Canvas(workBitmap);
									workCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
									workCanvas.drawColor(backgroundColor);
									workCanvas.setMatrix(action.imageMatrix);
									workCanvas.drawBitmap(image, 0.0f, 0.0f, bitmapPaint);
									workCanvas.setMatrix(null);
								}

								if (mustLoadCanvas) {
									mustLoadCanvas = false;
									workCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
									workCanvas.drawColor(backgroundColor);
									workCanvas.setMatrix(action.imageMatrix);
									workCanvas.drawBitmap(image, 0.0f, 0.0f, bitmapPaint);
									workCanvas.setMatrix(null);
								}

								workCanvas.setMatrix(action.stickerMatrix);
								workCanvas.drawBitmap(action.bitmap, null, action.destRect, null);
								workCanvas.setMatrix(null);
								stickerCursor++;
							}

							// A flatten folds the layer into image through the inverse of the
							// matrix of the last replayed action, the same mapping handleMoveTouch
							// used. The layer itself is redrawn at the next action.
							if (history.get(j) == 4) {
								//convert matrix to original matrix context
								Matrix inverseMatrix = new Matrix();
								mapMatrix.invert(inverseMatrix);
								imageCanvas.setMatrix(inverseMatrix);
								//flatten the work layer into the image
								if (workBitmap != null) {
									imageCanvas.drawBitmap(workBitmap, 0.0f, 0.0f, bitmapPaint);
									mustLoadCanvas = true;
								}
							}
						}
						// Leaves the view where the last replayed action was made, so later moves
						// continue from there.
						imageMatrix.set(mapMatrix);

						// Draw the updates to the screen
						surfaceCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
						// Set the background frame color
						surfaceCanvas.drawColor(backgroundColor);
						if (workBitmap != null) surfaceCanvas.drawBitmap(workBitmap, 0.0f, 0.0f, bitmapPaint);
						else surfaceCanvas.drawBitmap(image, 0.0f, 0.0f, bitmapPaint);
						surfaceHolder.unlockCanvasAndPost(surfaceCanvas);

						// Redo becomes available when any entry remains past the cursor.
						if (redoDisabled) {
							if (historyCursor < history.size() - 1) {
								redoDisabled = false;
								redoButton.setImageResource(R.drawable.redo);
							}
						}
					}
				}
				return true;
			}
		});

		findViewById(R.id.redo_btn_wrapper).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (brushMenuShown) return true;
					if (accessoryMenuShown) return true;
					if (historyLocked) return true;
					if (redoDisabled) return true;

					final Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_rotation_anim);
					findViewById(R.id.redo_btn).startAnimation(anim);

					// Steps forward one, and past an id 4 there. Running off the end clamps the
					// cursor and disables redo with no redraw; landing on the last index disables
					// redo but still replays. With history [1,4,1] and cursor 0, the cursor goes
					// to 1, finds 4, and moves to 2, so both strokes replay and redo turns off.
					historyCursor++;
					if (historyCursor <= history.size() - 1) {
						if (history.get(historyCursor) == 4) historyCursor++;
					}
					if (historyCursor > history.size() - 1) {
						//block cursor and disable the button
						historyCursor = history.size() - 1;
						if (!redoDisabled) {
							redoDisabled = true;
							redoButton.setImageResource(R.drawable.redo_disabled);
						}
					} else {
						if (historyCursor == history.size() - 1) {
							if (!redoDisabled) {
								redoDisabled = true;
								redoButton.setImageResource(R.drawable.redo_disabled);
							}
						}

						// Rebuilds from originalImage the same way undo does, up to the new
						// cursor.
						workBitmap = null;
						image = Bitmap.createBitmap(originalImage);
						surfaceCanvas = surfaceHolder.lockCanvas();

						brushCursor = 0;
						stickerCursor = 0; //reset sticker history counter
						warpCursor = 0;
						stickerCounter = 0; //clear sticker counter

						boolean mustLoadCanvas = false;
						imageCanvas = new Canvas(image);
						Paint replayPaint = new Paint(brushPaint);
						//reset matrix to full image again
						Matrix mapMatrix = new Matrix();
						//replay the history up to the cursor
						for (int j = 0; j <= historyCursor; j++) {
							if (history.get(j) == 3) {
								WarpAction ac = warpActions.get(warpCursor);
								mapMatrix.set(ac.matrix);

								if (workBitmap == null) {
									workBitmap = Bitmap.createBitmap(surfaceCanvas.getWidth(), surfaceCanvas.getHeight(), Bitmap.Config.ARGB_8888);
									workCanvas = new Canvas(workBitmap);
									workCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
									workCanvas.drawColor(backgroundColor);
									workCanvas.setMatrix(ac.matrix);
									workCanvas.drawBitmap(image, 0.0f, 0.0f, bitmapPaint);
									workCanvas.setMatrix(null);
								}
								if (mustLoadCanvas) {
									workCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
									workCanvas.drawColor(backgroundColor);
									workCanvas.setMatrix(ac.matrix);
									workCanvas.drawBitmap(image, 0.0f, 0.0f, bitmapPaint);
									workCanvas.setMatrix(null);
									mustLoadCanvas = false;
								}

								int newx = ((int) ac.touchPoint.x) - warpSize / 2;
								int newy = ((int) ac.touchPoint.y) - warpSize / 2;
								if (newx < 0) newx = 2;
								if (newy < 0) newy = 2;
								if (newx + warpSize > workCanvas.getWidth()) newx = workCanvas.getWidth() - warpSize - 2;
								if (newy + warpSize > workCanvas.getHeight()) newy = workCanvas.getHeight() - warpSize - 2;

								warpArea = Bitmap.createBitmap(workBitmap, newx, newy, warpSize, warpSize);
								workCanvas.drawBitmapMesh(warpArea, 2, 2, ac.mesh, 0, null, 0, bitmapPaint);
								warpCursor++;
							}

							if (history.get(j) == 1) {
								BrushAction action = brushActions.get(brushCursor);
								mapMatrix.set(action.matrix);
								if (workBitmap == null) {
									workBitmap = Bitmap.createBitmap(surfaceCanvas.getWidth(), surfaceCanvas.getHeight(), Bitmap.Config.ARGB_8888);
									workCanvas = new Canvas(workBitmap);
									workCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
									workCanvas.drawColor(backgroundColor);
									workCanvas.setMatrix(action.matrix);
									workCanvas.drawBitmap(image, 0.0f, 0.0f, bitmapPaint);
									workCanvas.setMatrix(null);
								}

								if (mustLoadCanvas) {
									mustLoadCanvas = false;
									workCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
									workCanvas.drawColor(backgroundColor);
									workCanvas.setMatrix(action.matrix);
									workCanvas.drawBitmap(image, 0.0f, 0.0f, bitmapPaint);
									workCanvas.setMatrix(null);
								}
								// setup repaint the stroke
								replayPaint.setStrokeWidth(action.strokeWidth);
								replayPaint.setColor(action.color);
								// Restore the path that was the source of the action
								workCanvas.drawPath(action.path, replayPaint);
								brushCursor++;
							}

							if (history.get(j) == 2) {
								StickerAction action = stickerActions.get(stickerCursor);
								mapMatrix.set(action.imageMatrix);
								if (workBitmap == null) {
									workBitmap = Bitmap.createBitmap(surfaceCanvas.getWidth(), surfaceCanvas.getHeight(), Bitmap.Config.ARGB_8888);
									workCanvas = new Canvas(workBitmap);
									workCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
									workCanvas.drawColor(backgroundColor);
									workCanvas.setMatrix(action.imageMatrix);
									workCanvas.drawBitmap(image, 0.0f, 0.0f, bitmapPaint);
									workCanvas.setMatrix(null);
								}
								if (mustLoadCanvas) {
									mustLoadCanvas = false;
									workCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
									workCanvas.drawColor(backgroundColor);
									workCanvas.setMatrix(action.imageMatrix);
									workCanvas.drawBitmap(image, 0.0f, 0.0f, bitmapPaint);
									workCanvas.setMatrix(null);
								}

								workCanvas.setMatrix(action.stickerMatrix);
								workCanvas.drawBitmap(action.bitmap, null, action.destRect, null);
								workCanvas.setMatrix(null);
								stickerCursor++;
							}

							if (history.get(j) == 4) {
								//convert matrix to original matrix context
								Matrix inverseMatrix = new Matrix();
								mapMatrix.invert(inverseMatrix);
								imageCanvas.setMatrix(inverseMatrix);
								//flatten the work layer into the image
								if (workBitmap != null) {
									imageCanvas.drawBitmap(workBitmap, 0.0f, 0.0f, bitmapPaint);
									mustLoadCanvas = true;
								}
							}
						}
						imageMatrix.set(mapMatrix);

						// Draw the updates to the screen
						surfaceCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
						// Set the background frame color
						surfaceCanvas.drawColor(backgroundColor);
						if (workBitmap != null) surfaceCanvas.drawBitmap(workBitmap, 0.0f, 0.0f, bitmapPaint);
						else surfaceCanvas.drawBitmap(image, 0.0f, 0.0f, bitmapPaint);
						surfaceHolder.unlockCanvasAndPost(surfaceCanvas);
						// Undo becomes available again after any redo.
						if (undoDisabled) {
							undoDisabled = false;
							undoButton.setImageResource(R.drawable.undo);
						}
					}
				}
				return true;
			}
		});

		findViewById(R.id.ok_btn_wrapper).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// Cuts the redo tail first, so the sticker is appended right after the applied
					// point.
					if (undoPerformed) trimRedoHistory();

					final Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_rotation_anim);
					findViewById(R.id.object_ok_btn).startAnimation(anim);

					surfaceCanvas = surfaceHolder.lockCanvas();
					// clear the screen first
					surfaceCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
					// Set the background frame color
					surfaceCanvas.drawColor(backgroundColor);

					// Takes the same snapshot as brush or warp when no layer exists yet.
					if (workBitmap == null) {
						workBitmap = Bitmap.createBitmap(surfaceCanvas.getWidth(), surfaceCanvas.getHeight(), Bitmap.Config.ARGB_8888);
						workCanvas = new Canvas(workBitmap);
						workCanvas.setMatrix(imageMatrix);
						workCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
						workCanvas.drawColor(backgroundColor);
						workCanvas.drawBitmap(image, 0.0f, 0.0f, bitmapPaint); //convey main img
						workCanvas.setMatrix(null);
					}

					//shift the sticker up by the top bar height
					stickerView.transformMatrix.postTranslate(0f, -stickerView.topOffset);
					// The sticker view measures from the top of its frame, which lies topOffset
					// above the surface; the -topOffset shift above maps it into surface
					// coordinates. The shift stays in transformMatrix, so the recorded action
					// includes it.
					Matrix matrix = new Matrix(stickerView.transformMatrix);

					Bitmap work = Bitmap.createBitmap(workCanvas.getWidth(), workCanvas.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(work);
					canvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
					canvas.drawColor(backgroundColor);
					canvas.drawBitmap(workBitmap, 0.0f, 0.0f, bitmapPaint);
					canvas.setMatrix(matrix);
					canvas.drawBitmap(stickerView.bitmap, null, stickerView.destRect, bitmapPaint);

					canvas.setMatrix(null);
					workBitmap = work;

					surfaceCanvas.drawBitmap(workBitmap, 0.0f, 0.0f, bitmapPaint);
					surfaceHolder.unlockCanvasAndPost(surfaceCanvas);

					// Stores what replay needs: the sticker bitmap, its matrix with the shift
					// included, the target rect, and the photo matrix at this moment.
					StickerAction ac = new StickerAction();
					ac.bitmap = Bitmap.createBitmap(stickerView.bitmap);
					ac.stickerMatrix = new Matrix(stickerView.transformMatrix);
					ac.destRect = stickerView.destRect;
					ac.imageMatrix = new Matrix(imageMatrix);
					stickerActions.add(ac);

					if (!hasEdits) hasEdits = true;
					history.add(2);
					//update cursor
					historyCursor++;
					ViewParent parent = stickerView.getParent();
					((FrameLayout) parent).removeView(stickerView);
					maskLayer.setOnTouchListener(null);
					hideObjectMenu(true);
					showToolsMenu();
					if (undoDisabled) {
						undoDisabled = false;
						undoButton.setImageResource(R.drawable.undo);
					}

					if (!redoDisabled) {
						redoDisabled = true;
						redoButton.setImageResource(R.drawable.redo_disabled);
					}
				}
				return true;
			}
		});

		findViewById(R.id.cancel_btn_wrapper).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					final Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_rotation_anim);
					findViewById(R.id.object_cancel_btn).startAnimation(anim);

					// Drops the pending sticker with no history entry.
					ViewParent parent = stickerView.getParent();
					((FrameLayout) parent).removeView(stickerView);
					maskLayer.setOnTouchListener(null);
					hideObjectMenu(true);
					showToolsMenu();
				}
				return true;
			}
		});

		findViewById(R.id.mirror_btn_wrapper).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					final Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_rotation_anim);
					findViewById(R.id.object_mirror_btn).startAnimation(anim);
					stickerView.mirror();
				}
				return true;
			}

		});

		findViewById(R.id.text_btn_wrapper).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

				} else if (event.getAction() == MotionEvent.ACTION_UP) {

					final Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_rotation_anim);
					findViewById(R.id.text_btn).startAnimation(anim);
					if (brushMenuShown) hideBrushMenu();
					if (accessoryMenuShown) hideAccessoryMenu(false);
					if (moveTutorialShown) {
						moveTutorialShown = false;
						maskLayer.setOnTouchListener(null);
						maskLayer.setBackgroundColor(Color.TRANSPARENT);
						maskLayer.removeAllViews();
						preferences.edit().putBoolean("first_move", false).commit();
					}
					if (smudgeTutorialShown) {
						smudgeTutorialShown = false;
						maskLayer.setOnTouchListener(null);
						maskLayer.setBackgroundColor(Color.TRANSPARENT);
						maskLayer.removeAllViews();
						preferences.edit().putBoolean("first_smudge", false).commit();
					}
					// In mode 4, touches on the surface draw nothing while the text box sits on
					// the mask layer; cancelTextEdit acts only in this mode.
					mode = 4;
					LayoutInflater inflater = getLayoutInflater();
					textEditLayout = (RelativeLayout) inflater.inflate(R.layout.font_edit_text, null);
					// The box is two thirds of the screen wide and a third high, 30 px from the
					// top; the max height keeps it from growing further.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(MainActivity.screenWidth / 3 * 2, MainActivity.screenHeight / 3);
					params.addRule(RelativeLayout.CENTER_HORIZONTAL);
					params.topMargin = 30;
					editText = (FontEditText) textEditLayout.findViewById(R.id.edit_text_view);
					editText.setActivity(activity);
					editText.setLayoutParams(params);
					editText.setMaxHeight(params.height);
					maskLayer.addView(textEditLayout);

					editText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

					editText.requestFocus();
					//show keyboard
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
					hideToolsMenu(true);

					// Tapping the text box reopens editing: the ok button returns and the text
					// menu slides away. Returning false lets the EditText handle the tap itself.
					editText.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								textEditLayout.findViewById(R.id.ok_text_btn_wrapper).setVisibility(View.VISIBLE);
								editText.setCursorVisible(true);
								if (textMenu != null) hideTextMenu(true, false);
							}
							return false;
						}
					});

					textEditLayout.findViewById(R.id.ok_text_btn_wrapper).setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {

							} else if (event.getAction() == MotionEvent.ACTION_UP) {
								// Non-empty text hides the keyboard and then brings in the text
								// menu. Empty text cancels the edit and restores the tools.
								if (editText.getText().toString() != null && !editText.getText().toString().isEmpty()) {
									// The menu is inflated once and reused until hideTextMenu,
									// with remove set, drops it.
									if (textMenu == null) {
										LayoutInflater inflater = getLayoutInflater();
										textMenu = (RelativeLayout) inflater.inflate(R.layout.text_menu_layout, null);
										((RelativeLayout) findViewById(R.id.container)).addView(textMenu);
									}

									// Posted so layout has run first: lines the align popup up
									// under the align button, 2 dp to its left.
									textMenu.post(new Runnable() {
										@Override
										public void run() {
											RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.align_container).getLayoutParams();
											params.leftMargin = (findViewById(R.id.text_align_wrapper).getLeft() + findViewById(R.id.text_align_btn).getLeft()) - dpToPx(getApplicationContext(), 2);
										}
									});
									// Kept invisible here; hideKeyboard slides it in through
									// showTextMenu once the keyboard reports that it is hidden.
									textMenu.setVisibility(View.INVISIBLE);

									// With isDone set, this call waits for the keyboard's answer
									// before returning.
									hideKeyboard(editText, true);
									textEditLayout.findViewById(R.id.ok_text_btn_wrapper).setVisibility(View.INVISIBLE);

									// Runs again on each ok and replaces the handlers on the
									// menu's views.
									setupTextMenu(); //init all click logic
								} else {
									hideKeyboard(editText, false);
									cancelTextEdit();
									if (textMenu != null) hideTextMenu(true, true);
									showToolsMenu();
								}
							}
							return true;
						}
					});
				}
				return true;
			}
		});

		findViewById(R.id.share_btn_wrapper).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// A dimmed mask that swallows touches, plus a spinner, covers the screen while
					// the file is written.
					maskLayer.setBackgroundColor(Color.parseColor("#99000000"));
					maskLayer.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							return true;
						}
					});
					progressBar.setVisibility(View.VISIBLE);

					final Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND_MULTIPLE);
					intent.putExtra(Intent.EXTRA_TEXT, "photo app");
					intent.setType("image/*");

					final ArrayList<Uri> uris = new ArrayList<Uri>();

					final Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_rotation_anim);
					anim.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
						}

					});
					findViewById(R.id.share_btn).startAnimation(anim);

					// Writes over photoPath on a worker thread, then opens a chooser that shares
					// that file's Uri. The mask is lifted on the UI thread through post.
					new Thread(new Runnable() {
						@Override
						public void run() {
							saveImage(CompressFormat.JPEG);

							Uri u = Uri.fromFile(new File(photoPath));
							uris.add(u);
							intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
							v.post(new Runnable() {
								@Override
								public void run() {
									maskLayer.setBackgroundColor(Color.TRANSPARENT);
									maskLayer.setOnTouchListener(null);
									progressBar.setVisibility(View.GONE);
									startActivity(Intent.createChooser(intent, "Share Via:"));
								}
							});
						}
					}).start();
				}
				return true;
			}
		});

		findViewById(R.id.save_to_gallery_btn_wrapper).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					maskLayer.setBackgroundColor(Color.parseColor("#99000000"));
					maskLayer.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							return true;
						}
					});
					progressBar.setVisibility(View.VISIBLE);

					final Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_rotation_anim);
					anim.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
						}

					});
					findViewById(R.id.save_to_gallery_btn).startAnimation(anim);
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Writes the edit over photoPath, then copies it into the album.
							// Whether the copy exists picks the toast text.
							saveImage(CompressFormat.JPEG);
							final boolean saved = saveToGallery(photoPath, true).exists();

							// The mask is cleared on the UI thread after a short delay, once the
							// file is saved and copied, and the toast tells the outcome.
							v.postDelayed(new Runnable() {
								@Override
								public void run() {
									// hide mask
									maskLayer.setBackgroundColor(Color.TRANSPARENT);
									maskLayer.setOnTouchListener(null);
									progressBar.setVisibility(View.GONE);

									Toast.makeText(getApplicationContext(), saved ? "Image(s) saved to gallery!" : "Something went wrong. Try again!", Toast.LENGTH_LONG).show();
								}
							}, 100);
						}
					}).start();
				}
				return true;
			}
		});
	}

	/**
	 * Closes the color picker as well, removes the menu and its mask, and restores the undo and
	 * redo icons from their flags.
	 */
	public void hideBrushMenu() {
		brushMenuShown = false;
		if (colorPickerShown) removeColorPicker();
		((RelativeLayout) findViewById(R.id.container)).removeView(brushMenu);
		maskLayer.setBackgroundColor(Color.TRANSPARENT);
		maskLayer.setOnTouchListener(null);

		menuTriangle.setVisibility(View.INVISIBLE);
		if (!undoDisabled) undoButton.setImageResource(R.drawable.undo);
		if (!redoDisabled) redoButton.setImageResource(R.drawable.redo);
	}

	/**
	 * Releases the adapter, removes the gallery and returns to move mode. With newMode set, it
	 * also hides the tools and shows the object menu for placing the chosen sticker.
	 */
	protected void hideAccessoryMenu(boolean newMode) {
		accessoryMenuShown = false;
		if (stickerAdapter != null) {
			stickerAdapter.release();
			stickerAdapter = null;
			stickerGrid = null;
		}
		((RelativeLayout) findViewById(R.id.container)).removeView(accessoryLayout);
		mode = 0;
		if (newMode) {
			hideToolsMenu(true);
			showObjectMenu();
		}
		menuTriangle.setVisibility(View.INVISIBLE);
		maskLayer.setBackgroundColor(Color.TRANSPARENT);
		maskLayer.setOnTouchListener(null);

		if (!undoDisabled) undoButton.setImageResource(R.drawable.undo);
		if (!redoDisabled) redoButton.setImageResource(R.drawable.redo);
	}

	/**
	 * Keeps the RGB and swaps the alpha: 0xFF102030 with alpha 128 gives 0x80102030.
	 */
	public int withAlpha(int originalColor, int alpha) {
		int red = Color.red(originalColor);
		int green = Color.green(originalColor);
		int blue = Color.blue(originalColor);
		int color = Color.argb(alpha, red, green, blue);
		return color;
	}

	/**
	 * Slides the menu left by its own width, then marks it GONE. With needAnim false the slide
	 * takes 0 ms.
	 */
	public void hideToolsMenu(boolean needAnim) {
		int width = toolsMenu.getWidth();
		TranslateAnimation anim = new TranslateAnimation(0f, -width, 0f, 0.0f);
		if (needAnim) anim.setDuration(250);
		else anim.setDuration(0);
		anim.setFillBefore(true);
		toolsMenu.startAnimation(anim);
		toolsMenu.setVisibility(View.GONE);
		//arrow too
		yellowIndicator.setVisibility(View.INVISIBLE);
	}

	public void showToolsMenu() {
		// The arrow is placed on the move button, since callers return to move mode; it becomes
		// visible only when the slide ends.
		toolsMenu.setVisibility(View.INVISIBLE);
		updateYellowIndicatorPosition(findViewById(R.id.move_btn_wrapper));
		int width = toolsMenu.getWidth();
		TranslateAnimation anim = new TranslateAnimation(-width, 0.0f, 0, 0.0f);
		anim.setDuration(250);
		anim.setFillAfter(true);
		anim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				yellowIndicator.setVisibility(View.VISIBLE);
			}
		});
		toolsMenu.startAnimation(anim);
	}

	//stick mode
	public void hideObjectMenu(boolean needAnim) {
		// Slides the sticker tools down by their height and marks them GONE. objectMenuShown tells
		// back whether a sticker is pending.
		objectMenuShown = false;
		int height = objectMenu.getHeight();
		TranslateAnimation anim = new TranslateAnimation(0f, 0f, 0f, height);
		if (needAnim) anim.setDuration(250);
		else anim.setDuration(0);
		anim.setFillBefore(true);
		objectMenu.startAnimation(anim);
		objectMenu.setVisibility(View.GONE);
	}

	public void showObjectMenu() {
		// Sets the flag that makes back discard the pending sticker, then slides the tools up from
		// below.
		objectMenuShown = true;
		objectMenu.setVisibility(View.INVISIBLE);
		int height = objectMenu.getHeight();
		TranslateAnimation anim = new TranslateAnimation(0f, 0f, height, 0f);
		anim.setDuration(250);
		anim.setFillAfter(true);
		objectMenu.startAnimation(anim);
	}

	/**
	 * Slides the font list down by its height; with needAnim false the slide takes 0 ms.
	 */
	public void hideFontList(boolean needAnim) {
		fontListShown = false;
		ListView v = (ListView) findViewById(R.id.fonts_listview);
		int height = v.getHeight();
		TranslateAnimation anim = new TranslateAnimation(0f, 0f, 0f, height);
		if (needAnim) anim.setDuration(350);
		else anim.setDuration(0);
		anim.setFillBefore(true);
		v.startAnimation(anim);
		v.setVisibility(View.GONE);
	}

	public void showFontList() {
		fontListShown = true;
		ListView v = (ListView) findViewById(R.id.fonts_listview);
		v.setVisibility(View.INVISIBLE);
		int height = v.getHeight();
		TranslateAnimation anim = new TranslateAnimation(0f, 0f, height, 0f);
		anim.setDuration(350);
		anim.setFillAfter(true);
		v.startAnimation(anim);
		// Opening any of the font list, align popup or color picker closes the other two, so at
		// most one text sub-panel is open at a time.
		if (alignMenuShown) hideAlignMenu();
		if (colorPickerShown) hideColorPicker();
	}

	/**
	 * Slides the text color picker down and makes it INVISIBLE only when the slide ends, so it
	 * stays in the menu for reuse.
	 */
	public void hideColorPicker() {
		colorPickerShown = false; //signal button
		int height = colorPickerLayout.getHeight();
		TranslateAnimation anim = new TranslateAnimation(0f, 0f, 0f, height);
		anim.setDuration(350);
		anim.setFillBefore(true);
		anim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				colorPickerLayout.setVisibility(View.INVISIBLE);
			}
		});
		colorPickerLayout.startAnimation(anim);
	}

	/**
	 * Tints the cancel button with the current text color before sliding up.
	 */
	public void showColorPicker() {
		colorPickerShown = true;
		ImageView cancel = (ImageView) colorPickerLayout.findViewById(R.id.picker_cancel_btn_bg);
		cancel.setColorFilter(textColor);

		colorPickerLayout.setVisibility(View.INVISIBLE);
		int height = colorPickerLayout.getHeight();
		TranslateAnimation anim = new TranslateAnimation(0f, 0f, height, 0f);
		anim.setDuration(350);
		anim.setFillAfter(true);
		colorPickerLayout.startAnimation(anim);
		if (alignMenuShown) hideAlignMenu();
		if (fontListShown) hideFontList(true);
	}

	public void showTextMenu() {
		// Posted with no delay so the slide uses a measured height. The caret is hidden while the
		// menu is up.
		textMenu.postDelayed(new Runnable() {
			@Override
			public void run() {
				int height = textMenu.getHeight();
				TranslateAnimation anim = new TranslateAnimation(0f, 0f, height, 0f);
				anim.setDuration(350);
				anim.setFillAfter(true);
				textMenu.startAnimation(anim);
			}
		}, 0);
		editText.setCursorVisible(false);
	}

	public void hideTextMenu(boolean needAnim, final boolean remove) {
		int height = textMenu.getHeight();
		TranslateAnimation anim = new TranslateAnimation(0f, 0f, 0f, height);
		if (needAnim) anim.setDuration(350);
		else anim.setDuration(0);
		anim.setFillBefore(true);
		// With remove set, the menu is removed when the slide ends, and textMenu and
		// colorPickerLayout are cleared, so the next ok inflates a new menu.
		if (remove) {
			anim.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					((RelativeLayout) findViewById(R.id.container)).removeView(textMenu);
					textMenu = null;
					colorPickerLayout = null;
					colorPickerShown = false;
				}
			});
		}
		textMenu.startAnimation(anim);
		textMenu.setVisibility(View.GONE);
	}

	/**
	 * IMMResult collects the keyboard's answer. When isDone is true the call blocks for that
	 * answer, up to 1.5 s, and shows the text menu only if the keyboard reports that it was
	 * hidden.
	 */
	public void hideKeyboard(View focusView, final boolean isDone) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		IMMResult result = new IMMResult();
		// A call that is not taken sends no result: nothing to wait for then.
		boolean taken = imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0, result);
		if (!isDone || !taken) return;
		else {
			int awaitResult = result.awaitResult();
			if (awaitResult == InputMethodManager.RESULT_HIDDEN) showTextMenu();
		}
	}

	public void hideAlignMenu() {
		LinearLayout v = (LinearLayout) findViewById(R.id.align_container);
		alignMenuShown = false;
		int height = v.getHeight();
		TranslateAnimation anim = new TranslateAnimation(0f, 0f, 0f, height);
		anim.setDuration(350);
		anim.setFillBefore(true);
		v.startAnimation(anim);
		v.setVisibility(View.GONE);
	}

	/**
	 * Slides the align popup up and closes the font list and color picker.
	 */
	private void showAlignMenu() {
		LinearLayout v = (LinearLayout) findViewById(R.id.align_container);
		alignMenuShown = true;
		v.setVisibility(View.INVISIBLE);
		int height = v.getHeight();
		TranslateAnimation anim = new TranslateAnimation(0f, 0f, height, 0f);
		anim.setDuration(350);
		anim.setFillAfter(true);
		v.startAnimation(anim);
		if (fontListShown) hideFontList(true);
		if (colorPickerShown) hideColorPicker();
	}

	/**
	 * Wires the text menu held in textMenu. Its color panel shares the colorPickerLayout and
	 * colorPicker fields with the brush panel, so whichever opened last owns them.
	 */
	public void setupTextMenu() {
		colorPickerLayout = (RelativeLayout) textMenu.findViewById(R.id.container);
		ImageView ok = (ImageView) colorPickerLayout.findViewById(R.id.picker_ok_btn_bg);
		colorPicker = (ColorPicker) colorPickerLayout.findViewById(R.id.picker);
		// The picker starts from the color it already shows.
		colorPicker.setOldCenterColor(colorPicker.getColor());
		colorPicker.setShowOldCenterColor(false);
		colorPicker.colorPreview = ok;
		ImageView cancel = (ImageView) colorPickerLayout.findViewById(R.id.picker_cancel_btn_bg);
		cancel.setColorFilter(textColor);
		// OK applies the chosen color to the text once the button animation ends, then hides the
		// picker.
		colorPickerLayout.findViewById(R.id.picker_ok_btn_wrapper).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					final Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_rotation_anim);
					anim.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation anim) {
						}

						@Override
						public void onAnimationRepeat(Animation anim) {
						}

						@Override
						public void onAnimationEnd(Animation anim) {
							if (editText != null) {
								textColor = colorPicker.getColor();
								editText.setTextColor(textColor);
							}
							hideColorPicker();
						}
					});
					colorPickerLayout.findViewById(R.id.picker_ok_btn).startAnimation(anim);
				}
				return true;
			}
		});

		// These panels consume their touches so taps do not fall through to the mask or the
		// surface.
		colorPickerLayout.findViewById(R.id.picker_buttons_wrapper).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		colorPickerLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		colorPickerLayout.findViewById(R.id.picker_cancel_btn_wrapper).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					final Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_rotation_anim);
					anim.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							hideColorPicker();
						}
					});
					colorPickerLayout.findViewById(R.id.picker_cancel_btn).startAnimation(anim);
				}
				return true;
			}
		});

		findViewById(R.id.text_align_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (alignMenuShown) hideAlignMenu();
				else showAlignMenu();
			}
		});
		findViewById(R.id.text_color_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (colorPickerShown) hideColorPicker();
				else showColorPicker();
			}
		});
		findViewById(R.id.text_style_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (fontListShown) {
					findViewById(R.id.fonts_listview).setVisibility(View.INVISIBLE);
					hideFontList(true);
				} else {
					findViewById(R.id.fonts_listview).setVisibility(View.VISIBLE);
					showFontList();
				}
			}
		});
		findViewById(R.id.text_edit_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editText.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
				textEditLayout.findViewById(R.id.ok_text_btn_wrapper).setVisibility(View.VISIBLE);
				editText.setCursorVisible(true);
				if (textMenu != null) hideTextMenu(true, false);
			}
		});
		findViewById(R.id.align_mid_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editText.setGravity(Gravity.CENTER);
				((ImageView) findViewById(R.id.align_mid_btn)).setImageDrawable(getResources().getDrawable(R.drawable.align_mid_on));
				((ImageView) findViewById(R.id.align_left_btn)).setImageDrawable(getResources().getDrawable(R.drawable.align_left_off));
				((ImageView) findViewById(R.id.align_right_btn)).setImageDrawable(getResources().getDrawable(R.drawable.align_right_off));
				((ImageView) findViewById(R.id.text_align_btn)).setImageDrawable(getResources().getDrawable(R.drawable.align_mid_on));
			}
		});
		findViewById(R.id.align_left_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				((ImageView) findViewById(R.id.align_mid_btn)).setImageDrawable(getResources().getDrawable(R.drawable.align_mid_off));
				((ImageView) findViewById(R.id.align_left_btn)).setImageDrawable(getResources().getDrawable(R.drawable.align_left_on));
				((ImageView) findViewById(R.id.align_right_btn)).setImageDrawable(getResources().getDrawable(R.drawable.align_right_off));
				((ImageView) findViewById(R.id.text_align_btn)).setImageDrawable(getResources().getDrawable(R.drawable.align_left_on));
			}
		});
		findViewById(R.id.align_right_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
				((ImageView) findViewById(R.id.align_mid_btn)).setImageDrawable(getResources().getDrawable(R.drawable.align_mid_off));
				((ImageView) findViewById(R.id.align_left_btn)).setImageDrawable(getResources().getDrawable(R.drawable.align_left_off));
				((ImageView) findViewById(R.id.align_right_btn)).setImageDrawable(getResources().getDrawable(R.drawable.align_right_on));
				((ImageView) findViewById(R.id.text_align_btn)).setImageDrawable(getResources().getDrawable(R.drawable.align_right_on));
			}
		});
		findViewById(R.id.text_cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelTextEdit();
				if (textMenu != null) hideTextMenu(true, true);
				showToolsMenu();
			}
		});
		findViewById(R.id.text_ok_bottom_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editText.setBackgroundColor(Color.TRANSPARENT);
				// The drawing cache renders the text box, on a transparent background, as the
				// sticker bitmap. The sticker then goes through the same ok, cancel and mirror
				// handlers as a gallery sticker.
				editText.setDrawingCacheEnabled(true);

				stickerView = new StickerView(getApplicationContext());

				// topOffset lets the ok handler shift the sticker into surface coordinates.
				stickerView.topOffset = findViewById(R.id.top_bar).getHeight();
				stickerView.setImageDrawableOverriden(editText.getDrawingCache());

				maskLayer.addView(stickerView);

				cancelTextEdit();
				if (textMenu != null) hideTextMenu(true, true);
				showObjectMenu();
			}
		});
		final FontListAdapter adapter = new FontListAdapter(getApplicationContext(), getLayoutInflater());
		ListView listview = (ListView) findViewById(R.id.fonts_listview);
		listview.setAdapter(adapter);

		// The font list is half the screen high and four fifths of it wide.
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) listview.getLayoutParams();
		p.height = MainActivity.screenHeight / 2;
		p.width = MainActivity.screenWidth / 5 * 4;
		listview.setLayoutParams(p);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				//click on the selected font does nothing
				if (adapter.selectedPosition == position) return;
				RelativeLayout l = (RelativeLayout) view;
				final ToggleButton btn = (ToggleButton) l.findViewById(R.id.font_toggle);
				btn.setChecked(true);

				adapter.selectedPosition = position;
				adapter.notifyDataSetChanged();

				if (editText != null) {
					// Position 0 is the default typeface; the others load from assets/fonts by the
					// adapter's file name.
					if (position > 0) editText.setTypeface(FontLoader.getTypeface(getApplicationContext(), "fonts/" + adapter.fontFiles.get(position)));
					else editText.setTypeface(null);
				}
				editText.onFontChanged();
			}
		});
	}

	/**
	 * Opens the brush color picker only when no picker is shown. Type 3 inflates a new panel
	 * beside the tools menu; type 13 only makes the existing panel visible.
	 */
	protected void showPanel(int panelType) {
		if (!colorPickerShown) {
			colorPickerShown = true;
			switch (panelType) {
				case 3:
					colorPickerLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.colorpicker, null);
					ImageView ok = (ImageView) colorPickerLayout.findViewById(R.id.picker_ok_btn_bg);

					//move to
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.CENTER_VERTICAL);
					params.width = MainActivity.screenWidth / 3 * 2;
					params.addRule(RelativeLayout.RIGHT_OF, R.id.tools_menu);
					colorPickerLayout.setLayoutParams(params);
					((RelativeLayout) findViewById(R.id.container)).addView(colorPickerLayout);

					colorPickerLayout.findViewById(R.id.picker_buttons_wrapper).setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							return true;
						}
					});

					colorPickerLayout.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							return true;
						}
					});
					colorPickerLayout.findViewById(R.id.picker_cancel_btn_wrapper).setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {

							} else if (event.getAction() == MotionEvent.ACTION_UP) {
								final Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_rotation_anim);
								anim.setAnimationListener(new AnimationListener() {
									@Override
									public void onAnimationStart(Animation animation) {
									}

									@Override
									public void onAnimationRepeat(Animation animation) {
									}

									@Override
									public void onAnimationEnd(Animation animation) {
										removeColorPicker();
									}
								});
								colorPickerLayout.findViewById(R.id.picker_cancel_btn).startAnimation(anim);
							}
							return true;
						}
					});

					colorPicker = (ColorPicker) colorPickerLayout.findViewById(R.id.picker);
					// setPreviousValues restores the hue-ring angle saved at the last close.
					colorPicker.setOldCenterColor(brushColor);
					colorPicker.setShowOldCenterColor(false);
					colorPicker.colorPreview = ok;
					colorPicker.setPreviousValues(previousPickerAngle);
					ImageView cancel = (ImageView) colorPickerLayout.findViewById(R.id.picker_cancel_btn_bg);
					cancel.setColorFilter(brushColor);
					colorPickerLayout.findViewById(R.id.picker_ok_btn_wrapper).setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {

							} else if (event.getAction() == MotionEvent.ACTION_UP) {
								final Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_rotation_anim);
								anim.setAnimationListener(new AnimationListener() {
									@Override
									public void onAnimationStart(Animation animation) {
									}

									@Override
									public void onAnimationRepeat(Animation animation) {
									}

									@Override
									public void onAnimationEnd(Animation animation) {
										// On OK the old color moves to the previous swatch, and
										// the picked color takes the slider's alpha: 0xFFFF0000
										// picked with alpha 140 becomes 0x8CFF0000.
										previousColor = brushColor;
										previousColorFill.setColorFilter(brushColor);
										brushColor = colorPicker.getColor();
										brushColor = withAlpha(brushColor, alpha);
										brushPaint.setColor(brushColor);
										currentColorFill.setColorFilter(brushColor);
										removeColorPicker();
									}
								});
								colorPickerLayout.findViewById(R.id.picker_ok_btn).startAnimation(anim);
							}
							return true;
						}
					});
					break;
				case 13:
					colorPickerLayout.setVisibility(View.VISIBLE);
					break;
			}
		}
	}

	protected void removeColorPicker() {
		// Saves the picker's angle for the next opening, then removes the panel; colorPicker must
		// already be set.
		previousPickerAngle = colorPicker.getPreviousAngle();
		((RelativeLayout) findViewById(R.id.container)).removeView(colorPickerLayout);
		colorPickerLayout = null;
		colorPickerShown = false;
	}

	/**
	 * Acts only in mode 4: removes the text box, clears the text sub-panel flags and returns to
	 * move mode.
	 */
	public void cancelTextEdit() {
		if (mode == 4) {
			maskLayer.removeView(textEditLayout);
			alignMenuShown = false;
			fontListShown = false;
			mode = 0;
			updateYellowIndicatorPosition(findViewById(R.id.move_btn_wrapper));
		}
	}

	public static int dpToPx(Context context, int dp) {
		DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
		// Uses the system display metrics and does not consult the context: px = round(dp * dpi /
		// 160), so 70 dp at 480 dpi is 210.
		int px = Math.round(dp * (displayMetrics.densityDpi / 160f));
		return px;
	}

	/**
	 * Copies the saved photo into the public album as PNG-named files. "pic.jpg" becomes
	 * "pic.png", or "pic(1).png", "pic(2).png" and so on if those exist. The media scanner is then
	 * told about the new file. A failed copy leaves no file and tells the scanner nothing.
	 */
	private File saveToGallery(String path, boolean forceOnSDCard) {
		File folder = MainActivity.getAlbumDirectory(getApplicationContext(), "Face Changer Camera Effects", forceOnSDCard);
		File privateFile = new File(path);
		// Takes the name up to the first dot, so "a.b.jpg" becomes "a.png".
		String[] names = privateFile.getName().split("\\.");
		String name = names[0].concat(".png");
		File mediaFile = new File(folder, name);
		// Counts up from 1 until a free name in the album folder is found.
		int i = 0;
		//check if having same name then increase
		while (mediaFile.exists()) {
			i++;
			name = names[0].concat("(").concat(String.valueOf(i)).concat(").png");
			mediaFile = new File(folder, name);
		}

		try {
			copyFile(privateFile, mediaFile);
		} catch (IOException e) {
			e.printStackTrace();
			mediaFile.delete();
			return mediaFile;
		}
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri contentUri = Uri.fromFile(mediaFile);
		mediaScanIntent.setData(contentUri);
		sendBroadcast(mediaScanIntent);

		return mediaFile;
	}

	public void copyFile(File src, File dst) throws IOException {
		// Copies the bytes with one channel transfer. Both streams close through
		// try-with-resources even on failure, and an existing dst is truncated when opened.
		try (FileInputStream inStream = new FileInputStream(src);
				FileOutputStream outStream = new FileOutputStream(dst)) {
			FileChannel inChannel = inStream.getChannel();
			FileChannel outChannel = outStream.getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
		}
	}

	public void showhideClick(View v) {
		ViewSwitcher vs = (ViewSwitcher) v;
		// Flips the switcher's icon and toggles the middle menu; v is the switcher itself.
		vs.showNext();
		if (middleMenuShown) hideMiddleMenu(true);
		else showMiddleMenu();
	}

	/**
	 * Slides the middle menu right by its width; with needAnim false the slide takes 0 ms.
	 */
	public void hideMiddleMenu(boolean needAnim) {
		middleMenuShown = false;
		int width = middleMenu.getWidth();
		TranslateAnimation anim = new TranslateAnimation(0f, width, 0f, 0f);
		if (needAnim) anim.setDuration(250);
		else anim.setDuration(0);
		anim.setFillBefore(true);
		middleMenu.startAnimation(anim);
		middleMenu.setVisibility(View.INVISIBLE);
	}

	public void showMiddleMenu() {
		middleMenuShown = true;
		middleMenu.setVisibility(View.INVISIBLE);
		int width = middleMenu.getWidth();
		TranslateAnimation anim = new TranslateAnimation(width, 0f, 0f, 0f);
		anim.setDuration(250);
		anim.setFillAfter(true);
		middleMenu.startAnimation(anim);
	}

	/**
	 * Plays the raw move_anim video on a loop in the mask layer. Any touch on the mask dismisses
	 * it and stores first_move as false.
	 */
	public void showMoveTutorial() {
		final VideoView v = new VideoView(getApplicationContext());
		String videopath = "android.resource://" + getPackageName() + "/raw/" + "move_anim";
		v.setVideoURI(Uri.parse(videopath));

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		// The video is treated as 300x300 and capped at half the screen width. On a 480 px wide
		// screen, 300 exceeds 240, so the view becomes 240x240; on a 1080 px screen the
		// wrap-content size stays.
		int sourceWidth = 300;
		int sourceHeight = 300;
		//limit the video to half the screen width
		if (sourceWidth > MainActivity.screenWidth / 2) {
			float ratio = (MainActivity.screenWidth / 2.0f) / sourceWidth;
			params.width = MainActivity.screenWidth / 2;
			params.height = (int) (ratio * sourceHeight);
			v.setLayoutParams(params);
		} else {
			v.setLayoutParams(params);
		}

		maskLayer.addView(v);
		Log.d("measure", "w=" + params.width + ", h=" + params.height);
		v.setBackgroundColor(Color.parseColor("#99000000"));
		maskLayer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				moveTutorialShown = false;
				maskLayer.setOnTouchListener(null);
				maskLayer.setBackgroundColor(Color.TRANSPARENT);
				maskLayer.removeAllViews();
				preferences.edit().putBoolean("first_move", false).commit();
				return true;
			}
		});
		// The video stays on top until it is prepared; it is then lowered and started, and the
		// mask is dimmed at that point.
		v.setZOrderOnTop(true);
		v.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.setLooping(true);
				v.setZOrderOnTop(false);
				//explicitly start it
				v.requestFocus();
				v.start();
				maskLayer.setBackgroundColor(Color.parseColor("#99000000"));
			}
		});
		moveTutorialShown = true;
	}

	public void showSmudgeTutorial() {
		// Clears any move tutorial first, since both tutorials use the mask layer.
		if (moveTutorialShown) {
			moveTutorialShown = false;
			maskLayer.setOnTouchListener(null);
			maskLayer.setBackgroundColor(Color.TRANSPARENT);
			maskLayer.removeAllViews();
			preferences.edit().putBoolean("first_move", false).commit();
		}

		final VideoView v = new VideoView(getApplicationContext());
		String videopath = "android.resource://" + getPackageName() + "/raw/" + "deform_anim";
		v.setVideoURI(Uri.parse(videopath));

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;

		//limit the video to half the screen width
		int sourceWidth = 300;
		int sourceHeight = 300;
		if (sourceWidth > MainActivity.screenWidth / 2) {
			float ratio = (MainActivity.screenWidth / 2.0f) / sourceWidth;
			params.width = MainActivity.screenWidth / 2;
			params.height = (int) (ratio * sourceHeight);
			v.setLayoutParams(params);
		} else {
			v.setLayoutParams(params);
		}

		maskLayer.addView(v);
		v.setBackgroundColor(Color.parseColor("#99000000"));
		maskLayer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				smudgeTutorialShown = false;
				maskLayer.setOnTouchListener(null);
				maskLayer.setBackgroundColor(Color.TRANSPARENT);
				maskLayer.removeAllViews();
				preferences.edit().putBoolean("first_smudge", false).commit();
				return true;
			}
		});
		v.setZOrderOnTop(true);
		v.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.setLooping(true);
				v.setZOrderOnTop(false);
				//explicitly start it
				v.requestFocus();
				v.start();
				maskLayer.setBackgroundColor(Color.parseColor("#99000000"));
			}
		});
		smudgeTutorialShown = true;
	}

	private class IMMResult extends ResultReceiver {
		/**
		 * Stays -1 until a result arrives. It is volatile so the thread waiting in awaitResult
		 * sees the write made by the thread that delivers the result.
		 */
		public volatile int result = -1;

		public IMMResult() {
			// With a null handler, onReceiveResult runs on whatever thread delivers the result
			// rather than on the UI thread, so a blocked UI thread can still receive it.
			super(null);
		}

		@Override
		public void onReceiveResult(int resultCode, Bundle data) {
			result = resultCode;
		}

		//wait up to 1.5 seconds for the keyboard result
		public int awaitResult() {
			int count = 0;
			try {
				// Polls every 100 ms for at most 15 polls. It returns -1 when time runs out or
				// when the wait is interrupted.
				while (result == -1 && count < 1500) {
					Thread.sleep(100);
					count += 100;
				}
			} catch (InterruptedException e) {
				Log.e("IMMResult", e.getMessage());
			}
			return result;
		}
	}
}
