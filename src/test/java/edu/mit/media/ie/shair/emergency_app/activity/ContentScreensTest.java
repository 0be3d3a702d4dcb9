/*
 * Robolectric tests of the main screen's map tab and list tab, and of what tapping their items
 * opens. Each test first starts the app under a creator name. It then posts content through the
 * app's own PutContentTask, or through an OtherUser that sends content as a second peer, and
 * launches MainActivity through AppHarness. Content posted locally exists before the screen is
 * built, while Bob's photo is advertised after the list tab is showing. The helpers post, photo,
 * map, marker and text are package or public static, and post is also used by RequestApprovalTest.
 */
package edu.mit.media.ie.shair.emergency_app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapUser;
import com.google.android.gms.maps.model.Marker;

import edu.mit.media.ie.shair.emergency_app.AppHarness;
import edu.mit.media.ie.shair.emergency_app.OtherUser;
import edu.mit.media.ie.shair.emergency_app.R;
import edu.mit.media.ie.shair.emergency_app.ShAirApplication;
import edu.mit.media.ie.shair.emergency_app.object.Location;
import edu.mit.media.ie.shair.emergency_app.thread.PutContentTask;
import edu.mit.media.ie.shair.emergency_app.utility.CameraUtil;
import edu.mit.media.ie.shair.emergency_app.utility.ContentUtil;
import edu.mit.media.ie.shair.emergency_app.utility.TimeUtil;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.content.ContentManagerPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * The main screen's map and list of content, and what tapping them opens.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ContentScreensTest {
	private static final Location BRIDGE = new Location(-122.42, 37.80);
	private static final Location PARK = new Location(-122.43, 37.785);

	@Test
	public void mapShowsContentWithInfoWindows() throws Exception {
		AppHarness.startNamed("Alice");
		// A message has no file, so null goes where the photo post passes its picture file.
		post(new PutContentTask(null, "water here", CreationActivity.MODE_MESSAGE, 0, PARK, false));
		post(new PutContentTask(photo(), "the bridge", CreationActivity.MODE_PHOTO, 0, BRIDGE, false));
		// Launched only after both posts have finished, so the map is built with both contents
		// already stored.
		MainActivity main = AppHarness.<MainActivity>launch().get();
		MapUser map = map(main);
		// One marker for each posted content.
		assertEquals(2, map.markers().size());

		Marker message = marker(map, "message");
		assertEquals(37.785, message.getPosition().latitude, 1e-9);
		// Tapping a marker makes it the info-window marker; the window's title, snippet and
		// comment views are then read by id.
		map.tap(message);
		assertSame(message, map.infoWindowMarker());
		View window = map.infoWindow();
		assertEquals("Message", text(window, R.id.textViewInfoWindowTitle));
		assertTrue(text(window, R.id.textViewInfoWindowSnippet).startsWith("Alice ("));
		assertEquals("water here", text(window, R.id.textViewInfoWindowComment));
		// Tapping a message's info window opens an alert dialog whose text ends with the comment.
		map.tapInfoWindow();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Message", shadowOf(dialog).getTitle());
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith("water here"));

		// A photo marker skips the dialog: the tap itself starts FileViewActivity with the content
		// id as an extra.
		map.tap(marker(map, "photo"));
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(FileViewActivity.class.getName(), opened.getComponent().getClassName());
		assertNotNull(opened.getSerializableExtra(FileViewActivity.EXTRA_CONTENT_ID));
	}

	@Test
	public void listOpensContentAndLongPressShowsItOnMap() throws Exception {
		AppHarness.startNamed("Alice");
		post(new PutContentTask(null, "water here", CreationActivity.MODE_MESSAGE, 0, PARK, false));
		post(new PutContentTask(photo(), "the bridge", CreationActivity.MODE_PHOTO, 0, BRIDGE, false));
		MainActivity main = AppHarness.<MainActivity>launch().get();
		// Navigation item 1 is the list tab; idling lets the switch and the list adapter run
		// before the views are read.
		main.getActionBar().setSelectedNavigationItem(1);
		AppHarness.idle();
		ListView list = (ListView) main.findViewById(R.id.listViewContents);
		assertTrue(list.isShown());
		assertEquals(2, list.getCount());
		// newest first
		assertEquals("- the bridge", text(list.getChildAt(0), R.id.textViewContentListComment));
		// Row 1 is the older message, and its title is the creator's name.
		assertEquals("Alice", text(list.getChildAt(1), R.id.textViewContentListTitle));

		// Row 0 is the photo, so the click opens the file viewer.
		shadowOf(list).performItemClick(0);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(FileViewActivity.class.getName(), opened.getComponent().getClassName());

		// A long press on the message row returns true, switches back to tab 0, centres the camera
		// on PARK and opens that marker's info window.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1));
		AppHarness.idle();
		assertEquals(0, main.getActionBar().getSelectedNavigationIndex());
		MapUser map = map(main);
		assertEquals(PARK.latitude, map.camera().target.latitude, 1e-9);
		assertEquals(PARK.longitude, map.camera().target.longitude, 1e-9);
		assertSame(marker(map, "message"), map.infoWindowMarker());
	}

	@Test
	public void photoFromAnotherUserShowsDownloadProgress() throws Exception {
		ShAirApplication app = AppHarness.startNamed("Alice");
		// Bob is a second peer with his own id and name, sharing the same application object.
		OtherUser bob = new OtherUser(app, "00000000000000b0", "Bob");
		File file = photo();
		final ContentHeader photo = bob.postPhoto(file, "the bridge", BRIDGE);
		ActivityController<MainActivity> main = AppHarness.launch();
		main.get().getActionBar().setSelectedNavigationItem(1);
		AppHarness.idle();
		// Advertised only after the list tab is shown, so the test sees the header arrive and the
		// row appear, within up to 10 polls of await.
		bob.advertise(photo);
		final ListView list = (ListView) main.get().findViewById(R.id.listViewContents);
		assertTrue("listed", AppHarness.await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getCount() == 1;
			}
		}, 10));

		// Opened before any chunk has come: the viewer shows "0%" and the progress bar, and keeps
		// the image gone.
		shadowOf(list).performItemClick(0);
		FileViewActivity view = AppHarness.<FileViewActivity>started(main).get();
		final TextView percent = (TextView) view.findViewById(R.id.textViewContentNotReady);
		final ProgressBar bar = (ProgressBar) view.findViewById(R.id.progressBarFileViewDownload);
		final View image = view.findViewById(R.id.imageViewFileViewPhoto);
		assertEquals("0%", percent.getText().toString());
		assertTrue(bar.isShown());
		assertEquals(View.GONE, image.getVisibility());
		// The creator line ends with ": Bob (" plus the photo's creation time in TimeUtil's format
		// and ")".
		assertTrue(text(view.getWindow().getDecorView(), R.id.textViewFileViewCreator).endsWith(": Bob (" + TimeUtil.format(ContentUtil.getCreationTime(photo)) + ")"));

		// After the first chunk, the secondary progress is above zero and the text shows the same
		// number with "%".
		bob.sendChunk(photo, 0);
		assertTrue("progress", AppHarness.await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return bar.getSecondaryProgress() > 0 && percent.getText().toString().equals(bar.getSecondaryProgress() + "%");
			}
		}, 10));
		// Sends every remaining chunk: with a file 3.5 chunk sizes long, i runs 1, 2 and 3, so
		// chunks 0 to 3 all go.
		for (int i = 1; i * ContentManagerPlugin.CHUNK_SIZE_BYTES < file.length(); i++) {
			bob.sendChunk(photo, i);
		}
		assertTrue("photo shown", AppHarness.await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return image.isShown();
			}
		}, 10));
		// Once the file is complete, the bar is hidden and the full-screen button is shown.
		assertTrue(!bar.isShown() && view.findViewById(R.id.buttonFullScreen).isShown());
		// Bob's own marks (his receipt time) stayed on his phone: here it is new, and arrived
		final NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits for exactly one notification whose text is the app's "arrived" string.
		final String arrived = app.getString(R.string.notify_arrived);
		assertTrue("arrived", AppHarness.await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(notes).size() == 1 && arrived.equals(String.valueOf(
						shadowOf(notes).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
			}
		}, 10));
	}


	/** Runs the app's own posting task to its end. */
	static void post(final PutContentTask task) throws Exception {
		// Runs the task as an AsyncTask and polls until its status is FINISHED, failing after up
		// to 20 polls of await.
		task.execute();
		assertTrue("posted", AppHarness.await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return task.getStatus() == AsyncTask.Status.FINISHED;
			}
		}, 20));
	}

	/** A camera picture of about 500 KB (noise does not compress): four chunks to transfer. */
	static File photo() throws Exception {
		// The file comes from the app's camera helper, so the picture sits where the app keeps its
		// own photos.
		File file = CameraUtil.getFile(1);
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		// The fixed seed gives the same pixels, and so the same file size and chunk count, on
		// every run.
		java.util.Random random = new java.util.Random(1);
		for (int y = 0; y < 300; y++) {
			for (int x = 0; x < 400; x++) {
				// 0xff000000 makes each pixel opaque, and nextInt(0x1000000) gives a random 24-bit
				// colour.
				bitmap.setPixel(x, y, 0xff000000 | random.nextInt(0x1000000));
			}
		}
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		// Closed before returning, so the file is complete when it is posted.
		out.close();
		return file;
	}

	/**
	 * Wraps the first MapFragment found in the activity's fragment manager, and fails the test if
	 * there is none.
	 */
	public static MapUser map(MainActivity main) {
		for (Fragment f : main.getFragmentManager().getFragments()) {
			if (f instanceof MapFragment) {
				return new MapUser((MapFragment) f);
			}
		}
		throw new AssertionError("no map");
	}

	/** The marker of the only content of that type. */
	static Marker marker(MapUser map, String type) {
		// Titles start with the type and a comma, as in "message,"; the first match is returned.
		for (Marker m : map.markers()) {
			if (m.getTitle().startsWith(type + ",")) {
				return m;
			}
		}
		throw new AssertionError("no marker for " + type);
	}

	/**
	 * Looks the id up under the given view, so it works on a list row as well as on a whole
	 * window.
	 */
	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
