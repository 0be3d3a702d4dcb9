/*
 * Builds a ShAir from ClientServerAndroidConfigurationModule with a temporary storage folder and
 * drives it only through its controllers. It checks the local peer id, a content round trip, and
 * the access-point switch; the switch runs through a RemoteAndroidBridge, so its effect is read
 * back from the server side's stored Wi-Fi preferences. The finally block unbinds the server
 * whether or not the checks pass, so the port is free for any later test.
 */
package edu.mit.media.ie.shair.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import edu.mit.media.ie.shair.android.control.AndroidController;
import edu.mit.media.ie.shair.android.control.RemoteAndroidBridge;
import edu.mit.media.ie.shair.middleware.ShAir;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.ShAirInterface;
import edu.mit.media.ie.shair.middleware.control.ContentController;
import edu.mit.media.ie.shair.middleware.control.MiddlewareController;
import edu.mit.media.ie.shair.middleware.control.ServerController;
import edu.mit.media.ie.shair.middleware.remote.common.RemoteException;
import edu.mit.media.ie.shair.network_wifi.config.MP2PNetworkConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * InitUtil's mode 4: a full Android ShAir exported on port 4700 and the app's ShAir a client to it,
 * in one process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClientServerAndroidConfigurationModuleTest {

	/**
	 * JUnit creates this folder before the test and deletes it afterwards. Its path is the storage
	 * root handed to the module.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void clientDrivesInProcessServer() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "m4");
		ShAirInterface shair = ShAir.create(new ClientServerAndroidConfigurationModule(context, "SERS_",
				folder.getRoot().getAbsolutePath()));
		try {
			Peer peer = shair.getController(MiddlewareController.class).getLocalPeer();
			// The expected id is the ANDROID_ID "m4" left-padded with 14 zeros to 16 characters.
			assertEquals("00000000000000m4", peer.getPeerId());

			ContentController cc = shair.getController(ContentController.class);
			ContentId cid = new ContentId(peer, "note");
			cc.putSerializableContent(cid, "all clear");
			// The same id reads back the stored object, and the id also appears among all
			// contents.
			assertEquals("all clear", cc.getSerializableContent(cid));
			assertTrue(cc.getAllContent().contains(cid));

			// the server's AndroidBridge keeps the AP choice in the Wi-Fi preferences
			AndroidController ac = shair.getController(AndroidController.class);
			assertTrue(ac instanceof RemoteAndroidBridge);
			ac.enableAP();
			assertTrue(ac.isEnabledAP());
			// A new MP2PNetworkConfig is made for each check, so it reads the stored preference
			// rather than anything the controller holds in memory.
			assertTrue(new MP2PNetworkConfig(context).loadB("wifi.apSupport"));
			ac.disableAP();
			assertFalse(ac.isEnabledAP());
			assertFalse(new MP2PNetworkConfig(context).loadB("wifi.apSupport"));
		} finally {
			// frees port 4700; the server closes this client's connection with the export
			try {
				// A RemoteException here is swallowed: if it were thrown from the finally block,
				// it would replace any assertion failure raised in the try block.
				shair.getController(ServerController.class).unbind();
			} catch (RemoteException expected) {
			}
		}
	}
}
