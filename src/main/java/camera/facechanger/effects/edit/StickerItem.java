package camera.facechanger.effects.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.parse.ParseException;
import com.parse.ParseObject;

import java.io.IOException;
import java.io.InputStream;

/** One sticker of the gallery and where its picture comes from: an asset, or an Images object. */
public class StickerItem {
	private String assetPath;
	private ParseObject object;

	public StickerItem(String assetPath) {
		this.assetPath = assetPath;
	}

	public StickerItem(ParseObject object) {
		this.object = object;
	}

	/** Reads the picture: the asset file, or the object's "image" file. May block on the network. */
	Bitmap load(Context context) throws IOException, ParseException {
		// The asset path wins when set; otherwise the object must be set.
		if (assetPath != null) {
			InputStream in = context.getAssets().open(assetPath);
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				// Closed even when decoding throws.
				in.close();
			}
		}
		// The gallery catches any failure here and leaves the cell empty.
		byte[] data = object.getParseFile("image").getData();
		// Runs off the UI thread, since getData may wait on the network.
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}
}
