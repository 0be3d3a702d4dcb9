/*
 * Plays one side of a two-device exchange over the Wi-Fi driver, taking its role from wifi.device
 * and its address from wifi.ip. Each side starts a driver that sees one matching SSID and waits
 * until the other device's peer appears. It then plays its role's half of the greeting before
 * stopping, and every wait polls a condition over the events WifiRadio records.
 */
package edu.mit.media.ie.shair.network_wifi;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import com.google.common.eventbus.EventBus;

import edu.mit.media.ie.shair.android.AndroidDriverFactory;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.RawMessage;
import edu.mit.media.ie.shair.middleware.event.LostPeerEvent;
import edu.mit.media.ie.shair.middleware.event.MessageReceivedEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStoppedEvent;
import edu.mit.media.ie.shair.middleware.event.NewPeerEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

/**
 * One device of MP2PNetworkTwoDevicesTest, run in its own process and network namespace
 * (-Dwifi.device=a|b, -Dwifi.ip=its address). a greets b; b answers once greeted; a then stops,
 * and b must lose it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WifiDevice {
	/**
	 * Payload of the exchanged messages; seen() reads its text from each received message.
	 */
	static class Text extends RawMessage {
		final String text;

		Text(String text) {
			this.text = text;
		}
	}

	private WifiRadio radio;
	private Peer other;

	private Callable<Boolean> seen(final Class<?> type, final String text) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// radio.events is a synchronized list, so iterating it needs the list's own lock
				// while the bus may be adding to it.
				synchronized (radio.events) {
					for (Object e : radio.events) {
						// Peer and message events count only when they concern the other device,
						// and a message must also carry the exact text. The text argument is read
						// only for MessageReceivedEvent, so callers pass null otherwise.
						if (e instanceof NewPeerEvent && type == NewPeerEvent.class && ((NewPeerEvent) e).getPeer().equals(other)
								|| e instanceof LostPeerEvent && type == LostPeerEvent.class && ((LostPeerEvent) e).getPeer().equals(other)
								|| e instanceof MessageReceivedEvent && type == MessageReceivedEvent.class
									&& ((MessageReceivedEvent) e).getSender().equals(other)
									&& ((Text) ((MessageReceivedEvent) e).getMessage()).text.equals(text)
								|| e instanceof NetworkStoppedEvent && type == NetworkStoppedEvent.class) {
							return true;
						}
					}
				}
				return false;
			}
		};
	}

	@Test
	public void run() throws Exception {
		// Any wifi.device value other than "a", including none, gives the b role.
		boolean a = "a".equals(System.getProperty("wifi.device"));
		Context ctx = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, a ? "a1" : "b2");
		// The peer ID expected for the other device is its ANDROID_ID padded with leading zeros to
		// 16 characters, so "b2" becomes 00000000000000b2.
		other = new Peer(a ? "00000000000000b2" : "00000000000000a1");
		radio = new WifiRadio(ctx, System.getProperty("wifi.ip"));
		MP2PNetwork net = new AndroidDriverFactory(ctx).newWiFiNetworkDriver("SERS_");
		EventBus bus = new EventBus();
		bus.register(radio);
		net.addEventBus(bus);
		radio.showAPs("SERS_0123456789ab");
		net.start();

		assertTrue("peer found", radio.await(seen(NewPeerEvent.class, null), 90));
		assertTrue(net.getPeers().contains(other));
		if (a) {
			net.sendToOne(other, new Text("hello from a"));
			assertTrue("answer received", radio.await(seen(MessageReceivedEvent.class, "hello from b"), 60));
		} else {
			// b answers only once the greeting has arrived, then waits for a's stop to appear as a
			// lost peer.
			assertTrue("greeting received", radio.await(seen(MessageReceivedEvent.class, "hello from a"), 60));
			net.sendToOne(other, new Text("hello from b"));
			assertTrue("stopped peer lost", radio.await(seen(LostPeerEvent.class, null), 60));
		}
		net.stop();
		assertTrue(radio.await(seen(NetworkStoppedEvent.class, null), 30));
	}
}
