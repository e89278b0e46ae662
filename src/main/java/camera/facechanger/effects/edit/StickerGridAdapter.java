/*
 * Binds the sticky-header sticker grid and caches each sticker's picture. The header counts say
 * how many consecutive items fall under each header. When a cell is bound for an item with no
 * cached entry, load starts one background read, and its result is stored on the UI thread and
 * triggers a rebind. A tap hands the cached bitmap to place, which adds a StickerView to the
 * editor. release recycles the cache and makes late reads be dropped.
 */
package camera.facechanger.effects.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import camera.facechanger.effects.MainActivity;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;
import com.yellowsmile.facechanger.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The sticker gallery: a header for each name with the counts the editor made, then its stickers.
 * Pictures are read off the UI thread; a tap on a sticker places it on the picture.
 */
public class StickerGridAdapter extends BaseAdapter implements StickyGridHeadersBaseAdapter {
	/**
	 * Supplies runOnUiThread for finished reads, plus the top bar, mask layer and stickerView
	 * field that place uses.
	 */
	private final EditActivity editor;
	private final Context context;
	private final ArrayList<String> headers;
	private final ArrayList<StickerItem> items;
	private final ArrayList<Integer> headerCounts;
	/**
	 * A null value records a read that failed or decoded nothing; the key is still present, so
	 * getView does not load that item again.
	 */
	private final HashMap<StickerItem, Bitmap> pictures = new HashMap<StickerItem, Bitmap>();
	/**
	 * Items whose read has started; it is never cleared, so each item is read at most once in this
	 * adapter's life.
	 */
	private final HashSet<StickerItem> loading = new HashSet<StickerItem>();
	/**
	 * Set by release and checked on the UI thread, so a read that finishes afterwards stores
	 * nothing.
	 */
	private boolean released = false;

	public StickerGridAdapter(EditActivity editor, Context context, ArrayList<String> headers,
			ArrayList<StickerItem> items, ArrayList<Integer> headerCounts) {
		this.editor = editor;
		this.context = context;
		this.headers = headers;
		this.items = items;
		this.headerCounts = headerCounts;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getNumHeaders() {
		return headers.size();
	}

	@Override
	public int getCountForHeader(int header) {
		// Header i covers the next headerCounts.get(i) items: with counts [4, 6], items 0-3 sit
		// under header 0 and items 4-9 under header 1.
		return headerCounts.get(header);
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		TextView header = (TextView) convertView;
		if (header == null) {
			header = new TextView(context);
			header.setTextColor(Color.WHITE);
			header.setTextSize(18);
			header.setPadding(8, 8, 8, 8);
		}
		header.setText(headers.get(position));
		return header;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView cell = (ImageView) convertView;
		if (cell == null) {
			// Integer steps in this order: screenWidth 1080 and numColumns 3 give 1080 / 3 = 360,
			// * 2 = 720, / 3 = 240 px. Only new cells are sized; recycled ones keep theirs.
			int size = MainActivity.screenWidth / 3 * 2 / MainActivity.numColumns;
			cell = new ImageView(context);
			cell.setLayoutParams(new AbsListView.LayoutParams(size, size));
			cell.setScaleType(ImageView.ScaleType.FIT_CENTER);
			cell.setPadding(8, 8, 8, 8);
		}
		final StickerItem item = items.get(position);
		// A missing entry gives null, which clears a recycled cell's old picture until this item's
		// arrives.
		cell.setImageBitmap(pictures.get(item));
		if (!pictures.containsKey(item))
			load(item);
		// The listener is set on every bind because a recycled cell may now show a different item.
		cell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping before the read finishes, or after it failed, places nothing.
				if (pictures.get(item) != null)
					place(pictures.get(item));
			}
		});
		return cell;
	}

	private void load(final StickerItem item) {
		// add returns false when the item is already there, so repeated binds start no second
		// thread.
		if (!loading.add(item))
			return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap picture = null;
				try {
					picture = item.load(context);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final Bitmap loaded = picture;
				// pictures and notifyDataSetChanged are touched only on the UI thread, where
				// getView also reads them.
				editor.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (released)
							return;
						pictures.put(item, loaded);
						notifyDataSetChanged();
					}
				});
			}
		}).start();
	}

	/** The sticker goes on the editor's mask layer; the tools give way to the object menu. */
	private void place(Bitmap picture) {
		StickerView sticker = new StickerView(context);
		// Read from the laid-out top bar; it is 0 if the bar has not been measured yet.
		sticker.topOffset = editor.findViewById(R.id.top_bar).getHeight();
		// StickerView takes its own copy, so the cached bitmap can be recycled by release without
		// affecting the placed sticker.
		sticker.setImageDrawableOverriden(picture);
		editor.maskLayer.addView(sticker);
		editor.stickerView = sticker;
		editor.hideAccessoryMenu(true);
	}

	/** Frees the pictures this gallery read. */
	public void release() {
		released = true;
		for (Bitmap picture : pictures.values()) {
			if (picture != null)
				picture.recycle();
		}
		// Items bound after this get no picture, because loading still holds them and load returns
		// at once.
		pictures.clear();
	}
}
