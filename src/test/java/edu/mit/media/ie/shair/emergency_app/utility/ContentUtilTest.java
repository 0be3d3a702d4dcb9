/*
 * Checks that the ContentUtil helpers write a photo's and a request's fields into the
 * application's ShAir and read them back from a newly fetched header. The nested App writes an
 * ANDROID_ID into secure settings before the application starts, since the Config annotation makes
 * Robolectric build it as the test's application. The single test first stores a JPEG at
 * CameraUtil's file 1 and checks type, creator, comment, location, thumbnail and read state. It
 * then stores a serializable body as a request and checks the item fields and approval.
 */
package edu.mit.media.ie.shair.emergency_app.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import edu.mit.media.ie.shair.emergency_app.ShAirApplication;
import edu.mit.media.ie.shair.emergency_app.object.Location;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentId;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The app's fields of a content go into the ShAir the application built and come back out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ContentUtilTest.App.class)
public class ContentUtilTest {

	/** The app as it starts, on a device that has an ANDROID_ID (Robolectric's has none). */
	public static class App extends ShAirApplication {
		@Override
		public void onCreate() {
			// Written before super.onCreate, so whatever the application reads during its own
			// start already finds a value.
			Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "c0ffee");
			super.onCreate();
		}
	}

	@Test
	public void photoAndRequestRoundTrip() throws Exception {
		ShAirApplication app = (ShAirApplication) RuntimeEnvironment.getApplication();
		// The getCreatorName check below expects this name, so it is set before the content is
		// created.
		app.setCreatorName("Alice");

		File photo = CameraUtil.getFile(1);
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// putFile, addPhotoProperties and markCreationAndShare all work on the same header object
		// ch, in this order.
		ContentHeader ch = ContentUtil.putFile(photo);
		ContentUtil.addPhotoProperties(ch, photo);
		ContentUtil.markCreationAndShare(ch, "at the bridge", photo.getName(), 0, new Location(-122.4, 37.8));

		ContentId cid = ch.getContentId();
		// The header is fetched again by id so the checks read what was stored, not the object the
		// helpers changed.
		ContentHeader h = ContentUtil.getContentHeader(cid);
		assertEquals("photo", ContentUtil.getContentType(h));
		assertEquals("Alice", ContentUtil.getCreatorName(h));
		assertEquals("at the bridge", ContentUtil.getCreatorComment(h));
		assertEquals(new Location(-122.4, 37.8), ContentUtil.getLocation(h));
		assertNotNull(ContentUtil.getThumbnail(h));
		assertTrue(ContentUtil.isCreatedBySelf(h) && ContentUtil.isContentComplete(h));
		// getFile below is what marks the content read, so this check must come before it, and the
		// check after it needs a newly fetched header.
		assertFalse(ContentUtil.isContentRead(h));
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(ContentUtil.getFile(app, cid).toPath()));
		assertTrue(ContentUtil.isContentRead(ContentUtil.getContentHeader(cid)));

		ContentHeader request = ContentUtil.putSerializable("DUMMY CONTENT BODY");
		// Checked back as item Water, item id 3 and quantity 10.
		ContentUtil.addRequestProperties(request, "supply", "Water", 3, 10);
		ContentUtil.markApproval(request);
		// Refetched after markApproval so the approval flag is read from the stored header.
		h = ContentUtil.getContentHeader(request.getContentId());
		assertEquals("Water", ContentUtil.getItem(h));
		assertEquals(3, ContentUtil.getItemId(h));
		assertEquals(10, ContentUtil.getQuantity(h));
		assertTrue(ContentUtil.isRequestApproved(h));
	}
}
