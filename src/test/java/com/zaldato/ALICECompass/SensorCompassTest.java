/*
 * Runs SensorCompass under Robolectric, started from the launcher intent, and checks what the user
 * would see. It feeds orientation readings, clicks menu items, picks dialog items, and then reads
 * pixels from a bitmap of the whole drawn window. start, turn and screen build, drive and draw the
 * activity, and Launch also uses them. at and corner read single pixels, at an offset from the
 * dial view's centre or at a fixed spot beside the dial. menu, choices and choose open and answer
 * the list dialogs. Most tests start a fresh activity, but choicesAreKeptInOneRow depends on the
 * compass table still existing between two starts in one test.
 */
package com.zaldato.ALICECompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.TextView;
import android.widget.Toast;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** What the compass screen does, run through SensorCompass as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SensorCompassTest {
	/**
	 * Opaque ARGB colours expected at the probe points, named for the background or dial part they
	 * belong to. getPixel results are compared for exact equality, so any change to a drawable's
	 * colours or to how it is drawn changes these values.
	 */
	static final int BG_WOOD = 0xFF5C3A1E, CLOUDY_SKY_BLUE = 0xFF1E3A6E, CLOUDY_SKY_CORAL = 0xFF6E2E2E,
			BAMBOO_LIGHT_BLUE = 0xFF1E5A5A, SAFARI_DIAL = 0xFFE0E0E0, SAFARI_NEEDLE = 0xFFD02020,
			SINAN_DIAL = 0xFFC8A060, SINAN_NEEDLE = 0xFF602000, NIGHT_NEEDLE = 0xFF40FF40, BLACK = 0xFF000000;

	/** Starts SensorCompass with the launcher's intent, with or without an orientation sensor. */
	static ActivityController<SensorCompass> start(boolean withSensor) {
		Context context = RuntimeEnvironment.getApplication();
		// The orientation sensor is registered before the activity is built, so the activity can
		// find it while setup runs.
		if (withSensor) {
			SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		}
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		// Checks that the manifest resolves the launcher intent to SensorCompass, so the launch
		// path itself is under test.
		assertEquals(SensorCompass.class.getName(),
				context.getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
		// After the resolution check, the intent is given SensorCompass as its explicit component.
		launcher.setClassName(context, SensorCompass.class.getName());
		// setup moves the activity through create, start and resume until it is visible.
		ActivityController<SensorCompass> controller = Robolectric.buildActivity(SensorCompass.class, launcher).setup();
		// Runs any work still posted to the main looper, such as toasts or layout, before the
		// caller inspects the screen.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** Sends one orientation reading, as the sensor does, and returns the direction line. */
	static String turn(Activity activity, float azimuth) {
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// This is the sensor that start registered.
		Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(sensor, new float[] {azimuth, 0, 0}).setTimestamp(1).build());
		// The text is read straight after dispatch, because the shadow delivers the event to the
		// listeners synchronously.
		return ((TextView) activity.findViewById(R.id.direction)).getText().toString();
	}

	/** Draws the whole window, as the screen shows it. */
	static Bitmap screen(Activity activity) {
		// Lets pending layout and redraw requests finish, so the bitmap shows the latest state.
		shadowOf(Looper.getMainLooper()).idle();
		View decor = activity.getWindow().getDecorView();
		// ARGB_8888 at the decor's full size keeps exact colours, so pixels can be compared with
		// equals.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The colour at the dial's centre offset by (dx, dy). */
	private static int at(Activity activity, int dx, int dy) {
		View view = activity.findViewById(R.id.compass_view);
		int[] xy = new int[2];
		view.getLocationInWindow(xy);
		// Turns window-relative coordinates into the dial centre plus an offset. For example,
		// at(activity, 100, 0) reads the pixel 100 px right of the centre.
		return screen(activity).getPixel(xy[0] + view.getWidth() / 2 + dx, xy[1] + view.getHeight() / 2 + dy);
	}

	/** The colour beside the dial, where the background shows. */
	private static int corner(Activity activity) {
		// A fixed pixel near the left edge, 100 px down, where the tests expect the background
		// rather than the dial.
		return screen(activity).getPixel(4, 100);
	}

	private static AlertDialog menu(Activity activity, int menuId) {
		shadowOf(activity).clickMenuItem(menuId);
		// The dialog that the menu item has just opened.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Opens a choice menu and checks its title, its number of items and that the first is checked. */
	private static AlertDialog choices(Activity activity, int menuId, int titleId, int count) {
		AlertDialog dialog = menu(activity, menuId);
		assertEquals(activity.getString(titleId), shadowOf(dialog).getTitle().toString());
		assertEquals(count, shadowOf(dialog).getAdapter().getCount());
		// On a fresh start the stored style and background are both index 0.
		assertEquals(0, dialog.getListView().getCheckedItemPosition());
		return dialog;
	}

	private static void choose(Activity activity, int menuId, int which) {
		shadowOf(menu(activity, menuId)).clickOnItem(which);
		// Lets the dialog close and the screen redraw before the caller reads pixels.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launcherOpensFullScreenCompassWithSavedStyle() {
		SensorCompass activity = start(true).get();
		int flags = activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertEquals(BG_WOOD, corner(activity));
		assertEquals(SAFARI_DIAL, at(activity, 100, 0));
		assertEquals(SAFARI_NEEDLE, at(activity, 0, 80));
		AbsoluteLayout.LayoutParams ad = (AbsoluteLayout.LayoutParams) activity.findViewById(R.id.AdLinearLayout).getLayoutParams();
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		// The view with id AdLinearLayout spans the full display width and is 80 px tall, anchored
		// to the bottom. For a display H px high, y is H - 80.
		assertEquals(width, ad.width);
		assertEquals(80, ad.height);
		assertEquals(height - 80, ad.y);
		// A background given to the dial view is drawn from the view's top-left corner.
		SensorCompassView view = activity.findViewById(R.id.compass_view);
		view.setBackgroundDrawable(R.drawable.cloudy_sky_blue);
		// The offsets 4 - width/2 and 4 - height/2 cancel out the centre offset that at adds, so
		// this reads the pixel at (4, 4) from the view's top-left corner.
		assertEquals(CLOUDY_SKY_BLUE, at(activity, 4 - view.getWidth() / 2, 4 - view.getHeight() / 2));
	}

	@Test
	public void withoutSensorWarnsAndStillOpens() {
		SensorCompass activity = start(false).get();
		assertEquals(activity.getString(R.string.no_compass), ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		// A missing sensor shows only a long toast; the activity keeps running and still draws the
		// default dial.
		assertFalse(activity.isFinishing());
		assertEquals(SAFARI_DIAL, at(activity, 100, 0));
	}

	@Test
	public void readingsTurnNeedleAndShowHeading() {
		SensorCompass activity = start(true).get();
		// A reading of 45.9 is shown as 45, so the degree number is truncated rather than rounded.
		assertEquals("东北 45 度", turn(activity, 45.9f));
		assertEquals("东 90 度", turn(activity, 90f));
		// Turned by -90 degrees, the needle's narrow tip points left, to the north, its wide base right.
		assertEquals(SAFARI_NEEDLE, at(activity, 80, 6));
		assertEquals(SAFARI_DIAL, at(activity, -80, 6));
		// Within 1 degree of 0, the line stays as it was.
		assertEquals("东 90 度", turn(activity, 0.5f));
	}

	@Test
	public void backgroundMenuSetsBackground() {
		SensorCompass activity = start(true).get();
		AlertDialog dialog = choices(activity, R.id.menuBackground, R.string.dialog_background_title, 9);
		shadowOf(dialog).clickOnItem(3);
		// Picking an item closes the dialog without a confirm button.
		assertFalse(dialog.isShowing());
		assertEquals(CLOUDY_SKY_BLUE, corner(activity));
		// Reopening the dialog shows the stored choice as checked, not index 0.
		assertEquals(3, menu(activity, R.id.menuBackground).getListView().getCheckedItemPosition());
	}

	@Test
	public void styleMenuSetsDialAndNightStyleKeepsBackgroundChoice() {
		SensorCompass activity = start(true).get();
		// There are five styles, and item 3 is the one whose dial and needle colours are SINAN_*.
		AlertDialog dialog = choices(activity, R.id.menuStyle, R.string.dialog_style_title, 5);
		shadowOf(dialog).clickOnItem(3);
		assertEquals(SINAN_DIAL, at(activity, 100, 0));
		assertEquals(SINAN_NEEDLE, at(activity, 0, 80));

		choose(activity, R.id.menuStyle, 2);
		// Style 2 paints both the background and the dial black.
		assertEquals(BLACK, corner(activity));
		assertEquals(BLACK, at(activity, 100, 0));
		assertEquals(NIGHT_NEEDLE, at(activity, 0, 80));
		// In the night style a picked background is only recorded.
		choose(activity, R.id.menuBackground, 5);
		assertEquals(BLACK, corner(activity));

		assertEquals(2, menu(activity, R.id.menuStyle).getListView().getCheckedItemPosition());
		// Leaving the night style applies the background recorded while it was active (item 5,
		// BAMBOO_LIGHT_BLUE), not the one in use before.
		choose(activity, R.id.menuStyle, 0);
		assertEquals(BAMBOO_LIGHT_BLUE, corner(activity));
		assertEquals(SAFARI_DIAL, at(activity, 100, 0));
	}

	@Test
	public void calibrateShowsTextAndCloses() {
		SensorCompass activity = start(true).get();
		AlertDialog dialog = menu(activity, R.id.menuCalibrate);
		assertEquals(activity.getString(R.string.dialog_calibrate_title), shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(R.string.calibrate_desc), shadowOf(dialog).getMessage().toString());
		// Checks the negative button's label against a fixed literal rather than a string
		// resource.
		assertEquals("关闭", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void infoMenuOpensAbout() {
		SensorCompass activity = start(true).get();
		shadowOf(activity).clickMenuItem(R.id.menuInfo);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(About.class.getName(), next.getComponent().getClassName());
		// Robolectric does not start the requested activity itself, so About is built from the
		// recorded intent to check its text.
		About about = Robolectric.buildActivity(About.class, next).setup().get();
		assertEquals(activity.getString(R.string.about_text),
				((TextView) about.findViewById(R.id.about_content)).getText().toString());
	}

	@Test
	public void choicesAreKeptInOneRow() {
		ActivityController<SensorCompass> first = start(true);
		choose(first.get(), R.id.menuStyle, 3);
		choose(first.get(), R.id.menuBackground, 4);
		// The first activity is fully destroyed, so the second one can only get the choices from
		// stored data.
		first.pause().stop().destroy();

		ActivityController<SensorCompass> second = start(true);
		assertEquals(CLOUDY_SKY_CORAL, corner(second.get()));
		assertEquals(SINAN_DIAL, at(second.get(), 100, 0));
		// recreate stands for a configuration change, and the choices must survive it as well.
		second.recreate();
		assertEquals(CLOUDY_SKY_CORAL, corner(second.get()));
		assertEquals(SINAN_NEEDLE, at(second.get(), 0, 80));
		second.pause();
		// After two sessions of choices and a recreate, the compass table must still hold exactly
		// one row.
		assertEquals(1, DatabaseUtils.queryNumEntries(
				new SensorCompassDatabase(second.get(), null).getReadableDatabase(), "compass"));
	}

	@Test
	public void shortcutRequestReturnsLaunchIntent() {
		Context context = RuntimeEnvironment.getApplication();
		Intent request = new Intent(Intent.ACTION_CREATE_SHORTCUT).setPackage(context.getPackageName());
		assertEquals(SensorCompass.class.getName(),
				context.getPackageManager().resolveActivity(request, 0).activityInfo.name);
		request.setClassName(context, SensorCompass.class.getName());
		// Only create is run, because the activity answers a shortcut request by setting a result
		// and finishing straight away.
		SensorCompass activity = Robolectric.buildActivity(SensorCompass.class, request).create().get();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(activity.getString(R.string.app_compass), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		// getIdentifier turns the icon's resource name back into an id, so it can be compared with
		// R.drawable.icon.
		assertEquals(R.drawable.icon, activity.getResources().getIdentifier(icon.resourceName, null, null));
		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(Intent.ACTION_MAIN, shortcut.getAction());
		assertEquals(SensorCompass.class.getName(), shortcut.getComponent().getClassName());
	}

	@Test
	public void headingRuleCoversEverySectorAndEdge() {
		SensorCompassView view = new SensorCompassView(RuntimeEnvironment.getApplication());
		// Each direction covers a 45-degree sector centred on its compass point, and the cases
		// test both integer edges of each sector. North wraps around from 338 through 0 to 22, and
		// 359.9 still counts as north.
		String[][] cases = {
			{"0", "北"}, {"22", "北"}, {"23", "东北"}, {"67", "东北"}, {"68", "东"}, {"112", "东"},
			{"113", "东南"}, {"157", "东南"}, {"158", "南"}, {"180", "南"}, {"202", "南"}, {"203", "西南"},
			{"247", "西南"}, {"248", "西"}, {"292", "西"}, {"293", "西北"}, {"337", "西北"}, {"338", "北"},
			{"359.9", "北"}
		};
		for (String[] c : cases) {
			// c[0] doubles as the failure message, naming the heading that failed. Only the first
			// value of the array is varied.
			assertEquals(c[0], c[1], view.getDirection(new float[] {Float.parseFloat(c[0]), 0, 0}));
		}
	}
}
