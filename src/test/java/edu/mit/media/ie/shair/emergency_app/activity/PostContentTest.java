/*
 * Robolectric tests of each way to post through CreationActivity. The screen is opened either from
 * a main-screen button or, like a share from another app, built straight from an ACTION_SEND
 * intent. After Share, the screen finishes while posting goes on in the background, so each test
 * waits with AppHarness.awaitContent for a header of the expected type and then checks its fields.
 * Request tests point the app at a loopback UDP socket or TCP server, read the one line sent, and
 * then poll until the stored header is marked approved. The @Before method gives every test a
 * fresh app named "Alice" and a launched main screen.
 */
package edu.mit.media.ie.shair.emergency_app.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import edu.mit.media.ie.shair.emergency_app.AppHarness;
import edu.mit.media.ie.shair.emergency_app.R;
import edu.mit.media.ie.shair.emergency_app.ShAirApplication;
import edu.mit.media.ie.shair.emergency_app.object.Location;
import edu.mit.media.ie.shair.emergency_app.utility.ContentUtil;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * Posting from the main screen's buttons: message, photo from the camera, a photo another app
 * sends, and supply and pickup requests that reach the control centre.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PostContentTest {
	/**
	 * Both are replaced before each test by launch.
	 */
	private ShAirApplication app;
	private ActivityController<MainActivity> main;

	@Before
	public void launch() throws Exception {
		app = AppHarness.startNamed("Alice");
		main = AppHarness.launch();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Closes the stream it is given, so the file is complete before the app reads it.
	 */
	private static void writeJpeg(OutputStream out) throws Exception {
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	@Test
	public void postMessage() throws Exception {
		// The message button opens the creation screen with the item spinner gone.
		main.get().findViewById(R.id.buttonMessage).performClick();
		CreationActivity creation = AppHarness.<CreationActivity>started(main).get();
		assertEquals(View.GONE, creation.findViewById(R.id.spinnerItem).getVisibility());
		// The spaces around the text are trimmed from the saved comment.
		type(creation, R.id.editTextMessage, "  Water at the school  ");
		creation.findViewById(R.id.buttonShare).performClick();
		// Share closes the screen at once; the content is stored later, hence awaitContent.
		assertTrue(creation.isFinishing());

		final ContentHeader ch = AppHarness.awaitContent("message", 20);
		assertEquals("Water at the school", ContentUtil.getCreatorComment(ch));
		assertEquals("Alice", ContentUtil.getCreatorName(ch));
		assertTrue(ContentUtil.isCreatedBySelf(ch) && ContentUtil.isMessageRead(ch));
		// the task saves the id to show on the map just after it shares the content
		assertTrue(AppHarness.await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ch.getContentId().equals(app.restoreContentIdToShowOnMap());
			}
		}, 5));
		// The saved map camera is centred on the new content's location.
		Location at = ContentUtil.getLocation(ch);
		assertEquals(at.latitude, app.restoreCameraPosition().target.latitude, 1e-9);
	}

	@Test
	public void takeAndSharePhoto() throws Exception {
		main.get().findViewById(R.id.buttonCamera).performClick();
		CreationActivity creation = AppHarness.<CreationActivity>started(main).get();
		// the camera app answers: it writes the picture where it was asked to
		ShadowActivity.IntentForResult camera = shadowOf(creation).getNextStartedActivityForResult();
		// The camera is asked for a full picture written to the EXTRA_OUTPUT uri, which the
		// harness maps to a file.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		File photo = AppHarness.mediaStoreFile((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		writeJpeg(new FileOutputStream(photo));
		// The result is delivered only after the file is written; idling lets the preview load.
		shadowOf(creation).receiveResult(camera.intent, Activity.RESULT_OK, null);
		AppHarness.idle();
		assertEquals(View.VISIBLE, creation.findViewById(R.id.imageViewCreationPhoto).getVisibility());

		type(creation, R.id.editTextMessage, "Bridge closed");
		creation.findViewById(R.id.buttonShare).performClick();
		ContentHeader ch = AppHarness.awaitContent("photo", 20);
		assertEquals("Bridge closed", ContentUtil.getCreatorComment(ch));
		// The shared content keeps the camera file's name and byte-for-byte content.
		assertEquals(photo.getName(), ContentUtil.getFileName(ch));
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(ContentUtil.getFile(app, ch.getContentId()).toPath()));
		assertNotNull(ContentUtil.getThumbnail(ch));
	}

	@Test
	public void sharePhotoFromAnotherApp() throws Exception {
		// a gallery app sends a picture it keeps in the media store
		File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "street.jpg");
		// The public pictures folder may not exist yet in the test file system.
		picture.getParentFile().mkdirs();
		writeJpeg(new FileOutputStream(picture));
		Uri uri = AppHarness.mediaStorePicture(picture);
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri);
		// The manifest routes a JPEG send to CreationActivity.
		assertEquals(CreationActivity.class.getName(), app.getPackageManager().resolveActivity(send, 0).activityInfo.name);

		// Built straight from the send intent, as the system would start it.
		CreationActivity creation = Robolectric.buildActivity(CreationActivity.class, send).setup().get();
		assertEquals(View.VISIBLE, creation.findViewById(R.id.imageViewCreationPhoto).getVisibility());
		creation.findViewById(R.id.buttonShare).performClick();
		ContentHeader ch = AppHarness.awaitContent("photo", 20);
		// a copy in the app's own folder is shared
		assertTrue(ContentUtil.getFileName(ch).startsWith("IMG_"));
		assertNotNull(ContentUtil.getThumbnail(ch));
	}

	@Test
	public void shareVideoFromAnotherApp() throws Exception {
		// a video app sends a clip it keeps in the media store; no frame of it can be decoded here
		File clip = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "flood.mp4");
		clip.getParentFile().mkdirs();
		// These eight bytes are not a playable clip, so the posted video has no thumbnail.
		Files.write(clip.toPath(), new byte[] {0, 0, 0, 8, 'f', 'r', 'e', 'e'});
		Intent send = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, AppHarness.mediaStorePicture(clip));

		CreationActivity creation = Robolectric.buildActivity(CreationActivity.class, send).setup().get();
		assertEquals(View.VISIBLE, creation.findViewById(R.id.videoViewCreationVideo).getVisibility());
		creation.findViewById(R.id.buttonShare).performClick();
		ContentHeader ch = AppHarness.awaitContent("video", 20);
		assertNotNull("posted", ch);
		assertTrue(ContentUtil.getFileName(ch).startsWith("VID_"));
		assertNull(ContentUtil.getThumbnail(ch));
	}

	@Test
	public void sharedVideoWithoutFilePathIsNotPosted() throws Exception {
		// Registers DocumentsStandIn under the authority the uris below use.
		Robolectric.setupContentProvider(DocumentsStandIn.class, "documents.example");
		// a file the provider names but gives no path for, and one it has lost
		for (String name : new String[] {"flood.mp4", "gone"}) {
			Intent send = new Intent(Intent.ACTION_SEND).setType("video/mp4")
					.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://documents.example/" + name));
			// Both cases end alike: the screen finishes at once with a cancelled result and a
			// toast, and nothing is posted.
			CreationActivity creation = Robolectric.buildActivity(CreationActivity.class, send).setup().get();
			assertTrue(creation.isFinishing());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(creation).getResultCode());
			assertEquals("The shared file can't be found", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void supplyRequestGoesToControlCentreOverUdp() throws Exception {
		// Port 0 takes a free port; the 20-second timeout makes receive fail instead of hanging if
		// nothing is sent.
		DatagramSocket centre = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		centre.setSoTimeout(20000);
		app.setControlCenterAddress("127.0.0.1:" + centre.getLocalPort());

		main.get().findViewById(R.id.buttonSupply).performClick();
		CreationActivity creation = AppHarness.<CreationActivity>started(main).get();
		// With no item chosen, Share only shows a toast and the screen stays open.
		creation.findViewById(R.id.buttonShare).performClick();
		assertEquals("Choose an item", ShadowToast.getTextOfLatestToast());
		assertFalse(creation.isFinishing());

		((Spinner) creation.findViewById(R.id.spinnerItem)).setSelection(8);
		// Idling lets the item selection be handled before the priority and quantity spinners are
		// set.
		AppHarness.idle();
		((Spinner) creation.findViewById(R.id.spinnerPriority)).setSelection(2);
		((Spinner) creation.findViewById(R.id.spinnerQuantity)).setSelection(1);
		type(creation, R.id.editTextMessage, "for 40 people");
		creation.findViewById(R.id.buttonShare).performClick();

		DatagramPacket packet = new DatagramPacket(new byte[256], 256);
		// Read before waiting for the header, since the request line may come first.
		centre.receive(packet);
		centre.close();
		final ContentHeader ch = AppHarness.awaitContent("supply", 20);
		Location at = ContentUtil.getLocation(ch);
		int quantity = ContentUtil.getQuantity(ch);
		// The line is "lat lon type item quantity priority\n", with type 1 for a supply request;
		// RequestApprovalTest's "37.785 -122.43 1 3 10 2\n" is one example.
		String expected = at.latitude + " " + at.longitude + " 1 8 " + quantity + " " + ContentUtil.getPriority(ch) + "\n";
		assertEquals(expected, new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
		assertEquals(8, ContentUtil.getItemId(ch));
		assertTrue(quantity > 0);
		assertTrue(awaitApproval(ch));
	}

	@Test
	public void pickupRequestGoesToControlCentreOverTcp() throws Exception {
		// A backlog of one on loopback; the accept timeout stops the test hanging.
		ServerSocket centre = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		centre.setSoTimeout(20000);
		app.setControlCenterAddress("127.0.0.1:" + centre.getLocalPort());
		// With protocol 1, the request arrives over TCP at the server socket.
		app.setProtocol(1);

		main.get().findViewById(R.id.buttonPickup).performClick();
		CreationActivity creation = AppHarness.<CreationActivity>started(main).get();
		((Spinner) creation.findViewById(R.id.spinnerItem)).setSelection(2);
		AppHarness.idle();
		creation.findViewById(R.id.buttonShare).performClick();

		Socket socket = centre.accept();
		String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
		socket.close();
		centre.close();
		ContentHeader ch = AppHarness.awaitContent("pickup", 20);
		// Two numbers, then type 2 for a pickup, item 2 from the spinner, the saved quantity and a
		// numeric priority.
		assertTrue(line, line.matches("[-0-9.E]+ [-0-9.E]+ 2 2 " + ContentUtil.getQuantity(ch) + " \\d+"));
		assertTrue(awaitApproval(ch));
	}

	/** A documents app's provider: it names a file but has no path column, and no row for a lost file. */
	public static class DocumentsStandIn extends AppHarness.MediaStoreStandIn {
		/**
		 * Returning true marks the provider as loaded.
		 */
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// For "gone", a cursor with the asked columns and no rows; otherwise one row with only
			// a display name and no path column.
			if (uri.getLastPathSegment().equals("gone")) {
				return new MatrixCursor(projection);
			}
			MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
			cursor.addRow(new Object[] {uri.getLastPathSegment()});
			return cursor;
		}
	}

	/**
	 * Reads the stored header afresh on each poll rather than the object passed in, failing after
	 * up to 20 polls.
	 */
	private static boolean awaitApproval(final ContentHeader ch) throws Exception {
		return AppHarness.await(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return ContentUtil.isRequestApproved(ContentUtil.getContentHeader(ch.getContentId()));
			}
		}, 20);
	}
}
