package camera.facechanger.effects;

import com.parse.ParseObject;

/**
 * One tile of the main grid: a photo of the album, or a link tile (a GalleryAds object) when
 * isLink is set.
 */
public class PhotoItem {
	/**
	 * Null for link tiles.
	 */
	public String path;
	public boolean selected = false;
	/** Set while the editor has this photo open; EffectsHelper.onEditFinished reloads it. */
	public boolean editing = false;
	public boolean isLink = false;
	/**
	 * Null for photos; a link tile's picture comes from this object's "image" file.
	 */
	public ParseObject linkObject;

	public PhotoItem(String path) {
		this.path = path;
	}

	public PhotoItem(ParseObject linkObject) {
		this.linkObject = linkObject;
		this.isLink = true;
	}
}
