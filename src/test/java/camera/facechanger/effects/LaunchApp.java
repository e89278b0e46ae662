package camera.facechanger.effects;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import camera.facechanger.effects.parse.ParseService;

import com.yellowsmile.facechanger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The start command (README), not one of the tests: launches the manifest's launcher activity as
 * the device does, does the host's part for the service it starts, then prints what the main screen
 * shows and saves a PNG of the window as target/main-screen.png. -Dphotos=DIR first copies the
 * pictures of DIR into the app's album.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp extends AppRun {

	@Test
	public void launch() throws Exception {
		String photos = System.getProperty("photos");
		// The property is used only when it names a directory. Each picture keeps its name, and
		// Files.copy throws if the album already holds a file of that name.
		if (photos != null && new File(photos).isDirectory()) {
			for (File picture : new File(photos).listFiles())
				Files.copy(picture.toPath(), new File(album(), picture.getName()).toPath());
		}
		// The activity comes from the manifest's launcher entry rather than a named class, so this
		// run follows whatever the manifest marks as the launcher.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcherClass = (Class<? extends Activity>) Class
				.forName(launcher.getComponent().getClassName());
		Activity main = start(launcherClass, launcher).get();

		// Only the first service the activity started is checked. When it is ParseService, it is
		// created and given start id 1 here, and its threads are awaited before the screen is
		// read.
		Intent service = org.robolectric.Shadows.shadowOf(main).getNextStartedService();
		if (service != null && service.getComponent().getClassName().equals(ParseService.class.getName())) {
			Robolectric.buildService(ParseService.class, service).create().startCommand(0, 1);
			awaitThreads();
		}
		wait(2000);

		GridView grid = (GridView) main.findViewById(R.id.gridview);
		System.out.println("Main screen of " + main.getString(R.string.app_name));
		System.out.println("  grid tiles: " + grid.getAdapter().getCount());
		for (PhotoItem item : ((EffectsHelper) grid.getAdapter()).getItems())
			System.out.println("    " + (item.isLink ? "link " + item.linkObject.getString("link") : item.path));
		System.out.println("  banner: " + visibility(main.findViewById(R.id.banner_frame)));
		System.out.println("  bottom message: " + ((TextView) main.findViewById(R.id.bottom_message)).getText());
		System.out.println("  add button: " + visibility(main.findViewById(R.id.add_button)));
		System.out.println("  side menu: " + visibility(main.findViewById(R.id.middle_menu_1)));

		View window = main.getWindow().getDecorView();
		// At w360dp-h640dp-xhdpi the window is 720x1280 pixels. A window that has not been laid
		// out has zero size, and createBitmap throws on that.
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		// The path is relative to the working directory, and the target directory must already
		// exist.
		File png = new File("target/main-screen.png");
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality of 100 has no effect.
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("  window saved as " + png.getAbsolutePath());
	}

	private static String visibility(View view) {
		// A view that slid in keeps its animation and is drawn whatever its visibility.
		return view.getVisibility() == View.VISIBLE || view.getAnimation() != null ? "shown" : "hidden";
	}
}
