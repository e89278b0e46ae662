/*
 * Lists the fonts for the font picker, row i showing fontFiles[i]. Row 0 is the "Default" entry
 * drawn in the view's normal typeface. Every other row's name is drawn in its own asset font,
 * taken from FontLoader's cache. selectedPosition is public and read at each bind, so a change
 * shows once the rows are rebound.
 */
package camera.facechanger.effects.fonts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.yellowsmile.facechanger.R;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The rows of the font list: the default font at index 0, then each font file under assets/fonts,
 * its name shown in that font; the selected row's toggle is checked.
 */
public class FontListAdapter extends BaseAdapter {
	private static final String DEFAULT_FONT = "Default";

	public ArrayList<String> fontFiles = new ArrayList<String>();
	public int selectedPosition = 0;

	private final Context context;
	private final LayoutInflater inflater;

	public FontListAdapter(Context context, LayoutInflater inflater) {
		this.context = context;
		this.inflater = inflater;
		// Added before the asset names so it stays at index 0, the position getView treats as the
		// normal font.
		fontFiles.add(DEFAULT_FONT);
		try {
			// The list holds names relative to "fonts", so getView adds the folder back. If
			// listing throws, only the default row remains.
			for (String file : context.getAssets().list("fonts"))
				fontFiles.add(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		return fontFiles.size();
	}

	@Override
	public Object getItem(int position) {
		return fontFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null)
			row = inflater.inflate(R.layout.font_list_item, parent, false);
		((ToggleButton) row.findViewById(R.id.font_toggle)).setChecked(position == selectedPosition);
		TextView name = (TextView) row.findViewById(R.id.font_name);
		String file = fontFiles.get(position);
		// Only the last extension is removed: "my.font.ttf" shows as "my.font", and a name with no
		// dot stays unchanged.
		name.setText(file.replaceFirst("\\.[^.]*$", ""));
		// Setting null on row 0 also undoes the font a recycled row showed before.
		name.setTypeface(position == 0 ? null : FontLoader.getTypeface(context, "fonts/" + file));
		return row;
	}
}
