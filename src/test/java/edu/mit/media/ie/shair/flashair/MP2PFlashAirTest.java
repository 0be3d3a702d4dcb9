/*
 * Exercises the FlashAir storage driver against a FlashAirCard serving a temporary folder on port
 * 80, with WifiRadio showing access points and counting network events. device builds a ShAir from
 * the Android configuration module with the SERS_ prefix after setting its ANDROID_ID, and hooks
 * the radio in as a listener. stopped polls the radio's NetworkStoppedEvent count. The first test
 * takes one report through upload, a property merge on a later visit, a pull by a second device
 * and deletion. The second starts the network driver before the controller. The third drives
 * MP2PFlashAir directly with two overlapping putFile calls.
 */
package edu.mit.media.ie.shair.flashair;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import edu.mit.media.ie.shair.android.StandardAndroidConfigurationModule;
import edu.mit.media.ie.shair.middleware.ShAir;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.SerializationUtils;
import edu.mit.media.ie.shair.middleware.common.ShAirInterface;
import edu.mit.media.ie.shair.middleware.control.ContentController;
import edu.mit.media.ie.shair.middleware.control.MiddlewareController;
import edu.mit.media.ie.shair.middleware.control.NetworkController;
import edu.mit.media.ie.shair.middleware.event.NetworkStoppedEvent;
import edu.mit.media.ie.shair.middleware.net.NetworkDriver;
import edu.mit.media.ie.shair.middleware.netstorage.NetworkStorageDriver;
import edu.mit.media.ie.shair.middleware.sharing.StoragePeerSynchronizerPlugin;
import edu.mit.media.ie.shair.network_wifi.MP2PNetwork;
import edu.mit.media.ie.shair.network_wifi.WifiRadio;

import flashair.FlashAirCard;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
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

	/**
	 * Each test gets fresh folders for the card and for each device's files, removed afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void cardContentIsUploadedPulledAndDeleted() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The card's files live here, so the tests check uploads by listing this folder directly.
		final File cardRoot = folder.newFolder("card");
		FlashAirCard card = new FlashAirCard(cardRoot, 80);
		WifiRadio radio = new WifiRadio(context, "127.0.0.1");
		// The access point is named SERS_ plus the card's id; the driver's peer for the card is
		// later checked to be flashair_card.
		radio.showAPs("SERS_flashair_card");
		try {
			// device one shares a report, joins the card's access point and uploads it
			ShAirInterface one = device(context, "0ne", radio);
			final ContentId report = new ContentId(one.getController(MiddlewareController.class).getLocalPeer(), "report");
			one.getController(ContentController.class).putSerializableContent(report, "all clear");
			one.getController(ContentController.class).shareContent(report);
			// The report is stored and shared before the network starts, so it is already pending
			// when the card is reached.
			one.getController(NetworkController.class).start();
			assertTrue(radio.await(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// Two entries are expected for the one shared content; the next step finds one
					// of them by the header file extension.
					return cardRoot.list().length == 2;
				}
			}, 20));
			one.getController(NetworkController.class).stop();
			// Stop counts add up over the whole test, so the three stops wait for exactly 1, 2 and
			// then 3 events.
			assertTrue(radio.await(stopped(radio, 1), 20));

			// the next visit finds the card's header without the tag and merges it in
			one.getController(ContentController.class).addSharedProperty(report, "kind", new byte[] { 2 });
			one.getController(NetworkController.class).start();
			assertTrue(radio.await(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					for (File file : cardRoot.listFiles()) {
						if (file.getName().endsWith(StoragePeerSynchronizerPlugin.HEADER_FILE_EXTENSION)) {
							// Headers on the card are serialized ContentHeader objects, turned
							// back into objects with the middleware's SerializationUtils.
							ContentHeader header = (ContentHeader) SerializationUtils.byteArrayToObject(Files.readAllBytes(file.toPath()));
							// The first header file found decides the result; a header still
							// without the new byte keeps the poll going.
							return Arrays.equals(new byte[] { 2 }, header.getSharedProperty("kind").getByteArray());
						}
					}
					return false;
				}
			}, 20));
			one.getController(NetworkController.class).stop();
			assertTrue(radio.await(stopped(radio, 2), 20));

			// device two joins the card's access point and pulls the report
			ShAirInterface two = device(context, "2wo", radio);
			// Device two has its own folder and ANDROID_ID, so it starts without the report and
			// can get it only from the card.
			final ContentController pulled = two.getController(ContentController.class);
			two.getController(NetworkController.class).start();
			// shared once the card's header has replaced the one written with the data
			assertTrue(radio.await(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					// Both conditions are polled together, since the content can be present before
					// it counts as shared.
					return pulled.getAllContent().contains(report) && pulled.isShared(report);
				}
			}, 20));
			assertEquals("all clear", pulled.getSerializableContent(report));

			// the card's files are deleted through the driver
			NetworkStorageDriver flashAir = two.getInjector().getInstance(NetworkStorageDriver.class);
			// The card is expected to be the only storage peer, so the first one from the iterator
			// is taken.
			Peer cardPeer = flashAir.getStoragePeers().iterator().next();
			assertEquals("flashair_card", cardPeer.getPeerId());
			for (String name : flashAir.listFiles(cardPeer)) {
				// Deletes go through the driver rather than the folder, and the folder is then
				// expected to be empty.
				flashAir.deleteFile(cardPeer, name);
			}
			assertEquals(0, cardRoot.list().length);
			two.getController(NetworkController.class).stop();
			// Third stop of the test, counting the two stops of device one.
			assertTrue(radio.await(stopped(radio, 3), 20));
		} finally {
			card.stop();
		}
	}

	@Test
	public void storageStartsWhenTheNetworkIsAlreadyUp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		WifiRadio radio = new WifiRadio(context, "127.0.0.1");
		// No access point is shown in this test; only the shared network's start order matters.
		ShAirInterface one = device(context, "0ne", radio);
		// the asynchronous network start has won the race with the check for the storage's start
		final NetworkDriver network = one.getInjector().getInstance(NetworkDriver.class);
		// Started directly on the driver, ahead of the controller's start, to set up that order.
		network.start();
		assertTrue(radio.await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits for the asynchronous start to finish, so the controller finds a network
				// already running.
				return network.isStarted();
			}
		}, 20));
		one.getController(NetworkController.class).start();
		// the storage driver was started too, so its stop, which the network's stop calls while the
		// shared network still runs, works
		one.getInjector().getInstance(NetworkStorageDriver.class).stop();
		// One stop event shows that the stop completed.
		assertTrue(radio.await(stopped(radio, 1), 20));
	}

	@Test
	public void overlappingUploadsKeepTheirOwnBytes() throws Exception {
		File cardRoot = folder.newFolder("card");
		FlashAirCard card = new FlashAirCard(cardRoot, 80);
		Context context = RuntimeEnvironment.getApplication();
		// Set before MP2PNetwork is built, just as device() sets it before ShAir.create.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0ne");
		try {
			final MP2PFlashAir flashAir = new MP2PFlashAir(new MP2PNetwork(context),
					folder.newFolder("files").getAbsolutePath());
			// With the bases SERS_ and flashair_, the connected SSID on the next line gives the
			// single storage peer taken after it.
			flashAir.setSSIDbases("SERS_", "flashair_");
			// The driver is told of the connection directly instead of through the radio used by
			// the other tests.
			flashAir.notifyConnectedToAP("SERS_flashair_card");
			final Peer cardPeer = flashAir.getStoragePeers().iterator().next();
			// Different lengths and fill bytes make any mixing of the two uploads show up in the
			// byte comparisons at the end.
			final byte[] shortData = filled(1000, 'a');
			final byte[] longData = filled(4000, 'b');
			// The second upload runs on its own thread so it can begin while the first is still
			// inside putFile.
			final Thread second = new Thread() {
				@Override
				public void run() {
					try {
						flashAir.putFile(cardPeer, "LONG.DAT", new ByteArrayInputStream(longData));
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				}
			};
			// a second upload is asked for while the first is still staging its bytes
			flashAir.putFile(cardPeer, "SHORT.DAT", new ByteArrayInputStream(shortData) {
				@Override
				public synchronized int read(byte[] buf, int off, int len) {
					// Only the first read, at stream position 0, starts the second upload; join
					// waits at most 1000 ms, so the first upload goes on even if the second is
					// still running.
					if (pos == 0) {
						second.start();
						try {
							second.join(1000);
						} catch (InterruptedException e) {
							throw new RuntimeException(e);
						}
					}
					return super.read(buf, off, len);
				}
			});
			// Waits with no limit for the second upload to finish before both files are compared.
			second.join();
			assertArrayEquals(shortData, Files.readAllBytes(new File(cardRoot, "SHORT.DAT").toPath()));
			assertArrayEquals(longData, Files.readAllBytes(new File(cardRoot, "LONG.DAT").toPath()));
		} finally {
			card.stop();
		}
	}

	/**
	 * Each char is narrowed to a byte, which is exact for the ASCII letters used here.
	 */
	private static byte[] filled(int length, char c) {
		byte[] data = new byte[length];
		Arrays.fill(data, (byte) c);
		return data;
	}

	private ShAirInterface device(Context context, String androidId, WifiRadio radio) throws Exception {
		// Set before ShAir.create so the device is built with this id in place; each device also
		// gets a folder named after the id.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
		ShAirInterface shair = ShAir.create(new StandardAndroidConfigurationModule(context, "SERS_",
				folder.newFolder(androidId).getAbsolutePath()));
		// The radio listens on the device's bus, which is how stopped() can count its
		// NetworkStoppedEvents.
		shair.addEventListener(radio);
		return shair;
	}

	private static Callable<Boolean> stopped(final WifiRadio radio, final int times) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Exact equality, so an extra stop event also keeps the wait from succeeding.
				return radio.count(NetworkStoppedEvent.class) == times;
			}
		};
	}
}
