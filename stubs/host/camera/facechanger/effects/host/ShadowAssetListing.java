package camera.facechanger.effects.host;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;

/**
 * Stand-in for the device's asset listing: Robolectric's AssetManager.list(dir) names every file
 * under dir, at any depth; the device names dir's own entries, files and folders.
 */
@Implements(AssetManager.class)
public class ShadowAssetListing extends ShadowArscAssetManager14 {

	@Implementation
	protected static String[] nativeList(long ptr, String path) throws IOException {
		LinkedHashSet<String> entries = new LinkedHashSet<String>();
		for (String name : ShadowArscAssetManager14.nativeList(ptr, path))
			entries.add(name.split("/")[0]);
		return entries.toArray(new String[0]);
	}
}
