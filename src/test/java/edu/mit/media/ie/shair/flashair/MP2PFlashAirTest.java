package edu.mit.media.ie.shair.flashair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import edu.mit.media.ie.shair.android.StandardAndroidConfigurationModule;
import edu.mit.media.ie.shair.middleware.ShAir;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.ShAirInterface;
import edu.mit.media.ie.shair.middleware.control.ContentController;
import edu.mit.media.ie.shair.middleware.control.MiddlewareController;
import edu.mit.media.ie.shair.middleware.control.NetworkController;
import edu.mit.media.ie.shair.middleware.event.NetworkStoppedEvent;
import edu.mit.media.ie.shair.middleware.netstorage.NetworkStorageDriver;
import edu.mit.media.ie.shair.network_wifi.WifiRadio;

import flashair.FlashAirCard;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Two devices built as InitUtil's FlashAir mode does meet the card (the stand-in on port 80, which
 * the test hosts file names "flashair") by joining its access point through the Wi-Fi driver.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MP2PFlashAirTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void cardContentIsUploadedPulledAndDeleted() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		final File cardRoot = folder.newFolder("card");
		FlashAirCard card = new FlashAirCard(cardRoot, 80);
		WifiRadio radio = new WifiRadio(context, "127.0.0.1");
		radio.showAPs("SERS_flashair_card");
		try {
			// device one shares a report, joins the card's access point and uploads it
			ShAirInterface one = device(context, "0ne", radio);
			final ContentId report = new ContentId(one.getController(MiddlewareController.class).getLocalPeer(), "report");
			one.getController(ContentController.class).putSerializableContent(report, "all clear");
			one.getController(ContentController.class).shareContent(report);
			one.getController(NetworkController.class).start();
			assertTrue(radio.await(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return cardRoot.list().length == 2;
				}
			}, 20));
			one.getController(NetworkController.class).stop();
			assertTrue(radio.await(stopped(radio, 1), 20));

			// device two joins the card's access point and pulls the report
			ShAirInterface two = device(context, "2wo", radio);
			final ContentController pulled = two.getController(ContentController.class);
			two.getController(NetworkController.class).start();
			// shared once the card's header has replaced the one written with the data
			assertTrue(radio.await(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					return pulled.getAllContent().contains(report) && pulled.isShared(report);
				}
			}, 20));
			assertEquals("all clear", pulled.getSerializableContent(report));

			// the card's files are deleted through the driver
			NetworkStorageDriver flashAir = two.getInjector().getInstance(NetworkStorageDriver.class);
			Peer cardPeer = flashAir.getStoragePeers().iterator().next();
			assertEquals("flashair_card", cardPeer.getPeerId());
			for (String name : flashAir.listFiles(cardPeer)) {
				flashAir.deleteFile(cardPeer, name);
			}
			assertEquals(0, cardRoot.list().length);
			two.getController(NetworkController.class).stop();
			assertTrue(radio.await(stopped(radio, 2), 20));
		} finally {
			card.stop();
		}
	}

	private ShAirInterface device(Context context, String androidId, WifiRadio radio) throws Exception {
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
		ShAirInterface shair = ShAir.create(new StandardAndroidConfigurationModule(context, "SERS_",
				folder.newFolder(androidId).getAbsolutePath()));
		shair.addEventListener(radio);
		return shair;
	}

	private static Callable<Boolean> stopped(final WifiRadio radio, final int times) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return radio.count(NetworkStoppedEvent.class) == times;
			}
		};
	}
}
