/*
 * Runs the home screen: a grid of photos from the app's own album, plus link tiles, from which the
 * user picks, shoots or searches an image, edits it, and shares, saves or deletes a selection.
 * onCreate starts the SDKs and push handling, then a setup thread finds the views, wires the touch
 * listeners and loads the album. Lifecycle and result callbacks wait on that thread before they
 * touch its fields. A new photo's path comes back to onActivityResult, the editor opens with
 * request 17, and its return adds the pending path to the grid. Flags for menu, settings,
 * selection and popup state decide what each tap and Back does.
 */
package camera.facechanger.effects;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import camera.facechanger.effects.edit.EditActivity;
import camera.facechanger.effects.netimages.GoogleImagesActivity;
import camera.facechanger.effects.parse.ParseService;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.plus.PlusShare;
import com.ironsource.mobilcore.CallbackResponse;
import com.ironsource.mobilcore.CallbackResponse.TYPE;
import com.ironsource.mobilcore.MobileCore;
import com.parse.FindCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.pushwoosh.BasePushMessageReceiver;
import com.pushwoosh.BaseRegistrationReceiver;
import com.pushwoosh.PushManager;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdDisplayListener;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.model.AdPreferences;
import com.startapp.android.publish.splash.SplashConfig;
import com.startapp.android.publish.splash.SplashHideListener;
import com.yellowsmile.facechanger.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MainActivity extends Activity {

	private static int baseRequestCode = 7100;
	public SharedPreferences preferences;

	/**
	 * Counts qualifying resumes toward the rate dialog. It is read from preferences under
	 * showRateCount and written back in onDestroy.
	 */
	int rateCount;
	/**
	 * Once false, because the user rated or declined, no resume counts toward the rate dialog
	 * again. It is persisted under the same key in preferences.
	 */
	boolean showRatePopup;

	/**
	 * exitRequested is set by Yes in the exit dialog, and every ad callback and onResume finish
	 * the activity while it is true. settingsDimmed is true while the open settings panel dims the
	 * grid, and onPause reads it to keep the buttons as they are.
	 */
	protected boolean exitRequested = false, settingsDimmed = false;

	EffectsHelper photoAdapter;

	GridView gridView;
	FrameLayout gridFrame;
	/**
	 * Static, so they keep the values of the last onCreate. numColumns is derived from screenWidth
	 * inside the setup thread.
	 */
	public static int screenWidth, screenHeight, numColumns;
	boolean menuOpen;

	ImageView addButton, plusIcon;
	public ImageView bannerImage;

	RelativeLayout settingsMenu;

	LinearLayout menuContainer;

	/**
	 * True while a dialog sits in the mask_layer frame. Back checks it first and only closes the
	 * dialog.
	 */
	boolean popupShowing = false;

	/**
	 * The file the camera app was told to write to. It is static and is also put in the saved
	 * state, so a recreated activity can still hand it to the editor when request 19 returns.
	 */
	public static String capturedPath;
	private boolean restored = true;

	/**
	 * galleryAds holds the last local-datastore result shown as link tiles. moreAppsLinkObjects
	 * and moreAppsLinks hold the result for the exit dialog's More button, with moreAppsLinks
	 * keeping just their link strings.
	 */
	List<ParseObject> galleryAds;
	List<ParseObject> moreAppsLinkObjects;
	ArrayList<String> moreAppsLinks;

	/** Looks up the views and reads the preferences; started in onCreate. */
	private Thread setupThread;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerPushReceivers();
		PushManager pushManager = PushManager.getInstance(this);
		try {
			// Any startup exception is dropped, so the screen still opens and the registration
			// below still runs.
			pushManager.onStartup(this);
		} catch (Exception e) {
		}
		// Register for push notifications
		pushManager.registerForPushNotifications();
		// Handles a push event the activity was launched with, then removes that extra from
		// getIntent.
		handlePushIntent(getIntent());
		Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID",
				"YOUR_PARSE_CLIENT_KEY");

		StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", false);
		MobileCore.init(this, "YOUR_MOBILECORE_DEV_HASH",
				MobileCore.LOG_TYPE.PRODUCTION, MobileCore.AD_UNITS.INTERSTITIAL);
		SplashConfig splashConfig = new SplashConfig();
		splashConfig.setTheme(SplashConfig.Theme.OCEAN);
		splashConfig.setOrientation(SplashConfig.Orientation.PORTRAIT);
		// The splash needs the saved state to decide whether to show. When it hides, a MobileCore
		// interstitial appears only if one is already loaded.
		StartAppAd.showSplash(this, savedInstanceState, splashConfig, new AdPreferences(), new SplashHideListener() {

			@Override
			public void splashHidden() {
				if (MobileCore.isInterstitialReady()) {
					MobileCore.showInterstitial(MainActivity.this, null);
				}
			}
		});

		setContentView(R.layout.activity_main);
		FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");

		DisplayMetrics dm = getResources().getDisplayMetrics();

		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		ViewGroup root = (ViewGroup) findViewById(R.id.activity_wrapper);

		// A bundle flagged restored by onSaveInstanceState turns restored off. The camera target
		// path is brought back so request 19 can still find the captured file after the activity
		// is recreated.
		if (savedInstanceState != null) {
			if (savedInstanceState.getBoolean("restored", false))
				restored = false;
			if (savedInstanceState.getString("captured_path") != null) {
				capturedPath = savedInstanceState.getString("captured_path");
			}
		}

		// Starts ParseService only when the running-services list has no entry with that class
		// name.
		if (!isServiceRunning(ParseService.class))
			startService(new Intent(getApplicationContext(), ParseService.class));

		// All view lookups and listener setup run on this plain thread, not the UI thread. The
		// lifecycle methods that use the fields set here (preferences, bottomMessage, addButton,
		// settingsMenu and others), such as onPause or onResume, wait for it with awaitSetup.
		setupThread = new Thread(new Runnable() {

			@Override
			public void run() {

				bottomMessage = (TextView) findViewById(R.id.bottom_message);
				moreAppsLinks = new ArrayList<String>();

				preferences = getSharedPreferences("bluzarosie",
						Context.MODE_PRIVATE);

				// The rate flag defaults to on and the counter to 0 on first launch.
				showRatePopup = preferences.getBoolean("showRatePopup", true);
				rateCount = preferences.getInt("showRateCount", 0);

				addButton = (ImageView) findViewById(R.id.add_button);
				plusIcon = (ImageView) findViewById(R.id.plus);

				// Both stay invisible until animateButtonsIn shows them on the first qualifying
				// resume.
				addButton.setVisibility(View.INVISIBLE);
				plusIcon.setVisibility(View.INVISIBLE);

				menuOpen = false;

				bannerImage = (ImageView) findViewById(R.id.banner);

				// Define number of columns based on screen width.
				if (screenWidth < 600)
					numColumns = 2;
				else if (screenWidth > 1200)
					numColumns = 4;
				else
					numColumns = 3;

				// Both middle menus start invisible. showMenuOne and showMenuTwo slide them in
				// later.
				menuOneLayout = (LinearLayout) findViewById(R.id.middle_menu_1);
				menuOneLayout.setVisibility(View.INVISIBLE);

				menuTwoLayout = (LinearLayout) findViewById(R.id.middle_menu_2);
				menuTwoLayout.setVisibility(View.INVISIBLE);

				// Set up the GridView.
				gridFrame = (FrameLayout) findViewById(R.id.gridview_frame);

				gridView = (GridView) findViewById(R.id.gridview);
				// With the thresholds above, a 1080-pixel-wide screen gets 3 columns. A width of
				// exactly 600 or 1200 also gets 3, 599 gets 2 and 1201 gets 4.
				gridView.setNumColumns(numColumns);
				photoAdapter = new EffectsHelper(MainActivity.this, 0,
						MainActivity.this);
				gridView.setAdapter(photoAdapter);

				// Kept in a final local so the grid's touch listener can detach it while a tap
				// only closes a menu, and attach it again on the next ACTION_UP.
				final OnItemClickListener gridItemListener = new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Photo tiles are handled first. Link tiles, which come from Parse
						// objects, take the else branch.
						if (!photoAdapter.getItems().get(position).isLink) {
							// In selection mode a tap toggles the tile and keeps selectedCount in
							// step. When the count falls to 0, onBackPressed takes its selection
							// branch and leaves the mode.
							if (selectionMode) {
								if (photoAdapter.getItems().get(position).selected) {
									photoAdapter.getItems().get(position).selected = false;
									selectedCount--;
									if (selectedCount == 0) {
										onBackPressed();
									}
								} else {
									photoAdapter.getItems().get(position).selected = true;
									selectedCount++;
								}
								photoAdapter.notifyDataSetChanged();
							} else if (menuOpen) {
								menuOpen = false;
								closeMenu();
							} else if (settingsOpen) {
								settingsOpen = false;
								settingsMenu.setVisibility(View.INVISIBLE);
								gridFrame.setForeground(null);
								refreshOnResume = true;
								settingsDimmed = false;
							} else {
								String path = photoAdapter.getPhotoItem(position).path;
								File f = new File(path);
								// Files shorter than 100 bytes are refused. A path that no longer
								// exists has length 0 and lands here too.
								if ((int) f.length() < 100) {
									Toast.makeText(getApplicationContext(),
											"Could not load file!",
											Toast.LENGTH_SHORT).show();
								} else {
									// Opened from the grid, the photo is edited in place.
									// hasPendingPhoto is not set, so the request-17 return adds
									// nothing new.
									photoAdapter.getPhotoItem(position).editing = true;
									Intent editIntent = new Intent(
											MainActivity.this,
											EditActivity.class);
									editIntent.putExtra("photo_path", path);
									startActivityForResult(editIntent, 17);
								}
							}
						} else {
							if (!selectionMode) {
								if (menuOpen) {
									menuOpen = false;
									closeMenu();
								} else if (settingsOpen) {
									settingsOpen = false;
									settingsMenu.setVisibility(View.INVISIBLE);
									gridFrame.setForeground(null);
									refreshOnResume = true;
									settingsDimmed = false;
								} else {
									// The tile's Parse object must carry a link string. Any
									// failure to build or start the view intent is swallowed, so
									// the tap just does nothing.
									String link = photoAdapter.getPhotoItem(position).linkObject
											.getString("link");
									try {
										Intent i = new Intent(
												android.content.Intent.ACTION_VIEW);
										i.setData(Uri.parse(link));
										startActivity(i);
									} catch (Exception e) {
									}
								}
							}
						}
					}

				};

				gridView.setOnItemClickListener(gridItemListener);
				gridView.setOnTouchListener(new OnTouchListener() {
					boolean handled = false;

					@Override
					public boolean onTouch(View v, MotionEvent event) {

						// ACTION_DOWN while the menu is open closes it and detaches the click
						// listener, so the same tap cannot also open a photo. Any event while
						// settings is open does the same for the settings panel.
						if (event.getAction() == MotionEvent.ACTION_DOWN
								&& menuOpen) {
							menuOpen = false;
							closeMenu();
							gridView.setOnItemClickListener(null);
							handled = true;
						} else if (settingsOpen) {
							settingsOpen = false;
							settingsMenu.setVisibility(View.INVISIBLE);
							gridFrame.setForeground(null);
							gridView.setOnItemClickListener(null);
							handled = true;
							refreshOnResume = true;
							settingsDimmed = false;
						} else if (event.getAction() == MotionEvent.ACTION_UP
								&& handled) {
							gridView.setOnItemClickListener(gridItemListener);
							handled = false;
						} else
							return false;
						return true;
					}
				});

				gridView.setOnItemLongClickListener(new OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// A long press starts selection mode only from normal mode and only on a
						// photo tile. The add button turns red and its plus rotates, menu one
						// slides out for menu two, and the hint at the bottom is dismissed.
						if (!selectionMode
								&& !photoAdapter.getItems().get(position).isLink) {
							selectionMode = true;

							addButton
									.setImageResource(R.drawable.bigredbtn);
							Animation addBtnAnimation45 = AnimationUtils
									.loadAnimation(getApplicationContext(),
											R.anim.add_btn_plus_anim_45);
							addBtnAnimation45.setFillAfter(true);
							plusIcon.startAnimation(addBtnAnimation45);

							photoAdapter.getItems().get(position).selected = true;
							photoAdapter.notifyDataSetChanged();

							selectedCount++;
							hideMenuOne(true);
							showMenuTwo();
							dismissBottomMessage();
						}
						// Always consumed, so the grid sends no click after a long press.
						return true;
					}

				});

				loadGalleryImages();

				menuContainer = (LinearLayout) findViewById(R.id.menu_container);

				findViewById(R.id.add_button).setOnTouchListener(
						new OnTouchListener() {

							@Override
							public boolean onTouch(View v, MotionEvent event) {
								// ACTION_DOWN darkens the button and ACTION_UP clears it, giving
								// press feedback. This pattern repeats on the other buttons below.
								if (event.getAction() == MotionEvent.ACTION_DOWN)
									addButton.setColorFilter(Color
											.parseColor("#A6000000"));
								else if (event.getAction() == MotionEvent.ACTION_UP) {
									addButton.setColorFilter(null);
									// In selection mode the button works as Back and ends
									// selection. Otherwise it toggles the menu, first closing
									// settings if open.
									if (selectionMode) {
										onBackPressed();
									} else {
										if (!menuOpen) {
											if (settingsOpen) {
												settingsOpen = false;
												settingsMenu
														.setVisibility(View.INVISIBLE);
												refreshOnResume = true;
												settingsDimmed = false;
											}
											openMenu();
										} else {
											closeMenu();
										}
									}
								}

								return true;
							}
						});

				findViewById(R.id.search_btn).setOnTouchListener(
						new OnTouchListener() {

							@Override
							public boolean onTouch(View v, MotionEvent event) {
								if (event.getAction() == MotionEvent.ACTION_DOWN)
									((ImageView) v).setColorFilter(Color
											.parseColor("#A6000000"));
								else if (event.getAction() == MotionEvent.ACTION_UP) {
									((ImageView) v).setColorFilter(null);

									Intent searchIntent = new Intent(
											MainActivity.this,
											GoogleImagesActivity.class);
									// Request 33 expects a "just_added_path" extra in the result.
									startActivityForResult(searchIntent, 33);
								}

								return true;
							}
						});

				findViewById(R.id.gallery_btn).setOnTouchListener(
						new OnTouchListener() {

							@Override
							public boolean onTouch(View v, MotionEvent event) {
								if (event.getAction() == MotionEvent.ACTION_DOWN)
									((ImageView) v).setColorFilter(Color
											.parseColor("#A6000000"));
								else if (event.getAction() == MotionEvent.ACTION_UP) {
									((ImageView) v).setColorFilter(null);
									Intent pickPhotoIntent = new Intent(
											Intent.ACTION_PICK,
											MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
									// Request 13 returns a content URI, which onActivityResult
									// resolves to a file path.
									startActivityForResult(pickPhotoIntent, 13);
								}

								return true;
							}
						});

				findViewById(R.id.camera_btn).setOnTouchListener(
						new OnTouchListener() {

							@Override
							public boolean onTouch(View v, MotionEvent event) {
								if (event.getAction() == MotionEvent.ACTION_DOWN)
									((ImageView) v).setColorFilter(Color
											.parseColor("#A6000000"));
								else if (event.getAction() == MotionEvent.ACTION_UP) {
									((ImageView) v).setColorFilter(null);
									// capturePhoto picks a free file name and starts the camera
									// with request 19.
									capturePhoto();
								}
								return true;
							}
						});

				findViewById(R.id.delete_button_wrapper).setOnTouchListener(
						new OnTouchListener() {

							@Override
							public boolean onTouch(View v, MotionEvent event) {
								if (event.getAction() == MotionEvent.ACTION_DOWN) {

								} else if (event.getAction() == MotionEvent.ACTION_UP) {

									// The confirm dialog opens only once the rotation animation
									// ends, not on touch.
									Animation btnAnimation = AnimationUtils
											.loadAnimation(
													getApplicationContext(),
													R.anim.btn_rotation_anim);
									btnAnimation
											.setAnimationListener(new AnimationListener() {

												@Override
												public void onAnimationStart(
														Animation animation) {
												}

												@Override
												public void onAnimationRepeat(
														Animation animation) {
												}

												@Override
												public void onAnimationEnd(
														Animation animation) {
													showDeleteDialog();
												}
											});

									findViewById(R.id.delete_button)
											.startAnimation(btnAnimation);
								}
								return true;
							}
						});

				findViewById(R.id.share_btn_wrapper).setOnTouchListener(
						new OnTouchListener() {

							@Override
							public boolean onTouch(View v, MotionEvent event) {
								if (event.getAction() == MotionEvent.ACTION_DOWN) {

								} else if (event.getAction() == MotionEvent.ACTION_UP) {
									// The intent is built at ACTION_UP from the current selection.
									// Each selected photo is passed as a file URI, and the chooser
									// opens after the rotation animation ends.
									final Intent sharingIntent = new Intent();
									sharingIntent
											.setAction(Intent.ACTION_SEND_MULTIPLE);
									sharingIntent.putExtra(
											android.content.Intent.EXTRA_TEXT,
											"photo app");
									sharingIntent.setType("image/*");

									ArrayList<Uri> imageUris = new ArrayList<Uri>();
									for (PhotoItem item : photoAdapter
											.getSelectedItems()) {
										imageUris.add(Uri.fromFile(new File(
												item.path)));
									}
									sharingIntent.putParcelableArrayListExtra(
											Intent.EXTRA_STREAM, imageUris);

									Animation btnAnimation = AnimationUtils
											.loadAnimation(
													getApplicationContext(),
													R.anim.btn_rotation_anim);
									btnAnimation
											.setAnimationListener(new AnimationListener() {

												@Override
												public void onAnimationStart(
														Animation animation) {
												}

												@Override
												public void onAnimationRepeat(
														Animation animation) {
												}

												@Override
												public void onAnimationEnd(
														Animation animation) {
													startActivity(Intent
															.createChooser(
																	sharingIntent,
																	"Share Via:"));
												}
											});

									findViewById(R.id.share_btn)
											.startAnimation(btnAnimation);

								}
								return true;
							}
						});

				findViewById(R.id.save_to_gallery_btn_wrapper)
						.setOnTouchListener(new OnTouchListener() {

							@Override
							public boolean onTouch(View v, MotionEvent event) {
								if (event.getAction() == MotionEvent.ACTION_DOWN) {

								} else if (event.getAction() == MotionEvent.ACTION_UP) {

									Animation btnAnimation = AnimationUtils
											.loadAnimation(
													getApplicationContext(),
													R.anim.btn_rotation_anim);
									btnAnimation
											.setAnimationListener(new AnimationListener() {

												@Override
												public void onAnimationStart(
														Animation animation) {
												}

												@Override
												public void onAnimationRepeat(
														Animation animation) {
												}

												@Override
												public void onAnimationEnd(
														Animation animation) {
												}
											});
									findViewById(R.id.save_to_gallery_btn)
											.startAnimation(btnAnimation);

									// Copies go to the public Pictures album. The copy starts
									// right away, and the toast telling the outcome appears 1
									// second later.
									boolean saved = true;
									// Every selected photo is copied into the public Pictures
									// album. saved stays true only if each copy exists afterwards,
									// so an empty selection reports success.
									for (PhotoItem item : photoAdapter
											.getSelectedItems()) {
										saved &= copyImageToAlbum(item.path, true).exists();
									}
									final String outcome = saved ? "Image(s) saved to gallery!"
											: "Something went wrong. Try again!";
									// The toast is posted through gridFrame with a one-second
									// delay, while the copying above runs at once on the touch
									// thread.
									gridFrame.postDelayed(new Runnable() {

										@Override
										public void run() {
											Toast.makeText(
													getApplicationContext(),
													outcome,
													Toast.LENGTH_LONG).show();
										}
									}, 1000);
								}
								return true;
							}
						});

				findViewById(R.id.settings_btn_wrapper).setOnTouchListener(
						new OnTouchListener() {

							@Override
							public boolean onTouch(View v, MotionEvent event) {
								if (event.getAction() == MotionEvent.ACTION_DOWN) {

								} else if (event.getAction() == MotionEvent.ACTION_UP) {

									Animation btnAnimation = AnimationUtils
											.loadAnimation(
													getApplicationContext(),
													R.anim.btn_rotation_anim);

									findViewById(R.id.settings_btn)
											.startAnimation(btnAnimation);

									// Toggles the settings panel. Opening it dims the grid with a
									// translucent foreground and asks showInterstitialAd for an
									// ad, and closing it clears the dim and re-arms the button
									// intro for the next resume.
									if (settingsOpen) {
										settingsOpen = false;
										settingsMenu
												.setVisibility(View.INVISIBLE);
										gridFrame.setForeground(null);
										refreshOnResume = true;
										settingsDimmed = false;
									} else {
										settingsOpen = true;
										settingsMenu
												.setVisibility(View.VISIBLE);
										ColorDrawable dim = new ColorDrawable(
												Color.parseColor("#99000000"));
										gridFrame.setForeground(dim);
										settingsDimmed = true;

										showInterstitialAd();
									}

								}
								return true;
							}
						});

				findViewById(R.id.shoppping_btn_wrapper).setOnTouchListener(
						new OnTouchListener() {

							@Override
							public boolean onTouch(View v, MotionEvent event) {
								if (event.getAction() == MotionEvent.ACTION_DOWN) {

								} else if (event.getAction() == MotionEvent.ACTION_UP) {

									Animation btnAnimation = AnimationUtils
											.loadAnimation(
													getApplicationContext(),
													R.anim.btn_rotation_anim);
									// This button only plays its rotation; no other action is
									// attached.
									findViewById(R.id.shoppping_btn)
											.startAnimation(btnAnimation);

								}
								return true;
							}
						});
				settingsMenu = (RelativeLayout) findViewById(R.id.setting_menu_wrapper);
				final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) settingsMenu
						.getLayoutParams();

				final ViewTreeObserver viewTreeObserver = settingsMenu
						.getViewTreeObserver();
				if (viewTreeObserver.isAlive()) {
					viewTreeObserver
							.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
								@SuppressLint("NewApi")
								@Override
								public void onGlobalLayout() {

									// Runs once after the first layout, when share_title has a
									// real width. The panel is narrowed to that width, then the
									// listener removes itself.
									layoutParams.width = settingsMenu
											.findViewById(R.id.share_title)
											.getWidth();
									settingsMenu.setLayoutParams(layoutParams);

									// Below API 16 only the older removal method exists.
									if (Build.VERSION.SDK_INT < 16) {
										settingsMenu.getViewTreeObserver()
												.removeGlobalOnLayoutListener(
														this);
									} else {
										settingsMenu.getViewTreeObserver()
												.removeOnGlobalLayoutListener(
														this);
									}
								}
							});
				}

				// The open panel consumes every touch, so taps on it never reach the grid below.
				settingsMenu.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});

				findViewById(R.id.fb_share_btn_wrapper).setOnTouchListener(
						new OnTouchListener() {

							@Override
							public boolean onTouch(View v, MotionEvent event) {
								if (event.getAction() == MotionEvent.ACTION_DOWN) {

								} else if (event.getAction() == MotionEvent.ACTION_UP) {

									Animation btnAnimation = AnimationUtils
											.loadAnimation(
													getApplicationContext(),
													R.anim.btn_rotation_anim);
									btnAnimation
											.setAnimationListener(new AnimationListener() {

												@Override
												public void onAnimationStart(
														Animation animation) {
												}

												@Override
												public void onAnimationRepeat(
														Animation animation) {
												}

												@Override
												public void onAnimationEnd(
														Animation animation) {
													Intent facebookShareIntent = new Intent(
															Intent.ACTION_VIEW);
													// The share link is share_facebook_url + "?u=" + the
													// encoded store link + "&t=" + the encoded app name.
													// For a package a.b, the u value is the encoded form
													// of playstore_url + "?id=a.b".
													facebookShareIntent
															.setData(Uri
																	.parse(getString(R.string.share_facebook_url)
																			+ "?u="
																			+ Uri.encode(getString(R.string.playstore_url)
																					+ "?id="
																					+ getApplicationContext()
																							.getPackageName())
																			+ "&t="
																			+ Uri.encode(getResources()
																					.getString(
																							R.string.app_name))));
													startActivity(facebookShareIntent);
												}
											});

									findViewById(R.id.fb_share_btn)
											.startAnimation(btnAnimation);
								}
								return true;
							}
						});

				findViewById(R.id.gp_share_btn_wrapper).setOnTouchListener(
						new OnTouchListener() {

							@Override
							public boolean onTouch(View v, MotionEvent event) {
								if (event.getAction() == MotionEvent.ACTION_DOWN) {

								} else if (event.getAction() == MotionEvent.ACTION_UP) {

									Animation btnAnimation = AnimationUtils
											.loadAnimation(
													getApplicationContext(),
													R.anim.btn_rotation_anim);
									btnAnimation
											.setAnimationListener(new AnimationListener() {

												@Override
												public void onAnimationStart(
														Animation animation) {
												}

												@Override
												public void onAnimationRepeat(
														Animation animation) {
												}

												@Override
												public void onAnimationEnd(
														Animation animation) {
													// The share starts with request 0, which no branch
													// of onActivityResult handles.
													Intent plusShareIntent = new PlusShare.Builder(
															MainActivity.this)
															.setType("text/plain")
															.setText("")
															.setContentUrl(Uri.parse(getString(R.string.playstore_url)
																	+ "?id=" + getPackageName())).getIntent();
													startActivityForResult(
															plusShareIntent, 0);

												}
											});

									findViewById(R.id.gp_share_btn)
											.startAnimation(btnAnimation);

								}
								return true;
							}
						});

				findViewById(R.id.rate_btn_wrapper).setOnTouchListener(
						new OnTouchListener() {

							@Override
							public boolean onTouch(View v, MotionEvent event) {

								if (event.getAction() == MotionEvent.ACTION_DOWN) {

								} else if (event.getAction() == MotionEvent.ACTION_UP) {
									Animation btnAnimation = AnimationUtils
											.loadAnimation(
													getApplicationContext(),
													R.anim.btn_rotation_anim);
									btnAnimation
											.setAnimationListener(new AnimationListener() {

												@Override
												public void onAnimationStart(
														Animation animation) {
												}

												@Override
												public void onAnimationRepeat(
														Animation animation) {
												}

												@Override
												public void onAnimationEnd(
														Animation animation) {
													// Appends the package name to the store details URL.
													String url = "https://play.google.com/store/apps/details?id=";
													url = url
															.concat(getPackageName());
													Intent rateIntent = new Intent(
															Intent.ACTION_VIEW)
															.setData(android.net.Uri
																	.parse(url));
													startActivity(rateIntent);

													// Rating from settings also turns off the
													// resume-counted rate dialog for good, committed to
													// preferences at once.
													showRatePopup = false;
													preferences
															.edit()
															.putBoolean(
																	"showRatePopup",
																	false)
															.commit();
												}
											});

									findViewById(R.id.rate_btn)
											.startAnimation(btnAnimation);

								}
								return true;
							}
						});

			}
		});
		// Everything above this line runs on the caller's thread. Fields set inside run() may
		// still be null until awaitSetup returns.
		setupThread.start();

	}

	/** Waits for the setup thread of onCreate, so the fields it sets are there. */
	private void awaitSetup() {
		try {
			// If the wait is interrupted, the flag is restored and the method returns early, so
			// the setup fields may still be unset.
			setupThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Clears the dim, slides menu one back and fades out every child of menuContainer but the
	 * last, each 50 ms after the previous. With 4 children, indices 0, 1 and 2 start at 0, 50 and
	 * 100 ms.
	 */
	private void closeMenu() {
		gridFrame.setForeground(null);

		menuOpen = false;
		showMenuOne();

		int delayFactor = 0;
		for (int loopIndex = 0; loopIndex < menuContainer.getChildCount() - 1; loopIndex++) {
			final Animation buttonAnimation = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.fade_out_menu);
			buttonAnimation.setStartOffset(50 * delayFactor);
			// Only the last animated child, index count-2, gets the listener, so all of them are
			// set GONE together once the last fade ends.
			if (loopIndex >= menuContainer.getChildCount() - 2) {
				buttonAnimation.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						for (int loopIndex = 0; loopIndex < menuContainer
								.getChildCount() - 1; loopIndex++) {
							menuContainer.getChildAt(loopIndex).setVisibility(
									View.GONE);
						}

					}
				});
			}
			menuContainer.getChildAt(loopIndex).startAnimation(buttonAnimation);
			delayFactor++;
		}
	}

	/**
	 * Dims the grid, slides menu one out and fades in the same children as closeMenu, in reverse
	 * order. With 4 children, index 2 starts at 0 ms, 1 at 50 ms and 0 at 100 ms.
	 */
	private void openMenu() {
		ColorDrawable dim = new ColorDrawable(Color.parseColor("#99000000"));
		gridFrame.setForeground(dim);
		menuOpen = true;

		int delayFactor = 0;

		hideMenuOne(true);

		for (int loopIndex = menuContainer.getChildCount() - 2; loopIndex >= 0; loopIndex--) {
			menuContainer.getChildAt(loopIndex).setVisibility(View.INVISIBLE);
			Animation buttonAnimation = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.fade_in_menu);
			buttonAnimation.setStartOffset(50 * delayFactor);
			menuContainer.getChildAt(loopIndex).startAnimation(buttonAnimation);
			delayFactor++;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every branch below uses fields the setup thread sets, such as photoAdapter.
		awaitSetup();

		// Gallery pick. The content URI is resolved to a file path through the DATA column, and an
		// empty cursor, a missing column or a row with no path aborts with a toast.
		if (requestCode == 13 && resultCode == Activity.RESULT_OK
				&& data != null) {
			// The content URI is queried for the DATA column only.
			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);

			if (cursor == null || cursor.getCount() < 1) {
				if (cursor != null)
					cursor.close();
				Toast.makeText(getApplicationContext(),
						"Something went wrong. Try again!", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			cursor.moveToFirst();

			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

			if (columnIndex < 0) {
				cursor.close();
				Toast.makeText(getApplicationContext(),
						"Something went wrong. Try again!", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			String picturePath = cursor.getString(columnIndex);
			cursor.close();
			// A provider may give the row no file path.
			if (picturePath == null) {
				Toast.makeText(getApplicationContext(),
						"Something went wrong. Try again!", Toast.LENGTH_SHORT)
						.show();
				return;
			}

			// The picked image is copied into the app's own album, not the public one, before
			// editing. A failed copy returns a missing file, whose length of 0 fails the size
			// check below.
			File photo = copyImageToAlbum(picturePath, false);

			if ((int) photo.length() < 100) {
				Toast.makeText(getApplicationContext(),
						"Could not load file!", Toast.LENGTH_SHORT).show();
				photo.delete();
			} else {
				// The path is kept as pending until the editor's request-17 return adds it to the
				// grid. refreshOnResume is turned off so the button intro does not replay when the
				// editor closes.
				hasPendingPhoto = true;
				pendingPhotoPath = photo.getAbsolutePath();
				refreshOnResume = false;
				Intent editIntent = new Intent(MainActivity.this,
						EditActivity.class);
				editIntent.putExtra("photo_path", pendingPhotoPath);
				startActivityForResult(editIntent, 17);
				hideBanner();
			}
		} else if (requestCode == 17) {
			// Adds the pending photo whatever the editor's result code was, then switches the
			// bottom hint to the tap-and-hold text.
			if (hasPendingPhoto) {
				photoAdapter.addPhoto(pendingPhotoPath);
				hasPendingPhoto = false;
				pendingPhotoPath = "";
				animateBottomMessage(101);
			}
		} else if (requestCode == 19 && resultCode == Activity.RESULT_OK) {
			// The camera wrote to capturedPath, which was chosen in capturePhoto or brought back
			// from the saved state.
			hasPendingPhoto = true;
			pendingPhotoPath = capturedPath;
			refreshOnResume = false;
			Intent editIntent = new Intent(MainActivity.this,
					EditActivity.class);
			editIntent.putExtra("photo_path", capturedPath);
			startActivityForResult(editIntent, 17);
			hideBanner();
		}

		// Request 33, and request 22 alike, return a path in "just_added_path" that goes to the
		// editor as the pending photo.
		if (requestCode == 33 || requestCode == 22) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				hasPendingPhoto = true;
				pendingPhotoPath = data.getStringExtra("just_added_path");
				refreshOnResume = false;
				Intent editIntent = new Intent(MainActivity.this,
						EditActivity.class);
				editIntent.putExtra("photo_path", pendingPhotoPath);
				startActivityForResult(editIntent, 17);
				hideBanner();
			}
		}

	}

	/**
	 * Copies a file into the public or app album under a free name and returns the target. The
	 * media scan runs only after a successful copy.
	 */
	private File copyImageToAlbum(String originalPath, boolean publicDir) {
		File dir = getAlbumDirectory(getApplicationContext(),
				"Face Changer Camera Effects", publicDir);
		File f = new File(originalPath);
		// Only the part before the first dot is kept. IMG.2020.jpg becomes IMG.png, and a name
		// with no dot just gets .png appended.
		String[] fileNameComponents = f.getName().split("\\.");
		String fileName = fileNameComponents[0].concat(".png");
		f = new File(dir, fileName);
		int counter = 0;
		// Appends a counter until the name is free, so IMG.png is followed by IMG(1).png, then
		// IMG(2).png.
		while (f.exists()) {
			counter++;
			String numberedFileName = fileNameComponents[0].concat("(")
					.concat(String.valueOf(counter)).concat(").png");
			f = new File(dir, numberedFileName);
		}

		// A failed copy is logged and its partial file deleted: the returned target does not
		// exist, and no media scan runs.
		try {
			copyFile(new File(originalPath), f);
		} catch (IOException e) {
			e.printStackTrace();
			f.delete();
			return f;
		}

		// Asks the media scanner to index the new file so gallery apps list it.
		Intent mediaScanIntent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		sendBroadcast(mediaScanIntent);

		return f;
	}

	/**
	 * Resolves dirName under the public Pictures folder or under this app's external Pictures
	 * folder, creating it if needed. Null is returned when it cannot be created.
	 */
	public static File getAlbumDirectory(Context context, String dirName,
			boolean publicDir) {
		File file = null;
		if (publicDir) {
			file = new File(Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
					dirName);
			if (!file.exists()) {
				// mkdir covers a present parent. mkdirs is the fallback that also creates missing
				// parents.
				if (!file.mkdir()) {
					if (!file.mkdirs()) {
						Log.e("file", "Directory not created");
						file = null;
					}
				}
			}
		} else {
			file = new File(
					context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
					dirName);
			if (!file.exists()) {
				if (!file.mkdir()) {
					if (!file.mkdirs()) {
						Log.e("file", "Directory not created");
						file = null;
					}
				}
			}
		}
		return file;
	}

	/**
	 * Copies the bytes as they are, with one transferTo call from position 0 for the source's size
	 * at that moment. The try-with-resources closes both streams even when the copy throws.
	 */
	public void copyFile(File src, File dst) throws IOException {
		try (FileInputStream inStream = new FileInputStream(src);
				FileOutputStream outStream = new FileOutputStream(dst)) {
			FileChannel inChannel = inStream.getChannel();
			FileChannel outChannel = outStream.getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
		}
	}

	/**
	 * Lists the app album off the UI thread and hands the result back with runOnUiThread.
	 */
	private void loadGalleryImages() {

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				final File albumDirectory = getAlbumDirectory(
						getApplicationContext(), "Face Changer Camera Effects",
						false);
				if (albumDirectory != null) {
					final String[] children = albumDirectory.list();
					if (children != null && children.length != 0) {
						// A non-empty album fills the grid, switches the hint to code 101, which
						// hides the banner, and then asks for link tiles.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								animateBottomMessage(101);
								photoAdapter.addPhotos(albumDirectory, children);

								ParseQuery<ParseObject> galleryAdsQuery = ParseQuery
										.getQuery("GalleryAds");

								loadGalleryAds(galleryAdsQuery);

							}
						});
					} else {

						// An empty album shows the banner instead. A missing album directory does
						// neither.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								showBanner();
							}
						});

					}

				}
			}
		});
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
	}

	/**
	 * Back closes the topmost state first, in order: an open dialog, selection mode, the menu,
	 * then settings. Only when none is active does it open the exit dialog.
	 */
	@Override
	public void onBackPressed() {
		if (popupShowing) {
			popupShowing = false;
			RelativeLayout popupFrame = (RelativeLayout) findViewById(R.id.mask_layer);
			popupFrame.removeAllViews();
			popupFrame.setBackgroundColor(Color.TRANSPARENT);
			popupFrame.setOnTouchListener(null);
		} else if (selectionMode) {
			// Leaving selection mode undoes the long-press changes: the add button icon, the plus
			// rotation, every selection, menu two and the bottom hint.
			addButton.setImageResource(R.drawable.add_image_bg);

			Animation plusAnim45m = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.add_btn_plus_anim_45m);
			plusAnim45m.setFillAfter(true);
			plusIcon.startAnimation(plusAnim45m);

			photoAdapter.clearSelection();
			selectedCount = 0;
			selectionMode = false;

			hideMenuTwo(true);
			showMenuOne();
			resetBottomMessage();

		} else if (menuOpen) {
			menuOpen = false;
			closeMenu();
		} else if (settingsOpen) {
			settingsOpen = false;
			settingsMenu.setVisibility(View.INVISIBLE);
			gridFrame.setForeground(null);
			refreshOnResume = true;
			settingsDimmed = false;
		} else {
			showExitDialog();
		}
	}

	@Override
	protected void onPause() {
		// Waits for setup because both branches use fields the setup thread sets.
		awaitSetup();
		// If settings were open and dimming, for example while the settings interstitial covers
		// the screen, the flags are reset and the button intro is skipped on the next resume.
		if (settingsDimmed) {
			settingsDimmed = false;
			refreshOnResume = false;
		} else {
			// Otherwise, after 200 ms, the add button, the plus and any open menu or panel are
			// hidden, so onResume can replay animateButtonsIn from a clean state.
			addButton.postDelayed(new Runnable() {

				@Override
				public void run() {
					menuOneLayout.clearAnimation();
					addButton.setVisibility(View.INVISIBLE);
					plusIcon.setVisibility(View.INVISIBLE);
					if (menuOpen) {
						menuOpen = false;
						for (int i = 0; i < menuContainer.getChildCount() - 1; i++) {
							menuContainer.getChildAt(i).clearAnimation();
						}
						gridFrame.setForeground(null);
					}
					if (settingsOpen) {
						settingsOpen = false;
						settingsMenu.setVisibility(View.INVISIBLE);
						gridFrame.setForeground(null);
						refreshOnResume = true;
						settingsDimmed = false;
					}
				}

			}, 200);
			refreshOnResume = true;
		}
		super.onPause();
		// Receivers are dropped while paused; onResume registers them again.
		unregisterPushReceivers();
	}

	@Override
	protected void onResume() {
		super.onResume();
		awaitSetup();
		// Re-register receivers on resume
		registerPushReceivers();
		// Set by Yes in the exit dialog, so coming back from an ad closes the activity.
		if (exitRequested) {
			finish();
		} else if (addButton != null && plusIcon != null && refreshOnResume) {
			animateButtonsIn();
			// Counts only resumes that replay the intro. With a stored count of 8, two such
			// resumes reach 10; the count goes back to 0 and the dialog shows.
			if (showRatePopup) {
				rateCount++;
				if (rateCount == 10) {
					rateCount = 0;
					showRateDialog();
				}
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Pops in the add button after 500 ms and the plus after 600 ms. When the button's animation
	 * ends it becomes visible and menu one slides in.
	 */
	private void animateButtonsIn() {
		Animation addBtnAnimation = AnimationUtils.loadAnimation(this,
				R.anim.add_btn_bg_anim);
		addBtnAnimation.setStartOffset(500);
		addBtnAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				addButton.setVisibility(View.VISIBLE);
				showMenuOne();
			}
		});

		Animation plusAnimation = AnimationUtils.loadAnimation(this,
				R.anim.add_btn_plus_anim);
		plusAnimation.setStartOffset(600);
		plusAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				plusIcon.setVisibility(View.VISIBLE);
			}
		});
		addButton.startAnimation(addBtnAnimation);
		plusIcon.startAnimation(plusAnimation);
	}

	/**
	 * Picks the first free name in the app album, captured.png, then captured_1.png,
	 * captured_2.png and so on, and asks a camera app to write there.
	 */
	private void capturePhoto() {
		File dir = getAlbumDirectory(getApplicationContext(),
				"Face Changer Camera Effects", false);
		String imageName = "captured.png";

		File file = new File(dir, imageName);
		int index = 0;
		while (file.exists()) {
			index++;
			imageName = "captured_" + index + ".png";
			file = new File(dir, imageName);
		}

		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// Only start the capture if a camera app can handle it
		if (i.resolveActivity(getPackageManager()) != null) {
			i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			// The path is stored just before launch, so request 19 can hand the same file to the
			// editor.
			capturedPath = file.getAbsolutePath();
			startActivityForResult(i, 19);
		}
	}

	/**
	 * selectionMode and selectedCount track the long-press selection. hasPendingPhoto and
	 * pendingPhotoPath hold a new photo until the editor returns. refreshOnResume decides whether
	 * onResume replays the button intro.
	 */
	LinearLayout menuOneLayout, menuTwoLayout;
	boolean selectionMode = false;
	boolean refreshOnResume = true;
	int selectedCount = 0;
	boolean hasPendingPhoto = false;
	String pendingPhotoPath;
	boolean settingsOpen = false;

	/**
	 * Slides menu one right by its own width, or jumps there when hasAnimation is false, and hides
	 * menu two. Before the first layout the width is 0, so nothing moves.
	 */
	public void hideMenuOne(boolean hasAnimation) {
		int menuWidth = menuOneLayout.getWidth();
		TranslateAnimation animation = new TranslateAnimation(0, menuWidth, 0, 0);
		if (hasAnimation)
			animation.setDuration(250);
		else
			animation.setDuration(0);
		animation.setFillBefore(true);
		menuOneLayout.startAnimation(animation);
		menuTwoLayout.setVisibility(View.GONE);
	}

	/**
	 * Makes menu two invisible, then slides menu one in from the right over 250 ms. fillAfter
	 * keeps it at its resting place.
	 */
	public void showMenuOne() {
		menuTwoLayout.setVisibility(View.INVISIBLE);
		int menuWidth = menuOneLayout.getWidth();
		TranslateAnimation animation = new TranslateAnimation(menuWidth, 0, 0, 0);
		animation.setDuration(250);
		animation.setFillAfter(true);
		menuOneLayout.startAnimation(animation);
	}

	/**
	 * Starts the slide-out and sets the menu GONE right after the call, without waiting for the
	 * animation to end.
	 */
	public void hideMenuTwo(boolean hasAnimation) {
		int menuWidth = menuTwoLayout.getWidth();
		TranslateAnimation animation = new TranslateAnimation(0, menuWidth, 0, 0);
		if (hasAnimation)
			animation.setDuration(250);
		else
			animation.setDuration(0);
		animation.setFillBefore(true);
		menuTwoLayout.startAnimation(animation);
		menuTwoLayout.setVisibility(View.GONE);
	}

	/**
	 * Slides menu two in from the right over 250 ms, measured by its current width.
	 */
	public void showMenuTwo() {
		menuTwoLayout.setVisibility(View.INVISIBLE);
		int menuWidth = menuTwoLayout.getWidth();
		TranslateAnimation animation = new TranslateAnimation(menuWidth, 0, 0, 0);
		animation.setDuration(250);
		animation.setFillAfter(true);
		menuTwoLayout.startAnimation(animation);
	}

	/**
	 * Reads only the local datastore. A query error leaves the grid without ad tiles.
	 */
	public void loadGalleryAds(ParseQuery<ParseObject> query) {
		query.fromLocalDatastore();
		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> retrievedAppInfo,
					ParseException e) {
				if (e != null) {
					// No ad tiles this time; the photos stay on screen.
				} else {
					galleryAds = retrievedAppInfo;
					if (galleryAds == null || galleryAds.size() < 1) {

					} else {
						// Each successful call appends every returned object as a link tile, so
						// calling it twice shows the same ads twice.
						for (int i = 0; i < galleryAds.size(); i++) {
							photoAdapter.addLinkItem(galleryAds
									.get(i));
						}
					}
				}
			}
		});
	}

	/**
	 * Reads the MoreAppsLinks objects from the local datastore in the background and appends each
	 * one's "link" string to moreAppsLinks. Every call appends, so repeated exit dialogs add the
	 * same links again; an error or empty result adds nothing.
	 */
	public void loadMoreAppsLinks(ParseQuery<ParseObject> query) {
		query.fromLocalDatastore();
		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> retrievedLinks, ParseException e) {
				if (e != null) {
					// No more-apps links this time; the screen stays open.
				} else {
					moreAppsLinkObjects = retrievedLinks;
					if (moreAppsLinkObjects == null
							|| moreAppsLinkObjects.size() < 1) {

					} else {
						for (int i = 0; i < moreAppsLinkObjects.size(); i++) {
							moreAppsLinks.add(moreAppsLinkObjects.get(i)
									.getString("link"));
						}
					}
				}
			}
		});
	}

	/**
	 * Returns true if any running service's class name equals the given class's name.
	 */
	private boolean isServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		awaitSetup();
		// Persists the rate counter so the count toward 10 survives restarts.
		preferences.edit().putInt("showRateCount", rateCount).commit();
		super.onDestroy();
	}

	/**
	 * Shows the delete confirmation centered in the mask_layer frame over a dimmed background.
	 * Tapping outside or No closes it, and Yes deletes the selection.
	 */
	private void showDeleteDialog() {
		popupShowing = true;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final RelativeLayout popupFrame = (RelativeLayout) findViewById(R.id.mask_layer);
		popupFrame.setBackgroundColor(Color.parseColor("#99000000"));

		Typeface font = Typeface.createFromAsset(getAssets(),
				"popup_fonts/Roboto_light.ttf");

		final RelativeLayout popup = (RelativeLayout) inflater.inflate(
				R.layout.delete_popoup_layout, null);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		popup.setLayoutParams(params);

		final TextView fontTextView = (TextView) popup
				.findViewById(R.id.font_string);
		fontTextView.setTypeface(font);

		final Button yesButton = (Button) popup.findViewById(R.id.button_yes);
		final Button noButton = (Button) popup.findViewById(R.id.button_no);

		yesButton.setTypeface(font);
		noButton.setTypeface(font);

		// The popup consumes its own touches, so only touches on the mask outside it reach the
		// close-on-touch listener below.
		popup.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		popupFrame.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					popupFrame.removeAllViews();
					popupFrame.setBackgroundColor(Color.TRANSPARENT);
					popupFrame.setOnTouchListener(null);
					popupShowing = false;
				}
				return true;
			}
		});

		popupFrame.addView(popup);

		final ViewTreeObserver viewTreeObserver = yesButton
				.getViewTreeObserver();
		// After the first layout, No is given Yes's width and the popup is narrowed to the text
		// width if that is smaller. The pop-in animation then plays once and the listener removes
		// itself.
		if (viewTreeObserver.isAlive()) {
			viewTreeObserver
					.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
						@SuppressLint("NewApi")
						@Override
						public void onGlobalLayout() {

							RelativeLayout.LayoutParams noButtonParams = (RelativeLayout.LayoutParams) noButton
									.getLayoutParams();
							noButtonParams.width = yesButton.getWidth();
							noButton.setLayoutParams(noButtonParams);

							if (fontTextView.getWidth() < popup.getWidth())
								popup.getLayoutParams().width = fontTextView
										.getWidth();

							Animation popupAnim = AnimationUtils
									.loadAnimation(getApplicationContext(),
											R.anim.add_btn_bg_anim);
							popupAnim.setFillAfter(true);
							popup.startAnimation(popupAnim);

							if (Build.VERSION.SDK_INT < 16) {
								yesButton.getViewTreeObserver()
										.removeGlobalOnLayoutListener(this);
							} else {
								yesButton.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);
							}
						}
					});
		}

		noButton.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					((Button) v)
							.getBackground()
							.setColorFilter(
									Color.parseColor("#A6000000"),
									android.graphics.PorterDuff.Mode.MULTIPLY);
					v.invalidate();
					break;
				case MotionEvent.ACTION_UP: {
					((Button) v).getBackground().clearColorFilter();
					v.invalidate();
					popupFrame.removeAllViews();
					popupFrame.setBackgroundColor(Color.TRANSPARENT);
					popupFrame.setOnTouchListener(null);
					popupShowing = false;
					break;
				}
				}
				return true;
			}
		});

		yesButton.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					((Button) v)
							.getBackground()
							.setColorFilter(
									Color.parseColor("#A6000000"),
									android.graphics.PorterDuff.Mode.MULTIPLY);
					v.invalidate();
					break;
				case MotionEvent.ACTION_UP: {
					((Button) v).getBackground().clearColorFilter();
					v.invalidate();
					popupFrame.removeAllViews();
					popupFrame.setBackgroundColor(Color.TRANSPARENT);
					popupFrame.setOnTouchListener(null);
					popupShowing = false;
					// popupShowing is already false here, so the following onBackPressed takes its
					// selection branch and leaves selection mode.
					photoAdapter.deleteSelected();
					onBackPressed();
					break;
				}
				}
				return true;
			}
		});

	}

	/**
	 * Starts loading the more-apps links in the background, then shows the exit dialog with Yes,
	 * No and More buttons, sized and dismissed like the delete dialog.
	 */
	private void showExitDialog() {

		ParseQuery<ParseObject> moreAppsLinksQuery = ParseQuery
				.getQuery("MoreAppsLinks");

		loadMoreAppsLinks(moreAppsLinksQuery);

		popupShowing = true;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final RelativeLayout popupFrame = (RelativeLayout) findViewById(R.id.mask_layer);
		popupFrame.setBackgroundColor(Color.parseColor("#99000000"));

		Typeface font = Typeface.createFromAsset(getAssets(),
				"popup_fonts/Roboto_light.ttf");

		final RelativeLayout popup = (RelativeLayout) inflater.inflate(
				R.layout.exit_popoup_layout, null);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		popup.setLayoutParams(params);

		final TextView fontTextView = (TextView) popup
				.findViewById(R.id.font_string);
		fontTextView.setTypeface(font);

		final Button yesButton = (Button) popup.findViewById(R.id.button_yes);
		final Button noButton = (Button) popup.findViewById(R.id.button_no);
		final Button moreAppsButton = (Button) popup
				.findViewById(R.id.button_more_apps);

		yesButton.setTypeface(font);
		noButton.setTypeface(font);
		moreAppsButton.setTypeface(font);

		popup.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		popupFrame.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					popupFrame.removeAllViews();
					popupFrame.setBackgroundColor(Color.TRANSPARENT);
					popupFrame.setOnTouchListener(null);
					popupShowing = false;
				}
				return true;
			}
		});

		popupFrame.addView(popup);

		final ViewTreeObserver viewTreeObserver = moreAppsButton
				.getViewTreeObserver();
		if (viewTreeObserver.isAlive()) {
			viewTreeObserver
					.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
						@SuppressLint("NewApi")
						@Override
						public void onGlobalLayout() {

							RelativeLayout.LayoutParams noButtonParams = (RelativeLayout.LayoutParams) noButton
									.getLayoutParams();
							// No and Yes both take the More button's width, so the three buttons
							// match.
							noButtonParams.width = moreAppsButton.getWidth();
							noButton.setLayoutParams(noButtonParams);

							RelativeLayout.LayoutParams yesButtonParams = (RelativeLayout.LayoutParams) yesButton
									.getLayoutParams();
							yesButtonParams.width = moreAppsButton.getWidth();
							yesButton.setLayoutParams(yesButtonParams);

							if (fontTextView.getWidth() < popup.getWidth())
								popup.getLayoutParams().width = fontTextView
										.getWidth();

							Animation popupAnim = AnimationUtils
									.loadAnimation(getApplicationContext(),
											R.anim.add_btn_bg_anim);
							popupAnim.setFillAfter(true);
							popup.startAnimation(popupAnim);

							if (Build.VERSION.SDK_INT < 16) {
								moreAppsButton.getViewTreeObserver()
										.removeGlobalOnLayoutListener(this);
							} else {
								moreAppsButton.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);
							}
						}
					});
		}

		noButton.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					((Button) v)
							.getBackground()
							.setColorFilter(
									Color.parseColor("#A6000000"),
									android.graphics.PorterDuff.Mode.MULTIPLY);
					v.invalidate();
					break;
				case MotionEvent.ACTION_UP: {
					((Button) v).getBackground().clearColorFilter();
					v.invalidate();
					popupFrame.removeAllViews();
					popupFrame.setBackgroundColor(Color.TRANSPARENT);
					popupFrame.setOnTouchListener(null);
					popupShowing = false;
					break;
				}
				}
				return true;
			}
		});

		yesButton.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					((Button) v)
							.getBackground()
							.setColorFilter(
									Color.parseColor("#A6000000"),
									android.graphics.PorterDuff.Mode.MULTIPLY);
					v.invalidate();
					break;
				case MotionEvent.ACTION_UP: {
					((Button) v).getBackground().clearColorFilter();
					v.invalidate();
					// Yes does not finish directly. It marks the exit, closes the popup and shows
					// an interstitial whose callbacks, or the next onResume, call finish.
					exitRequested = true;
					if (popupShowing) {
						popupShowing = false;
						RelativeLayout popupFrame = (RelativeLayout) findViewById(R.id.mask_layer);
						popupFrame.removeAllViews();
						popupFrame.setBackgroundColor(Color.TRANSPARENT);
						popupFrame.setOnTouchListener(null);
					}
					showInterstitialAd();
					break;
				}
				}
				return true;
			}
		});

		moreAppsButton.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					((Button) v)
							.getBackground()
							.setColorFilter(
									Color.parseColor("#A6000000"),
									android.graphics.PorterDuff.Mode.MULTIPLY);
					v.invalidate();
					break;
				case MotionEvent.ACTION_UP: {
					((Button) v).getBackground().clearColorFilter();
					v.invalidate();
					// Opens one stored link chosen uniformly at random. If the background load has
					// added none yet, the tap does nothing.
					if (moreAppsLinks.size() > 0) {
						Random r = new Random();
						int number = r.nextInt(moreAppsLinks.size());

						Intent intent = new Intent(Intent.ACTION_VIEW)
								.setData(Uri.parse(moreAppsLinks.get(number)));

						startActivity(intent);
					}
					break;
				}
				}
				return true;
			}
		});
	}

	/**
	 * Shows the rate dialog. Yes opens the store page and No declines; both turn the counted
	 * dialog off for good, while Later and tapping outside only close it.
	 */
	private void showRateDialog() {
		popupShowing = true;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final RelativeLayout popupFrame = (RelativeLayout) findViewById(R.id.mask_layer);
		popupFrame.setBackgroundColor(Color.parseColor("#99000000"));

		Typeface font = Typeface.createFromAsset(getAssets(),
				"popup_fonts/Roboto_light.ttf");

		final RelativeLayout popup = (RelativeLayout) inflater.inflate(
				R.layout.rate_popup_layout, null);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		popup.setLayoutParams(params);

		final TextView fontTextView = (TextView) popup
				.findViewById(R.id.font_string);
		fontTextView.setTypeface(font);

		final Button yesButton = (Button) popup.findViewById(R.id.button_yes);
		final Button noButton = (Button) popup.findViewById(R.id.button_no);
		final Button laterButton = (Button) popup
				.findViewById(R.id.button_later);

		yesButton.setTypeface(font);
		noButton.setTypeface(font);
		laterButton.setTypeface(font);

		final LinearLayout buttonsWrapper = (LinearLayout) popup
				.findViewById(R.id.buttons_wrapper);

		final LinearLayout starsWrapper = (LinearLayout) popup
				.findViewById(R.id.stars_wrapper);

		popup.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		popupFrame.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					popupFrame.removeAllViews();
					popupFrame.setBackgroundColor(Color.TRANSPARENT);
					popupFrame.setOnTouchListener(null);
					popupShowing = false;
				}
				return true;
			}
		});

		popupFrame.addView(popup);

		final ViewTreeObserver viewTreeObserver = laterButton
				.getViewTreeObserver();
		if (viewTreeObserver.isAlive()) {
			viewTreeObserver
					.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
						@SuppressLint("NewApi")
						@Override
						public void onGlobalLayout() {

							LinearLayout.LayoutParams noButtonParams = (LinearLayout.LayoutParams) noButton
									.getLayoutParams();
							noButtonParams.width = laterButton.getWidth();
							noButton.setLayoutParams(noButtonParams);

							LinearLayout.LayoutParams yesButtonParams = (LinearLayout.LayoutParams) yesButton
									.getLayoutParams();
							yesButtonParams.width = laterButton.getWidth();
							yesButton.setLayoutParams(yesButtonParams);

							// The popup is narrowed to whichever row is wider, plus paddings.
							// Buttons 300 wide with left padding 10 and right padding 12 give 300
							// + 24 + 10 = 334, since the right padding counts twice.
							if (starsWrapper.getWidth() > buttonsWrapper
									.getWidth()) {
								if (starsWrapper.getWidth() < popup.getWidth())
									popup.getLayoutParams().width = starsWrapper
											.getWidth()
											+ starsWrapper.getPaddingRight()
											+ starsWrapper.getPaddingLeft();
							} else if (buttonsWrapper.getWidth() < popup
									.getWidth()) {
								popup.getLayoutParams().width = buttonsWrapper
										.getWidth()
										+ buttonsWrapper.getPaddingRight() * 2
										+ buttonsWrapper.getPaddingLeft();
							}
							Animation popupAnim = AnimationUtils
									.loadAnimation(getApplicationContext(),
											R.anim.add_btn_bg_anim);
							popupAnim.setFillAfter(true);
							popup.startAnimation(popupAnim);

							if (Build.VERSION.SDK_INT < 16) {
								laterButton.getViewTreeObserver()
										.removeGlobalOnLayoutListener(this);
							} else {
								laterButton.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);
							}
						}
					});
		}

		noButton.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					((Button) v)
							.getBackground()
							.setColorFilter(
									Color.parseColor("#A6000000"),
									android.graphics.PorterDuff.Mode.MULTIPLY);
					v.invalidate();
					break;
				case MotionEvent.ACTION_UP: {
					((Button) v).getBackground().clearColorFilter();
					v.invalidate();
					popupFrame.removeAllViews();
					popupFrame.setBackgroundColor(Color.TRANSPARENT);
					popupFrame.setOnTouchListener(null);
					popupShowing = false;
					// Declining stops the counted rate dialog for good, written to preferences at
					// once.
					showRatePopup = false;
					preferences.edit().putBoolean("showRatePopup", false)
							.commit();
					break;
				}
				}
				return true;
			}
		});

		yesButton.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					((Button) v)
							.getBackground()
							.setColorFilter(
									Color.parseColor("#A6000000"),
									android.graphics.PorterDuff.Mode.MULTIPLY);
					v.invalidate();
					break;
				case MotionEvent.ACTION_UP: {
					((Button) v).getBackground().clearColorFilter();
					v.invalidate();
					String url = "https://play.google.com/store/apps/details?id=";
					url = url.concat(getPackageName());
					Intent rateIntent = new Intent(Intent.ACTION_VIEW)
							.setData(android.net.Uri.parse(url));
					startActivity(rateIntent);

					popupFrame.removeAllViews();
					popupFrame.setBackgroundColor(Color.TRANSPARENT);
					popupFrame.setOnTouchListener(null);
					popupShowing = false;
					showRatePopup = false;
					preferences.edit().putBoolean("showRatePopup", false)
							.commit();
					break;
				}
				}
				return true;
			}
		});

		laterButton.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					((Button) v)
							.getBackground()
							.setColorFilter(
									Color.parseColor("#A6000000"),
									android.graphics.PorterDuff.Mode.MULTIPLY);
					v.invalidate();
					break;
				case MotionEvent.ACTION_UP: {
					((Button) v).getBackground().clearColorFilter();
					v.invalidate();
					// Later keeps showRatePopup set, so counting toward the next showing goes on.
					popupFrame.removeAllViews();
					popupFrame.setBackgroundColor(Color.TRANSPARENT);
					popupFrame.setOnTouchListener(null);
					popupShowing = false;
					break;
				}
				}
				return true;
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Flags the bundle so onCreate can tell it is being recreated, and keeps the camera target
		// path across recreation.
		outState.putBoolean("restored", true);
		if (capturedPath != null)
			outState.putString("captured_path", capturedPath);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Slides the hint down by its own height over 500 ms, swaps text and banner, then slides it
	 * back up. Code 100 shows the add-images text with an arrow and the banner; any other code,
	 * such as 101, shows the tap-and-hold text and hides the banner.
	 */
	public void animateBottomMessage(final int messageCode) {
		final int msgHeight = bottomMessage.getHeight();
		TranslateAnimation messageAnim = new TranslateAnimation(0.0f, 0.0f,
				0.0f, msgHeight);
		messageAnim.setDuration(500);
		messageAnim.setFillAfter(true);
		messageAnim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (messageCode == 100) {
					bottomMessage.setText("*Add images to gallery");
					Drawable arrow = getResources().getDrawable(
							R.drawable.message_back);
					bottomMessage.setCompoundDrawablesWithIntrinsicBounds(null,
							null, arrow, null);
					showBanner();
				} else {
					bottomMessage.setText("*Tap and hold image to select");
					bottomMessage.setCompoundDrawablesWithIntrinsicBounds(null,
							null, null, null);
					hideBanner();
				}
				TranslateAnimation newMessageAnim = new TranslateAnimation(
						0.0f, 0.0f, msgHeight, 0.0f);
				newMessageAnim.setDuration(500);
				newMessageAnim.setFillAfter(true);
				bottomMessage.startAnimation(newMessageAnim);
			}
		});
		bottomMessage.startAnimation(messageAnim);
	}

	/**
	 * Makes the hint visible again and slides it up from its own height to its resting place.
	 */
	public void resetBottomMessage() {
		bottomMessage.setVisibility(View.VISIBLE);
		int msgHeight = bottomMessage.getHeight();
		TranslateAnimation messageAnim = new TranslateAnimation(0.0f, 0.0f,
				msgHeight, 0.0f);
		messageAnim.setDuration(500);
		messageAnim.setFillAfter(true);
		bottomMessage.startAnimation(messageAnim);
	}

	/**
	 * Slides the hint down by its own height and sets it GONE when the animation ends.
	 */
	public void dismissBottomMessage() {
		int msgHeight = bottomMessage.getHeight();
		TranslateAnimation messageAnim = new TranslateAnimation(0.0f, 0.0f,
				0.0f, msgHeight);
		messageAnim.setDuration(500);
		messageAnim.setFillAfter(true);
		messageAnim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				bottomMessage.setVisibility(View.GONE);
			}
		});
		bottomMessage.startAnimation(messageAnim);
	}

	TextView bottomMessage;

	/**
	 * Picks one of two providers at random, each with an even chance, and falls back to the other
	 * one if needed. Each callback that ends the ad finishes the activity when the exit was
	 * requested.
	 */
	public void showInterstitialAd() {
		final String[] providers = { "mobilecore", "startapp" };
		final Random r = new Random();
		String provider = providers[r.nextInt(providers.length)];
		if (provider != null && provider.equals("startapp")) {
			final StartAppAd startapp = new StartAppAd(this);
			// StartApp loads first and shows on receipt. If loading fails, MobileCore shows an
			// interstitial instead.
			startapp.loadAd(new AdEventListener() {

				@Override
				public void onReceiveAd(Ad ad) {
					startapp.showAd(new AdDisplayListener() {

						@Override
						public void adNotDisplayed(Ad ad) {
							if (exitRequested) {
								finish();
							}
						}

						@Override
						public void adHidden(Ad ad) {
							if (exitRequested) {
								finish();
							}
						}

						@Override
						public void adDisplayed(Ad ad) {
						}

						@Override
						public void adClicked(Ad ad) {
							if (exitRequested) {
								finish();
							}
						}
					});
				}

				@Override
				public void onFailedToReceiveAd(Ad ad) {
					MobileCore.showInterstitial(MainActivity.this,
							new CallbackResponse() {

								@Override
								public void onConfirmation(TYPE type) {
									if (exitRequested)
										finish();
								}
							});
				}
			});

		} else {
			// MobileCore is used only if an interstitial is ready; otherwise StartApp's showAd is
			// called without a prior load.
			if (MobileCore.isInterstitialReady()) {
				MobileCore.showInterstitial(MainActivity.this,
						new CallbackResponse() {

							@Override
							public void onConfirmation(TYPE type) {
								if (exitRequested)
									finish();
							}
						});
			} else {
				StartAppAd startapp = new StartAppAd(this);
				startapp.showAd(new AdDisplayListener() {

					@Override
					public void adNotDisplayed(Ad ad) {
						if (exitRequested) {
							finish();
						}
					}

					@Override
					public void adHidden(Ad ad) {
						if (exitRequested) {
							finish();
						}
					}

					@Override
					public void adDisplayed(Ad ad) {
					}

					@Override
					public void adClicked(Ad ad) {
						if (exitRequested) {
							finish();
						}
					}
				});
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Flurry sessions follow onStart and onStop.
		FlurryAgent.onStartSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Shows the banner frame and makes a tap on it toggle the menu the same way the add button
	 * does, closing settings first.
	 */
	public void showBanner() {
		bannerImage.setImageResource(R.drawable.banner);
		findViewById(R.id.banner_frame).setVisibility(View.VISIBLE);
		findViewById(R.id.banner_frame).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!menuOpen) {
							if (settingsOpen) {
								settingsOpen = false;
								settingsMenu.setVisibility(View.INVISIBLE);
								refreshOnResume = true;
								settingsDimmed = false;
							}
							openMenu();
						} else {
							closeMenu();
						}
					}
				});
	}

	public void hideBanner() {
		// Clears the image and the click handler along with hiding the frame.
		bannerImage.setImageDrawable(null);
		findViewById(R.id.banner_frame).setVisibility(View.GONE);
		findViewById(R.id.banner_frame).setOnClickListener(null);
	}

	// ============================================================
	// Push notifications
	// BroadcastReceiver to receive the response from a register attempt

	BroadcastReceiver registrationReceiver = new BaseRegistrationReceiver() {
		@Override
		public void onRegisterActionReceive(Context context, Intent intent) {
			// Registration results go through the same handler as launch intents.
			handlePushIntent(intent);
		}
	};

	// Registration of the receivers
	public void registerPushReceivers() {
		// Push messages are accepted only from senders holding the package's C2D_MESSAGE
		// permission. Registration results arrive on the package-prefixed Pushwoosh action.
		IntentFilter intentFilter = new IntentFilter(getPackageName()
				+ ".action.PUSH_MESSAGE_RECEIVE");
		registerReceiver(pushReceiver, intentFilter, getPackageName()
				+ ".permission.C2D_MESSAGE", null);
		registerReceiver(registrationReceiver, new IntentFilter(
				getPackageName() + ".com.pushwoosh.REGISTER_BROAD_CAST_ACTION"));
	}

	public void unregisterPushReceivers() {
		// Each unregister is wrapped on its own, so a receiver that is not registered does not
		// stop the other from being removed.
		try {
			unregisterReceiver(pushReceiver);
		} catch (Exception e) {
		}

		try {
			unregisterReceiver(registrationReceiver);
		} catch (Exception e) {
		}
	}

	// ============================================================
	// Handle push notification message

	private void handlePushIntent(Intent intent) {
		// Only the first matching extra is handled, checked in the fixed order below. A null
		// intent is ignored.
		if (intent == null)
			return;
		if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
			logPushMessage("push message is "
					+ intent.getExtras().getString(
							"PUSH_RECEIVE_EVENT"));
		} else if (intent.hasExtra("REGISTER_EVENT")) {
			logPushMessage("register");
		} else if (intent.hasExtra("UNREGISTER_EVENT")) {
			logPushMessage("unregister");
		} else if (intent.hasExtra("REGISTER_ERROR_EVENT")) {
			logPushMessage("register error");
		} else if (intent.hasExtra("UNREGISTER_ERROR_EVENT")) {
			logPushMessage("unregister error");
		}
		// Clears from the activity's own intent, whichever intent was passed in.
		clearPushIntentExtras();
	}

	/**
	 * Clears the first push-related extra found on the activity's Intent.
	 */
	private void clearPushIntentExtras() {
		Intent intent = getIntent();
		if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
			intent.removeExtra("PUSH_RECEIVE_EVENT");
		} else if (intent.hasExtra("REGISTER_EVENT")) {
			intent.removeExtra("REGISTER_EVENT");
		} else if (intent.hasExtra("UNREGISTER_EVENT")) {
			intent.removeExtra("UNREGISTER_EVENT");
		} else if (intent.hasExtra("REGISTER_ERROR_EVENT")) {
			intent.removeExtra("REGISTER_ERROR_EVENT");
		} else if (intent.hasExtra("UNREGISTER_ERROR_EVENT")) {
			intent.removeExtra("UNREGISTER_ERROR_EVENT");
		}
		// Stores the changed intent back, so later getIntent calls no longer see that event.
		setIntent(intent);
	}

	/**
	 * Push status messages are not displayed.
	 * 
	 * @param message
	 *            String
	 */
	private void logPushMessage(String message) {
	}

	// Receives push messages while the receivers are registered
	private BroadcastReceiver pushReceiver = new BasePushMessageReceiver() {
		@Override
		protected void onMessageReceive(Intent intent) {
			Bundle extras = intent.getExtras();
			// The payload is read from the pw_data_json_string extra.
			logPushMessage("push message is " + extras.getString("pw_data_json_string"));
		}
	};

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// setIntent comes first so that clearPushIntentExtras, which reads getIntent, works on the
		// new intent.
		setIntent(intent);
		handlePushIntent(intent);
	}
	// ============================================================
	// End push notifications
}
