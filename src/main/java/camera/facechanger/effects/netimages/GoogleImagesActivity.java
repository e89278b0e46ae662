/*
 * Searches the web for images and saves a chosen one into the app's album. search runs on a
 * thread: it fetches the JSON answer, then each result's thumbnail in turn. Only when all of that
 * succeeds are links and thumbnails swapped together on the UI thread, so the two lists stay the
 * same length and share indices. Any failure shows a toast and leaves the old results in place.
 * download writes the full picture under a free file name in the album, then finishes with that
 * path. fetch is the shared blocking HTTP GET behind both.
 */
package camera.facechanger.effects.netimages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import camera.facechanger.effects.MainActivity;

import com.yellowsmile.facechanger.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Web image search: the typed words go to the search service named by the image_search_url
 * setting, which answers items[].link and items[].image.thumbnailLink. A tap on a result downloads
 * that picture into the private album and returns its path as "just_added_path".
 */
public class GoogleImagesActivity extends Activity {
	private EditText searchField;
	/**
	 * links.get(i) is the full-size picture whose preview is thumbnails.get(i).
	 */
	private final ArrayList<String> links = new ArrayList<String>();
	private final ArrayList<Bitmap> thumbnails = new ArrayList<Bitmap>();
	private BaseAdapter resultsAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.google_images_activity);
		searchField = (EditText) findViewById(R.id.search_field);
		GridView resultsGrid = (GridView) findViewById(R.id.results_grid);

		resultsAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				// Counted from thumbnails while getItem reads links; this holds because both are
				// replaced together.
				return thumbnails.size();
			}

			@Override
			public Object getItem(int position) {
				return links.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView cell = (ImageView) convertView;
				if (cell == null) {
					// Sized from the grid's width when the cell is created; recycled cells keep
					// that size.
					int size = parent.getWidth() / 3;
					cell = new ImageView(GoogleImagesActivity.this);
					cell.setLayoutParams(new AbsListView.LayoutParams(size, size));
					cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
				// decodeByteArray gives null for bytes it cannot decode, and the cell then shows
				// nothing.
				cell.setImageBitmap(thumbnails.get(position));
				return cell;
			}
		};
		resultsGrid.setAdapter(resultsAdapter);
		resultsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				download(links.get(position));
			}
		});

		findViewById(R.id.search_go_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Other editor actions return false, so the field's default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
					return true;
				}
				return false;
			}
		});
	}

	private void search() {
		// Trimmed first, so text of only spaces counts as empty.
		final String words = searchField.getText().toString().trim();
		if (words.isEmpty()) {
			Toast.makeText(this, "Type something to search for!", Toast.LENGTH_SHORT).show();
			return;
		}
		// Read on the UI thread before the worker starts.
		final String searchUrl = getString(R.string.image_search_url);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<String> foundLinks = new ArrayList<String>();
				final ArrayList<Bitmap> foundThumbnails = new ArrayList<Bitmap>();
				try {
					// URLEncoder turns spaces into '+', so "red car" is sent as q=red+car.
					String answer = new String(fetch(searchUrl + "?q=" + URLEncoder.encode(words, "UTF-8")), "UTF-8");
					// With no "items" key this is null and the loop runs zero times; the empty
					// result then clears the grid.
					JSONArray items = new JSONObject(answer).optJSONArray("items");
					for (int i = 0; items != null && i < items.length(); i++) {
						JSONObject item = items.getJSONObject(i);
						// Both lookups run before either add, so an item missing a key throws
						// before anything is added for it, and the whole search is abandoned.
						byte[] thumbnail = fetch(item.getJSONObject("image").getString("thumbnailLink"));
						foundLinks.add(item.getString("link"));
						foundThumbnails.add(BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length));
					}
				} catch (Exception e) {
					e.printStackTrace();
					showToast("Search failed. Try again!");
					return;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Replaced on the UI thread because the adapter reads these lists there.
						links.clear();
						links.addAll(foundLinks);
						thumbnails.clear();
						thumbnails.addAll(foundThumbnails);
						resultsAdapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}

	/** Downloads the picture into the private album and returns its path to the main screen. */
	private void download(final String link) {
		final File dir = MainActivity.getAlbumDirectory(getApplicationContext(), "Face Changer Camera Effects", false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The link's path gives the name, so ".../pics/cat.jpg?x=1" yields "cat.jpg". A
				// link with no path yields null, and the fallback name is used.
				String name = Uri.parse(link).getLastPathSegment();
				if (name == null)
					name = "search.png";
				File file = new File(dir, name);
				// Names already taken get a counter prefix: cat.jpg, then 1_cat.jpg, 2_cat.jpg,
				// until one is free.
				for (int i = 1; file.exists(); i++)
					file = new File(dir, i + "_" + name);
				try {
					// The whole picture is in memory before the file is opened, so a failed fetch
					// creates no file.
					byte[] picture = fetch(link);
					FileOutputStream out = new FileOutputStream(file);
					out.write(picture);
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
					showToast("Could not download the image!");
					return;
				}
				final String path = file.getAbsolutePath();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The caller reads the new file's path from the "just_added_path" extra.
						setResult(RESULT_OK, new Intent().putExtra("just_added_path", path));
						finish();
					}
				});
			}
		}).start();
	}

	/**
	 * Lets background threads show a toast by posting it to the UI thread.
	 */
	private void showToast(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(GoogleImagesActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private static byte[] fetch(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Any status other than 200 throws, so a 404 or a 204 counts as a failed fetch.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// read returns -1 at end of stream; each chunk of n bytes is copied as it arrives.
			for (int n; (n = in.read(buffer)) != -1;)
				out.write(buffer, 0, n);
			in.close();
			return out.toByteArray();
		} finally {
			// Runs on success and on every throw, so the connection is always released.
			connection.disconnect();
		}
	}
}
