/*
 * Tests image search from the main screen. A MockWebServer answers as the search service on the
 * port of the app's image_search_url: queries get JSON items and image paths get a magenta PNG.
 * openSearch taps MainActivity's search button, captures the intent started for result and starts
 * GoogleImagesActivity with it; searchFor types words, presses go and waits for background work.
 * One test follows a chosen result through download into the album, back to MainActivity, into the
 * editor and onto the photo grid; the other checks the toasts for blank input and an unreachable
 * service.
 */
package camera.facechanger.effects.netimages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import camera.facechanger.effects.AppRun;
import camera.facechanger.effects.EffectsHelper;
import camera.facechanger.effects.MainActivity;

import com.yellowsmile.facechanger.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class ImageSearchTest extends AppRun {
	/**
	 * Shut down by stopService after every test.
	 */
	private final MockWebServer service = new MockWebServer();
	/**
	 * Kept so the downloaded file can be compared byte for byte with what was served.
	 */
	private byte[] picture;
	private MainActivity main;
	private ShadowActivity.IntentForResult request;
	private GoogleImagesActivity search;

	/** Answers as the image-search service does: two pictures hold the word "cat". */
	private void startService() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.MAGENTA);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		picture = png.toByteArray();
		service.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				// Any path under /images/ gets the PNG whatever its name; every other request is
				// treated as a search, where only q equal to "cat" yields items.
				if (request.getPath().startsWith("/images/"))
					return new MockResponse().setBody(new Buffer().write(picture));
				// Each item's link and thumbnailLink name the same image URL, and items after the
				// first are comma-separated; any other query gives {"items":[]}.
				String items = "";
				if (request.getRequestUrl().queryParameter("q").equals("cat")) {
					for (String name : new String[] { "red_cat.png", "blue_cat.png" }) {
						String link = service.url("/images/" + name).toString();
						items += (items.isEmpty() ? "" : ",") + "{\"link\":\"" + link
								+ "\",\"image\":{\"thumbnailLink\":\"" + link + "\"}}";
					}
				}
				return new MockResponse().setBody("{\"items\":[" + items + "]}");
			}
		});
		// Listens on the port parsed from the app's image_search_url, so the app's requests reach
		// this server unchanged.
		service.start(Uri.parse(org.robolectric.RuntimeEnvironment.getApplication()
				.getString(R.string.image_search_url)).getPort());
	}

	@After
	public void stopService() throws Exception {
		service.shutdown();
	}

	private void openSearch() {
		main = start(MainActivity.class, new Intent()).get();
		View button = main.findViewById(R.id.search_btn);
		button.setVisibility(View.VISIBLE);
		tap(button);
		// The captured request's intent is used both to start the search screen and, later, to
		// hand its result back to MainActivity.
		request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(33, request.requestCode);
		search = start(GoogleImagesActivity.class, request.intent).get();
	}

	private GridView searchFor(String words) {
		((EditText) search.findViewById(R.id.search_field)).setText(words);
		search.findViewById(R.id.search_go_btn).performClick();
		awaitThreads();
		return (GridView) search.findViewById(R.id.results_grid);
	}

	@Test
	public void matchesShowAndATapGoesThroughTheEditorIntoTheGrid() throws Exception {
		startService();
		openSearch();
		GridView results = searchFor("cat");
		assertEquals(2, results.getAdapter().getCount());
		// A query with no match empties the results, and searching "cat" again restores the two.
		assertEquals(0, searchFor("zebra").getAdapter().getCount());

		results = searchFor("cat");
		// Choosing the first result downloads red_cat.png into the album under its own name and
		// finishes with RESULT_OK and the file's path in "just_added_path".
		results.performItemClick(results.getChildAt(0), 0, 0);
		awaitThreads();
		assertTrue(search.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		Intent result = shadowOf(search).getResultIntent();
		File downloaded = new File(result.getStringExtra("just_added_path"));
		assertEquals(new File(album(), "red_cat.png"), downloaded);
		assertArrayEquals(picture, Files.readAllBytes(downloaded.toPath()));

		// Given that result, MainActivity opens the editor with photo_path set to the download;
		// even after the editor is cancelled, the new photo is first in the main grid.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
		idle();
		ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(downloaded.getAbsolutePath(), edit.intent.getStringExtra("photo_path"));
		shadowOf(main).receiveResult(edit.intent, Activity.RESULT_CANCELED, null);
		idle();
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		assertEquals(downloaded.getAbsolutePath(), ((EffectsHelper) grid.getAdapter()).getPhotoItem(0).path);
	}

	@Test
	public void emptySearchAndStoppedServiceSaySo() throws Exception {
		// No startService here, so the search request cannot connect; input made only of spaces is
		// rejected before any request.
		openSearch();
		searchFor("  ");
		assertEquals("Type something to search for!", ShadowToast.getTextOfLatestToast());
		GridView results = searchFor("cat");
		assertEquals("Search failed. Try again!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, results.getAdapter().getCount());

		// Leaving the search screen without a pick gives RESULT_CANCELED.
		search.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(search).getResultCode());
	}
}
