/*
 * Checks that AndroidDriverFactory takes the local peer id from ANDROID_ID, writes raw files into
 * the app's external files folder, and sends log4j output to logcat as Robolectric records it.
 */
package edu.mit.media.ie.shair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import edu.mit.media.ie.shair.middleware.storage.FileStorageDriver;

import java.io.File;

import org.apache.log4j.Logger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AndroidDriverFactoryTest {

	@Test
	public void localPeerFileStorageAndLogcatLogging() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The ID is set before the factory is built. The expected peer id is this 6-character
		// value left-padded with 10 zeros to 16 characters.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
		AndroidDriverFactory factory = new AndroidDriverFactory(context);
		assertEquals("0000000000abc123", factory.getLocalPeer().getPeerId());

		FileStorageDriver storage = factory.newFileStorageDriver();
		storage.writeNewRawFile("note", "hi".getBytes("UTF-8"));
		// The name given to the driver is used as the file's name under getExternalFilesDir(null).
		assertTrue(new File(context.getExternalFilesDir(null), "note").isFile());

		Logger.getLogger(AndroidDriverFactoryTest.class).info("through log4j to logcat");
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// Any single logcat entry containing the text is enough for the check to pass.
			logged |= item.msg.contains("through log4j to logcat");
		}
		assertTrue(logged);
	}
}
