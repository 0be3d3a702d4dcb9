/*
 * Runs the Wi-Fi driver under Robolectric, with WifiRadio answering its scans and joins. Each
 * check polls two things: how many events the radio counted on the bus, and the entries the
 * driver's listeners wrote to a shared log. The first test starts and stops one driver twice,
 * expecting the matching SSID to be joined each time. The second switches AP participation off and
 * then on through an AndroidController, and follows the mode and state entries the driver reports.
 */
package edu.mit.media.ie.shair.network_wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import com.google.common.eventbus.EventBus;

import edu.mit.media.ie.shair.android.AndroidDriverFactory;
import edu.mit.media.ie.shair.android.control.AndroidBridge;
import edu.mit.media.ie.shair.android.control.AndroidController;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.event.MessageSentEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStartedEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStoppedEvent;
import edu.mit.media.ie.shair.network_wifi.config.MP2PNetworkConfig;
import edu.mit.media.ie.shair.network_wifi.wifi.MP2PAPListener;
import edu.mit.media.ie.shair.network_wifi.wifi.MP2PWifiManagerDebugListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MP2PNetworkTest {
	private Context ctx;
	private WifiRadio radio;
	/**
	 * Entries from the AP listener or the debug listener, matched by exact text in seen().
	 */
	private final List<String> log = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "1a2b3c");
		radio = new WifiRadio(ctx, "127.0.0.1");
	}

	/** true once the event was posted n times and the entry logged at least m times */
	private Callable<Boolean> seen(final Class<?> event, final int n, final String entry, final int m) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The event count must equal n exactly, while m is only a floor. In round 2 of the
				// first test, two started events pass but three would not, and any number of
				// joined entries from two up passes.
				return radio.count(event) == n && Collections.frequency(log, entry) >= m;
			}
		};
	}

	/** Job 1: start runs the node cycle on the radio stand-in, stop ends it, a second start works. */
	@Test
	public void startJoinsApAndStopEndsCycle() throws Exception {
		MP2PNetwork net = new AndroidDriverFactory(ctx).newWiFiNetworkDriver("SERS_");
		EventBus bus = new EventBus();
		bus.register(radio);
		net.addEventBus(bus);
		net.setMP2PAPListener(new MP2PAPListener() {
			@Override
			public void notifyConnectedToAP(String SSID) {
				log.add("joined " + SSID);
			}

			@Override
			public void notifyDisconnectedFromAP() {
				log.add("left");
			}
		});
		// Only the first SSID begins with the "SERS_" base given to the driver, and the joined
		// entry the test waits for names that one.
		radio.showAPs("SERS_0123456789ab", "OtherNet");

		// Counts build up across rounds, so round r waits for r started and r stopped events, and
		// for r joined and r left entries.
		for (int round = 1; round <= 2; round++) {
			net.start();
			assertTrue(radio.await(seen(NetworkStartedEvent.class, round, "joined SERS_0123456789ab", round), 20));
			assertTrue(net.isStarted());
			// a message to a peer with no Wi-Fi path is not reported as sent
			net.sendToOne(new Peer("00000000000000ff"), new WifiDevice.Text("nobody"));
			assertEquals(0, radio.count(MessageSentEvent.class));
			net.stop();
			assertTrue(radio.await(seen(NetworkStoppedEvent.class, round, "left", round), 20));
			assertFalse(net.isStarted());
		}
	}

	/** Job 3: AndroidController's AP switch reaches the running driver; the hotspot call is missing
	 *  on this platform, so AP mode fails and the cycle goes on as a node. */
	@Test
	public void apParticipationReachesDriver() throws Exception {
		AndroidController controller = new AndroidBridge(ctx);
		EventBus bus = new EventBus();
		bus.register(radio);
		MP2PNetworkConfig config = new MP2PNetworkConfig(ctx);
		// The settings are saved before the driver is built on the same context. A one-unit scan
		// retry wait keeps repeated scans within the 20-second waits.
		config.storeS("wifi.ssidBase", "SERS_");
		config.storeI("wifi.scanRetryWait", 1);
		config.save();
		// Built directly with a debug listener, so mode and state strings land in the log next to
		// each other in the order reported.
		MP2PNetwork net = new MP2PNetwork(ctx, new MP2PWifiManagerDebugListener() {
			public void showStateProgress(boolean on) {}
			public void updateAPEnabled(boolean on) {}
			public void updateSSID(String ssid) {}
			public void updateMode(String mode) { log.add(mode); }
			public void updateState(String state) { log.add(state); }
			public void updateIPAddress(String ip_address) {}
			public void updateLifeTime(int cur, int max, int second) {}
		});
		net.addEventBus(bus);
		controller.disableAP();
		assertFalse(controller.isEnabledAP());
		// No SSID here matches the base, so the driver has nothing to join and keeps scanning.
		radio.showAPs("OtherNet");
		net.start();
		// two scans with AP participation off: no AP attempt
		assertTrue(radio.await(seen(NetworkStartedEvent.class, 1, "Scan AP: OK", 2), 20));
		assertFalse(log.contains("Access Point"));

		controller.enableAP();
		assertTrue(controller.isEnabledAP());
		assertTrue(radio.await(seen(NetworkStartedEvent.class, 1, "Access Point", 1), 20));

		radio.showAPs("SERS_0123456789ab");
		assertTrue(radio.await(seen(NetworkStartedEvent.class, 1, "P2P Connection Available", 1), 20));
		// indexOf gives the first occurrence, or -1 when absent. Since "Access Point" is known to
		// be present, this needs a "Supplicant" entry, and none of them may come before the first
		// "Access Point".
		assertTrue(log.indexOf("Supplicant") > log.indexOf("Access Point"));
		net.stop();
		// An empty entry with m = 0 always passes the frequency test, so only the single stopped
		// event is awaited.
		assertTrue(radio.await(seen(NetworkStoppedEvent.class, 1, "", 0), 20));
	}
}
