/*
 * Tests the background service that loads Parse objects into the local datastore, and the
 * main-screen features that read them. A MockWebServer on port 1337 answers as a Parse server:
 * queries on GalleryAds, MoreAppsLinks and Images get two objects each, /files/ paths get a cyan
 * PNG, and anything else a 404. runService starts ParseService as MainActivity asks and waits
 * until it stops itself; pinned() then reads what it stored. The first test follows the ads into
 * the photo grid and the more-apps button, and the second shows that a failed fetch keeps objects
 * pinned earlier.
 */
package camera.facechanger.effects.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import camera.facechanger.effects.AppRun;
import camera.facechanger.effects.EffectsHelper;
import camera.facechanger.effects.MainActivity;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.yellowsmile.facechanger.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class ParseServiceTest extends AppRun {
	private final MockWebServer server = new MockWebServer();

	/** Answers as the Parse server does, on the port the manifest's setting names. */
	private void startServer() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap bitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.CYAN);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		final byte[] picture = png.toByteArray();
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				String path = request.getPath();
				if (path.startsWith("/files/"))
					return new MockResponse().setBody(new Buffer().write(picture));
				if (path.startsWith("/parse/classes/GalleryAds"))
					return results(object("a1", "\"link\":\"https://example.org/ad1\"," + file("ad1.png")),
							object("a2", "\"link\":\"https://example.org/ad2\"," + file("ad2.png")));
				if (path.startsWith("/parse/classes/MoreAppsLinks"))
					return results(object("m1", "\"link\":\"https://example.org/app1\""),
							object("m2", "\"link\":\"https://example.org/app2\""));
				if (path.startsWith("/parse/classes/Images"))
					return results(object("i1", "\"header\":\"Hats\",\"order\":1," + file("hat.png")),
							object("i2", "\"header\":\"Remote\",\"order\":1," + file("remote.png")));
				return new MockResponse().setResponseCode(404);
			}
		});
		server.start(1337);
	}

	/**
	 * Builds the JSON of a Parse File field named "image" whose url points back at this server, so
	 * image downloads hit the dispatcher's /files/ branch.
	 */
	private String file(String name) {
		return "\"image\":{\"__type\":\"File\",\"name\":\"" + name + "\",\"url\":\"" + server.url("/files/" + name) + "\"}";
	}

	/**
	 * fields is spliced in after a comma, so it must be JSON members with no trailing comma.
	 */
	private static String object(String id, String fields) {
		return "{\"objectId\":\"" + id + "\",\"createdAt\":\"2026-01-01T00:00:00.000Z\","
				+ "\"updatedAt\":\"2026-01-01T00:00:00.000Z\"," + fields + "}";
	}

	/**
	 * Parse query replies carry their objects in a "results" array and are sent with a JSON
	 * content type.
	 */
	private static MockResponse results(String... objects) {
		return new MockResponse().setHeader("Content-Type", "application/json")
				.setBody("{\"results\":[" + String.join(",", objects) + "]}");
	}

	@After
	public void stopServer() throws Exception {
		server.shutdown();
	}

	/** The host's part: the service MainActivity asked for is created and started. */
	private ParseService runService() throws Exception {
		// startCommand gives flags 0 and start id 1; waiting for stopSelf means the fetches and
		// pins are done before pinned() is read, and the assertion fails the test if the wait
		// returned without that.
		final ParseService service = Robolectric.buildService(ParseService.class).create().startCommand(0, 1).get();
		waitUntil(() -> shadowOf(service).isStoppedBySelf());
		assertTrue(shadowOf(service).isStoppedBySelf());
		return service;
	}

	/**
	 * Queries only the local datastore, so counts show what the service pinned, not what the
	 * server holds.
	 */
	private static List<ParseObject> pinned(String className) throws Exception {
		return ParseQuery.getQuery(className).fromLocalDatastore().find();
	}

	@Test
	public void serviceFillsTheDatastoreThatTheScreensRead() throws Exception {
		startServer();
		// One album photo gives the grid a photo tile first, followed by the two gallery ads:
		// three tiles in all.
		photo(album(), "a.png", 200, 100, Color.RED);
		MainActivity first = start(MainActivity.class, new Intent()).get();
		// The first MainActivity only asks for the service; the test runs it itself, then starts a
		// fresh MainActivity that reads the filled datastore.
		Intent asked = shadowOf(first).getNextStartedService();
		assertEquals(ParseService.class.getName(), asked.getComponent().getClassName());
		runService();
		assertEquals(2, pinned("Images").size());

		MainActivity main = start(MainActivity.class, new Intent()).get();
		final GridView grid = (GridView) main.findViewById(R.id.gridview);
		final EffectsHelper tiles = (EffectsHelper) grid.getAdapter();
		waitUntil(() -> tiles.getCount() == 3);
		awaitThreads();
		assertFalse(tiles.getPhotoItem(0).isLink);
		assertTrue(tiles.getPhotoItem(1).isLink && tiles.getPhotoItem(2).isLink);
		// An ad tile is a FrameLayout whose first child shows the ad's picture once its file has
		// been fetched.
		ImageView adPicture = (ImageView) ((FrameLayout) grid.getChildAt(1)).getChildAt(0);
		assertNotNull(adPicture.getDrawable());
		String link = tiles.getPhotoItem(1).linkObject.getString("link");
		// Clicking an ad tile starts an activity whose data is that ad's link.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertEquals(link, shadowOf(main).getNextStartedActivity().getDataString());

		// Back either starts an activity or brings up the more-apps button; once the button is
		// there, a tap opens one of the two MoreAppsLinks links, and either is accepted.
		main.onBackPressed();
		waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null
				|| main.findViewById(R.id.button_more_apps) != null);
		Thread.sleep(500);
		idle();
		tap(main.findViewById(R.id.button_more_apps));
		assertTrue(Arrays.asList("https://example.org/app1", "https://example.org/app2")
				.contains(shadowOf(main).getNextStartedActivity().getDataString()));
	}

	@Test
	public void withTheServerStoppedWhatWasPinnedStays() throws Exception {
		// Parse is initialised here with no server started, so the ad is pinned locally only, and
		// retryAtOnce makes the service's failing requests retry without delay.
		com.parse.Parse.initialize(org.robolectric.RuntimeEnvironment.getApplication(), "YOUR_PARSE_APPLICATION_ID",
				"YOUR_PARSE_CLIENT_KEY");
		ParseObject ad = new ParseObject("GalleryAds");
		ad.put("link", "https://example.org/kept");
		ad.pin("GalleryAds");
		com.parse.ParseTestHooks.retryAtOnce();
		// With nothing listening the service still stops itself, and the one pinned ad is left in
		// place with its link.
		runService();
		assertEquals(1, pinned("GalleryAds").size());
		assertEquals("https://example.org/kept", pinned("GalleryAds").get(0).getString("link"));
	}
}
