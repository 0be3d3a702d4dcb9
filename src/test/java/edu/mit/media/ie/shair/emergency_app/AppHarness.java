package edu.mit.media.ie.shair.emergency_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityThread;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * Test harness: Robolectric as the app's host. The test class carries
 * {@code @LazyApplication(LazyLoad.ON)}, so the device is set up (ANDROID_ID, battery) before
 * Robolectric builds ShAirApplication from the manifest, as on a phone.
 */
public class AppHarness {
	public static final String ANDROID_ID = "5a1e0c0ffee00001";

	/**
	 * Sets up the device (ANDROID_ID, sticky battery status) and then starts the app from the
	 * manifest: ShAirApplication.onCreate, which starts ShAirService.
	 */
	public static ShAirApplication start() {
		return start(ANDROID_ID);
	}

	public static ShAirApplication start(String androidId) {
		// the system's context: the app is not created yet
		if (System.getenv("APP_LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out; // TMP
		Context system = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getSystemContext();
		Settings.Secure.putString(system.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
		system.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
		ShAirApplication app = (ShAirApplication) RuntimeEnvironment.getApplication();
		idle();
		return app;
	}

	/** A user who set the name before: no name screen at launch. */
	public static void nameSet(String name) {
		ShAirApplication app = ShAirApplication.getInstance();
		app.setCreatorName(name);
		app.saveState();
	}

	/** Starts the manifest's launcher activity, resumed and visible. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> launch() throws Exception {
		Context app = ShAirApplication.getInstance();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		idle();
		return controller;
	}

	/** What the device reports as on top (null: another app) and whether the screen is on. */
	public static void device(Class<? extends Activity> top, boolean screenOn) {
		Context app = ShAirApplication.getInstance();
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		ComponentName c = top != null ? new ComponentName(app, top) : new ComponentName("com.android.camera", "Camera");
		task.baseActivity = c;
		task.topActivity = c;
		shadowOf(am).setTasks(Collections.singletonList(task));
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).turnScreenOn(screenOn);
	}

	/** Runs what is due on the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most the given seconds. */
	public static boolean await(Callable<Boolean> condition, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			idle();
			if (condition.call()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(50);
		}
	}

	/** Runs the main looper for the given real time, so the app's timers and tasks run too. */
	public static void run(int millis) throws Exception {
		final long end = System.currentTimeMillis() + millis;
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return System.currentTimeMillis() >= end;
			}
		}, millis / 1000 + 1);
	}

	/** Draws the activity's window into a PNG in the build folder; needs @GraphicsMode(NATIVE). */
	public static File screenshot(Activity activity, String name) throws Exception {
		View v = activity.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// the build folder: test-classes/com/android/tools/test_config.properties is in it
		File dir = new File(AppHarness.class.getClassLoader().getResource("com/android/tools/test_config.properties").toURI())
				.getParentFile().getParentFile().getParentFile().getParentFile().getParentFile();
		File file = new File(dir, name + ".png");
		FileOutputStream out = new FileOutputStream(file);
		try {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		return file;
	}
}
