/*
 * Tests of the settings panel, the rate popup, the exit popup and push extras. Each test launches
 * MainActivity through AppRun.start and keeps its ActivityController, so it can pause and resume
 * the same activity and so drive the resume count behind the rate popup. Popups are read as
 * children of the mask layer.
 */
package camera.facechanger.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import com.parse.ParseObject;
import com.yellowsmile.facechanger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndPopupsTest extends AppRun {

	/**
	 * Kept so that resumeAgain() pauses and resumes the activity this test launched.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	private void launch(Intent intent) {
		controller = start(MainActivity.class, intent);
		main = controller.get();
	}


	private RelativeLayout popup() {
		return (RelativeLayout) main.findViewById(R.id.mask_layer);
	}

	/**
	 * Each round adds one resume to the one made at launch, so resumeAgain(9) right after launch
	 * brings the count to 10.
	 */
	private void resumeAgain(int times) {
		for (int i = 0; i < times; i++) {
			controller.pause();
			wait(300);
			controller.resume();
			wait(1500);
		}
	}

	@Test
	public void settingsPanelButtonsStartTheirIntents() {
		launch(new Intent());
		tapButton(main, R.id.settings_btn_wrapper);
		assertEquals(View.VISIBLE, main.findViewById(R.id.setting_menu_wrapper).getVisibility());

		tapButton(main, R.id.fb_share_btn_wrapper);
		Intent facebook = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, facebook.getAction());
		// The Facebook link is the share URL with a u parameter whose value ends in the app's Play
		// Store id.
		assertTrue(facebook.getDataString().startsWith(main.getString(R.string.share_facebook_url) + "?u="));
		assertTrue(facebook.getData().getQueryParameter("u").endsWith("?id=" + main.getPackageName()));

		tapButton(main, R.id.gp_share_btn_wrapper);
		// Google+ sharing is started for a result, unlike the two views started around it.
		Intent googlePlus = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SEND, googlePlus.getAction());
		assertEquals("text/plain", googlePlus.getType());
		assertEquals(android.net.Uri.parse(main.getString(R.string.playstore_url) + "?id=" + main.getPackageName()),
				googlePlus.getParcelableExtra("com.google.android.apps.plus.CONTENT_URL"));

		tapButton(main, R.id.rate_btn_wrapper);
		Intent rate = shadowOf(main).getNextStartedActivity();
		assertEquals("https://play.google.com/store/apps/details?id=" + main.getPackageName(), rate.getDataString());
		// Rating from the settings panel turns the rate popup off, so the ten resumes below show
		// no popup.
		assertFalse(main.preferences.getBoolean("showRatePopup", true));

		tapButton(main, R.id.settings_btn_wrapper);
		assertEquals(View.INVISIBLE, main.findViewById(R.id.setting_menu_wrapper).getVisibility());
		resumeAgain(10);
		assertEquals(0, popup().getChildCount());
	}

	@Test
	public void ratePopupComesOnEveryTenthResume() {
		launch(new Intent());
		// Launch plus 8 rounds makes 9 resumes and no popup. The next round is the tenth resume,
		// which shows it.
		resumeAgain(8);
		assertEquals(0, popup().getChildCount());
		resumeAgain(1);
		assertNotNull(popup().findViewById(R.id.button_later));
		tap(popup().findViewById(R.id.button_later));
		// Later closes the popup and leaves rating on, so the popup returns ten resumes later, at
		// the twentieth.
		assertEquals(0, popup().getChildCount());
		assertTrue(main.showRatePopup);

		resumeAgain(10);
		tap(popup().findViewById(R.id.button_yes));
		assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
		assertFalse(main.preferences.getBoolean("showRatePopup", true));
	}

	@Test
	public void ratePopupNoStopsItForGood() {
		launch(new Intent());
		resumeAgain(9);
		tap(popup().findViewById(R.id.button_no));
		// No stores the popup as off, so even the twentieth resume shows nothing.
		assertEquals(0, popup().getChildCount());
		resumeAgain(10);
		assertEquals(0, popup().getChildCount());
	}

	@Test
	public void exitPopupNoMoreAppsAndYes() throws Exception {
		launch(new Intent());
		for (String link : Arrays.asList("https://example.org/one", "https://example.org/two")) {
			ParseObject object = new ParseObject("MoreAppsLinks");
			object.put("link", link);
			object.pin("MoreAppsLinks");
		}
		main.onBackPressed();
		tap(popup().findViewById(R.id.button_no));
		assertEquals(0, popup().getChildCount());
		assertFalse(main.isFinishing());

		main.onBackPressed();
		// The links come from the pinned rows after the popup opens, so the test waits until both
		// are loaded.
		waitUntil(() -> main.moreAppsLinks.size() == 2);
		tap(popup().findViewById(R.id.button_more_apps));
		Intent moreApps = shadowOf(main).getNextStartedActivity();
		// Either pinned link may be the one opened.
		assertTrue(Arrays.asList("https://example.org/one", "https://example.org/two")
				.contains(moreApps.getDataString()));

		tap(popup().findViewById(R.id.button_yes));
		assertTrue(main.isFinishing());
	}

	@Test
	public void pushExtrasAreHandledAndRemoved() {
		launch(new Intent().putExtra("PUSH_RECEIVE_EVENT", "{\"title\":\"hi\"}"));
		// The push extra is removed once handled, both at launch and for an intent that arrives
		// later.
		assertFalse(main.getIntent().hasExtra("PUSH_RECEIVE_EVENT"));
		controller.newIntent(new Intent().putExtra("REGISTER_EVENT", "token"));
		assertFalse(main.getIntent().hasExtra("REGISTER_EVENT"));
	}
}
