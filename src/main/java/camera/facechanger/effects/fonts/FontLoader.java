/*
 * Keeps asset typefaces in a static map keyed by asset path for the whole process. The
 * synchronized method makes the lookup-then-create atomic, so each path is created at most once.
 */
package camera.facechanger.effects.fonts;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/** Typefaces of the asset fonts, each loaded once and then kept. */
public class FontLoader {
	private static final HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();

	public static synchronized Typeface getTypeface(Context context, String assetPath) {
		Typeface typeface = typefaces.get(assetPath);
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
			typefaces.put(assetPath, typeface);
		}
		return typeface;
	}
}
