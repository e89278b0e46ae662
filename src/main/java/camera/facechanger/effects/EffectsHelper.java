package camera.facechanger.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The main grid's adapter: the album's photos, then the link tiles. Each cell shows its picture
 * scaled to the cell, with a mark over it while it is selected.
 */
public class EffectsHelper extends ArrayAdapter<PhotoItem> {
	/** The adapter of the last created main screen, which the editor tells when it has saved. */
	private static EffectsHelper current;

	/**
	 * Photos first, then link tiles; every photo-adding method inserts at photoCount() to keep
	 * that order.
	 */
	private final ArrayList<PhotoItem> items;
	private final MainActivity activity;
	/**
	 * Cached pictures by tile. Removing an entry makes the next getView decode the photo's file
	 * again; link pictures only arrive from their fetch.
	 */
	private final HashMap<PhotoItem, Bitmap> pictures = new HashMap<PhotoItem, Bitmap>();

	public EffectsHelper(Context context, int resource, MainActivity activity) {
		this(context, resource, new ArrayList<PhotoItem>(), activity);
	}

	private EffectsHelper(Context context, int resource, ArrayList<PhotoItem> items, MainActivity activity) {
		super(context, resource, items);
		this.items = items;
		this.activity = activity;
		// Only the newest adapter is reachable from onEditFinished; earlier ones are no longer
		// told.
		current = this;
	}

	public ArrayList<PhotoItem> getItems() {
		return items;
	}

	public PhotoItem getPhotoItem(int position) {
		return items.get(position);
	}

	public ArrayList<PhotoItem> getSelectedItems() {
		ArrayList<PhotoItem> selected = new ArrayList<PhotoItem>();
		for (PhotoItem item : items) {
			if (item.selected)
				selected.add(item);
		}
		return selected;
	}

	public void clearSelection() {
		for (PhotoItem item : items)
			item.selected = false;
		notifyDataSetChanged();
	}

	/** Photos stay together ahead of the link tiles. */
	private int photoCount() {
		int count = 0;
		for (PhotoItem item : items) {
			if (!item.isLink)
				count++;
		}
		return count;
	}

	public void addPhotos(File dir, String[] names) {
		for (String name : names)
			items.add(photoCount(), new PhotoItem(new File(dir, name).getAbsolutePath()));
		notifyDataSetChanged();
	}

	public void addPhoto(String path) {
		items.add(photoCount(), new PhotoItem(path));
		notifyDataSetChanged();
	}

	/** A GalleryAds tile; its picture, the object's "image" file, is fetched off the UI thread. */
	public void addLinkItem(final ParseObject linkObject) {
		final PhotoItem item = new PhotoItem(linkObject);
		// Link tiles always go at the end, after every photo.
		items.add(item);
		notifyDataSetChanged();
		new Thread(new Runnable() {
			@Override
			public void run() {
				ParseFile file = linkObject.getParseFile("image");
				// Without an "image" file the tile stays blank: no picture is ever put for it.
				if (file == null)
					return;
				try {
					byte[] data = file.getData();
					final Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length);
					// The map and the adapter are touched only on the UI thread, never from this
					// fetching thread.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pictures.put(item, picture);
							notifyDataSetChanged();
						}
					});
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/** The selected photos leave the grid and their files are deleted. */
	public void deleteSelected() {
		// Removing through the iterator avoids a ConcurrentModificationException while walking the
		// list.
		for (Iterator<PhotoItem> it = items.iterator(); it.hasNext();) {
			PhotoItem item = it.next();
			if (item.selected) {
				it.remove();
				pictures.remove(item);
				new File(item.path).delete();
			}
		}
		notifyDataSetChanged();
		// Posted: the caller leaves selection mode next, and that resets the bottom message.
		if (photoCount() == 0)
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					activity.animateBottomMessage(100);
				}
			});
	}

	/** Called once the editor has saved: the photo it had open shows its new picture. */
	public static void onEditFinished() {
		if (current == null)
			return;
		for (PhotoItem item : current.items) {
			if (item.editing) {
				// Dropping the cached picture makes the next getView read the saved file again.
				current.pictures.remove(item);
				item.editing = false;
			}
		}
		current.notifyDataSetChanged();
	}

	private Bitmap pictureOf(PhotoItem item, int size) {
		Bitmap picture = pictures.get(item);
		// Link tiles are never decoded here; they show nothing until their fetch puts a picture.
		if (picture == null && !item.isLink) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(item.path, options);
			options.inSampleSize = 1;
			// Halves while both sides stay at least the cell size. A 4000x3000 file in a 360 cell
			// gives 8, decoded at 500x375. An unreadable file leaves it at 1.
			while (options.outWidth / (options.inSampleSize * 2) >= size
					&& options.outHeight / (options.inSampleSize * 2) >= size)
				options.inSampleSize *= 2;
			options.inJustDecodeBounds = false;
			picture = BitmapFactory.decodeFile(item.path, options);
			// A failed decode is not cached, so it is tried again on the next getView.
			if (picture != null)
				pictures.put(item, picture);
		}
		return picture;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Cells are square. A 1080 screen with 3 columns gives 360.
		int size = MainActivity.screenWidth / MainActivity.numColumns;
		// A recycled cell keeps its children: index 0 the picture, index 1 the mark.
		FrameLayout cell = (FrameLayout) convertView;
		if (cell == null) {
			cell = new FrameLayout(getContext());
			cell.setLayoutParams(new AbsListView.LayoutParams(size, size));
			ImageView picture = new ImageView(getContext());
			picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
			cell.addView(picture, new FrameLayout.LayoutParams(size, size));
			View mark = new View(getContext());
			mark.setBackgroundColor(Color.parseColor("#80FFC107"));
			cell.addView(mark, new FrameLayout.LayoutParams(size, size));
		}
		PhotoItem item = items.get(position);
		((ImageView) cell.getChildAt(0)).setImageBitmap(pictureOf(item, size));
		cell.getChildAt(1).setVisibility(item.selected ? View.VISIBLE : View.INVISIBLE);
		return cell;
	}
}
