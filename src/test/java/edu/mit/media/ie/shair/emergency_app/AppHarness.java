package edu.mit.media.ie.shair.emergency_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityThread;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;

import edu.mit.media.ie.shair.emergency_app.utility.ContentUtil;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.control.NetworkController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Test harness: Robolectric as the app's host. The test class carries
 * {@code @LazyApplication(LazyLoad.ON)}, so the device is set up (ANDROID_ID, battery) before
 * Robolectric builds ShAirApplication from the manifest, as on a phone; the harness then does
 * what Android does and Robolectric leaves out: it runs the started service, and it answers as
 * the device's media store and as its task list and screen.
 */
public class AppHarness {
	public static final String ANDROID_ID = "5a1e0c0ffee00001";

	/**
	 * Sets up the device (ANDROID_ID, sticky battery status, Bluetooth on) and then starts the app
	 * from the manifest: ShAirApplication.onCreate, then the ShAirService it starts.
	 */
	public static ShAirApplication start() {
		return start(ANDROID_ID);
	}

	public static ShAirApplication start(String androidId) {
		// the system's context: the app is not created yet
		Context system = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getSystemContext();
		Settings.Secure.putString(system.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
		system.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
		ShAirApplication app = (ShAirApplication) RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		// Robolectric only records startService: Android would run the service
		Intent service = shadowOf(app).getNextStartedService();
		Robolectric.buildService(ShAirService.class, service).create().startCommand(0, 1);
		idle();
		return app;
	}

	/** Starts the app for a user who set the name before (see {@link #nameSet}). */
	public static ShAirApplication startNamed(String name) {
		ShAirApplication app = start();
		nameSet(name);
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

	/**
	 * Starts the activity that the given one asked to start (startActivity or ...ForResult) as
	 * Android does: the caller pauses, the new one comes up, the caller stops.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> started(ActivityController<?> from) throws Exception {
		Intent intent = shadowOf(from.get()).getNextStartedActivity();
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		from.pause();
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		from.stop();
		idle();
		return controller;
	}

	/** Waits for a content of this app's type ("message", "photo", ...) to be posted: it has its location. */
	public static ContentHeader awaitContent(final String type, int seconds) throws Exception {
		final ContentHeader[] found = new ContentHeader[1];
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				for (ContentId cid : ShAirApplication.getInstance().getContentController().getAllContent()) {
					ContentHeader ch = ContentUtil.getContentHeader(cid);
					if (ContentUtil.getContentType(ch).equals(type) && ContentUtil.getLocation(ch) != null) {
						found[0] = ch;
						return true;
					}
				}
				return false;
			}
		}, seconds);
		return found[0];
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

	/**
	 * Turns the screen off and stops the network, so that no radio thread outlives the test (the
	 * test class needs the closable Bluetooth server socket, see app-harness notes).
	 */
	public static void stopNetwork() throws Exception {
		final NetworkController network = ShAirApplication.getInstance().getNetworkController();
		device(null, false);
		network.stop();
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !network.isStarted();
			}
		}, 30);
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

	/** A picture another app keeps in the media store, as the URI it shares. */
	public static Uri mediaStorePicture(File file) {
		return MediaStoreStandIn.add(file.getAbsolutePath());
	}

	/** The file the media store keeps for a URI (what a camera app writes to). */
	public static File mediaStoreFile(Uri uri) {
		return new File(MediaStoreStandIn.paths.get(uri));
	}

	/**
	 * The device's media store as far as the app meets it (Robolectric's fake has no scan): the
	 * file path of a picture, and the scan that gives a file a content URI, which Android asks for
	 * when a camera intent with a file leaves an app that targets an old SDK.
	 */
	public static class MediaStoreStandIn extends ContentProvider {
		static final Map<Uri, String> paths = new HashMap<Uri, String>();

		static Uri add(String path) {
			Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, paths.size() + 1);
			paths.put(uri, path);
			return uri;
		}

		@Override
		public boolean onCreate() {
			paths.clear();
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
			cursor.addRow(new Object[] {paths.get(uri)});
			return cursor;
		}

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			// "scan_file": the file's path in, its content URI out
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, add(path));
			return out;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
