/*
 * Drives a lazily loaded app through the actions that feed each XML log, then polls the matching
 * file until it holds the expected element. The private log method finds the first file in the
 * external files folder named with the harness's ANDROID_ID, an underscore, the kind and an
 * underscore, ending in .xml. It returns that file's text only if the text parses as XML. logged
 * wraps that check in a Callable for the harness's await loops. The single test checks battery,
 * nickname, content, viewing and peers in that order on one app and one MainActivity controller,
 * and the After method stops the harness's network.
 */
package edu.mit.media.ie.shair.emergency_app.log;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;

import edu.mit.media.ie.shair.emergency_app.AppHarness;
import edu.mit.media.ie.shair.emergency_app.R;
import edu.mit.media.ie.shair.emergency_app.ShAirApplication;
import edu.mit.media.ie.shair.emergency_app.activity.FileViewActivity;
import edu.mit.media.ie.shair.emergency_app.activity.MainActivity;
import edu.mit.media.ie.shair.emergency_app.activity.NameSetActivity;
import edu.mit.media.ie.shair.emergency_app.utility.ContentUtil;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.network_bt.MP2PNetworkTest;
import edu.mit.media.ie.shair.network_wifi.WifiRadio;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The five XML logs in the app's files folder: content received, viewing, peers, nicknames and
 * battery.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = MP2PNetworkTest.ClosableServerSocket.class)
public class XMLLogTest {
	/**
	 * Peer id used both as the creator of the received photo and as the announcing device, so the
	 * content and peers logs are checked for the same id.
	 */
	private static final String OTHER = "00000000b0b00001";

	/**
	 * The log's text if it is a whole XML document; "" while a write cycle has cut its closing tag
	 * (the test reads while the app writes).
	 */
	private static String log(ShAirApplication app, String kind) throws Exception {
		// listFiles is walked in its own order and the first matching name wins; which file is
		// read, if several of one kind exist, is not fixed here.
		for (File file : app.getExternalFilesDir(null).listFiles()) {
			if (file.getName().startsWith(AppHarness.ANDROID_ID + "_" + kind + "_") && file.getName().endsWith(".xml")) {
				byte[] bytes = Files.readAllBytes(file.toPath());
				DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				// DefaultHandler ignores warnings and recoverable errors but rethrows fatal ones,
				// so parse problems are not reported on the console and a truncated document still
				// reaches the catch below.
				parser.setErrorHandler(new DefaultHandler());
				try {
					// The parse is only a completeness check; the document it builds is dropped
					// and the raw bytes are returned instead.
					parser.parse(new ByteArrayInputStream(bytes));
				} catch (SAXException e) {
					// A partly written file gives "", so a contains check simply fails and the
					// caller's poll tries again on its next round.
					return "";
				}
				return new String(bytes, "UTF-8");
			}
		}
		// No matching file yet also gives "", which the polls treat the same as a missing entry.
		return "";
	}

	private static Callable<Boolean> logged(final ShAirApplication app, final String kind, final String text) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Rereads the file on every call, so each poll sees the latest write cycle.
				return log(app, kind).contains(text);
			}
		};
	}

	@After
	public void stopNetwork() throws Exception {
		// Runs after the test even when it fails, so a network started through the harness does
		// not carry over.
		AppHarness.stopNetwork();
	}

	@Test
	public void fiveLogs() throws Exception {
		final ShAirApplication app = AppHarness.start();
		// Battery is checked first because it needs nothing but the started app.
		assertTrue(AppHarness.await(logged(app, "battery", "<level>0.8</level>"), 20));

		// nickname: the user's name, set on the first run
		AppHarness.device(MainActivity.class, true);
		ActivityController<MainActivity> main = AppHarness.launch();
		// The activity that MainActivity started is fetched as NameSetActivity; this relies on the
		// first-run device setup above making it open that screen.
		NameSetActivity nameSet = AppHarness.<NameSetActivity>started(main).get();
		((EditText) nameSet.findViewById(R.id.editTextNameSet)).setText("Alice");
		nameSet.findViewById(R.id.buttonNameSet).performClick();
		// Brings MainActivity back to the foreground after the name screen, as a user returning
		// from it would.
		main.restart().resume();
		assertTrue(AppHarness.await(logged(app, "nickname", "<user_name>Alice</user_name>"), 20));

		// content: a photo from another responder, once received in full
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A real 64x48 JPEG is stored so the content is a decodable photo; its pixels do not
		// matter.
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		ContentId cid = new ContentId(new Peer(OTHER), "photo1");
		app.getContentController().putStreamContent(cid, new ByteArrayInputStream(jpeg.toByteArray()));
		// Arguments follow the order used in ContentUtilTest (type, item, item id, quantity): a
		// photo with an empty item and zero id and quantity.
		ContentUtil.addRequestProperties(ContentUtil.getContentHeader(cid), "photo", "", 0, 0);
		assertTrue(AppHarness.await(logged(app, "content", "<creator_id>" + OTHER + "</creator_id>"), 20));

		// viewing: the photo is opened, then the main screen is back
		main.pause();
		Robolectric.buildActivity(FileViewActivity.class, new Intent(app, FileViewActivity.class)
				.putExtra(FileViewActivity.EXTRA_CONTENT_ID, cid)).setup();
		main.resume();
		assertTrue(AppHarness.await(logged(app, "viewing", "<content_id>photo1</content_id>"), 20));
		// Read once, not polled: by the time the content id appears, the same entry is expected to
		// carry its end time as well.
		assertTrue(log(app, "viewing").contains("<end_time_millis>"));

		// peers: Wi-Fi joins the ShAir network, where another device announces itself
		WifiRadio radio = new WifiRadio(app, "127.0.0.1");
		// The SSID starts with SERS_, the same prefix the other tests pass as the ShAir base.
		radio.showAPs("SERS_0123456789ab");
		final DatagramSocket other = new DatagramSocket();
		other.setBroadcast(true);
		// Announcement datagram as UTF-8 text: the MP2P tag, the peer id and a flag.
		final byte[] announce = ("MP2P " + OTHER + " false").getBytes("UTF-8");
		assertTrue(radio.await(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Resent on every poll to the loopback broadcast address on port 47002, so a
				// packet sent before the app's listener was ready is not lost for good.
				other.send(new DatagramPacket(announce, announce.length, InetAddress.getByName("127.255.255.255"), 47002));
				return log(app, "peers").contains("<peer_id>" + OTHER + "</peer_id>");
			}
		}, 60));
		other.close();
	}
}
