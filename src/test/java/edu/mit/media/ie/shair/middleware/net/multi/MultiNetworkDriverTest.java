/*
 * Tests the driver that merges several drivers serving one local peer. Peers reached through any
 * inner driver appear in its single peer set, sendToOne routes each message to the driver that
 * reaches the target, and exactly one started event and one stopped event are posted for the whole
 * group. A second test checks that a broadcast still reaches every receiver when a new peer is
 * found while the broadcast is being delivered.
 */
package edu.mit.media.ie.shair.middleware.net.multi;

import static edu.mit.media.ie.shair.middleware.TestNode.await;
import static edu.mit.media.ie.shair.middleware.TestNode.awaitReceived;
import static edu.mit.media.ie.shair.middleware.TestNode.link;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import edu.mit.media.ie.shair.middleware.DriverFactory;
import edu.mit.media.ie.shair.middleware.EventRecorder;
import edu.mit.media.ie.shair.middleware.TestNode.Hello;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.event.MessageReceivedEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStartedEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStoppedEvent;
import edu.mit.media.ie.shair.middleware.net.AsynchronousNetworkDriver;
import edu.mit.media.ie.shair.middleware.net.VirtualNetworkDriver;

import java.util.concurrent.Callable;

import org.junit.Test;

public class MultiNetworkDriverTest {

	@Test
	public void mergesThePeersOfItsDrivers() throws Exception {
		final Peer a = new Peer("A");
		final Peer b = new Peer("B");
		final Peer c = new Peer("C");
		// A reaches B over one network only and C over the other only
		VirtualNetworkDriver wifiA = DriverFactory.newVirtualNetworkDriver(a);
		VirtualNetworkDriver btA = DriverFactory.newVirtualNetworkDriver(a);
		VirtualNetworkDriver wifiB = DriverFactory.newVirtualNetworkDriver(b);
		VirtualNetworkDriver btC = DriverFactory.newVirtualNetworkDriver(c);
		// Both inner drivers belong to peer A, and each is wrapped in an
		// AsynchronousNetworkDriver. The second test passes a virtual driver without a wrapper.
		final MultiNetworkDriver multi = DriverFactory.newMetaNetworkDriver(new AsynchronousNetworkDriver(wifiA), new AsynchronousNetworkDriver(btA));
		final EventRecorder events = EventRecorder.of(multi);
		EventRecorder eventsB = EventRecorder.of(wifiB);
		EventRecorder eventsC = EventRecorder.of(btC);
		multi.start();
		wifiB.start();
		btC.start();
		link(wifiA, wifiB);
		link(btA, btC);
		await("B and C seen by A", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// isStarted() is polled too, so the sends below only happen once the merged driver
				// reports itself started.
				return multi.isStarted() && multi.getPeers().contains(b) && multi.getPeers().contains(c);
			}
		});

		Hello toB = new Hello();
		Hello toC = new Hello();
		// B is linked only through the wifi driver and C only through the bt driver, so each
		// delivery shows the message was routed to the one inner driver that reaches its target.
		multi.sendToOne(b, toB);
		multi.sendToOne(c, toC);
		awaitReceived(eventsB, a, toB);
		awaitReceived(eventsC, a, toC);

		multi.stop();
		await("A stopped", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !events.events(NetworkStoppedEvent.class).isEmpty();
			}
		});
		// Two inner drivers start and stop, yet only one event of each kind may come out of the
		// merged driver.
		assertEquals(1, events.events(NetworkStartedEvent.class).size());
		assertEquals(1, events.events(NetworkStoppedEvent.class).size());
	}

	@Test
	public void broadcastGoesOnWhenAPeerIsFoundMeanwhile() throws Exception {
		Peer d = new Peer("D");
		final VirtualNetworkDriver netA = DriverFactory.newVirtualNetworkDriver(new Peer("A"));
		VirtualNetworkDriver netB = DriverFactory.newVirtualNetworkDriver(new Peer("B"));
		VirtualNetworkDriver netC = DriverFactory.newVirtualNetworkDriver(new Peer("C"));
		final VirtualNetworkDriver netD = DriverFactory.newVirtualNetworkDriver(d);
		MultiNetworkDriver multi = DriverFactory.newMetaNetworkDriver(netA);
		EventRecorder eventsB = EventRecorder.of(netB);
		EventRecorder eventsC = EventRecorder.of(netC);
		multi.start();
		netB.start();
		netC.start();
		netD.start();
		link(netA, netB);
		link(netA, netC);
		// D comes in reach of A while A's broadcast is delivered to B and C
		EventBus receivers = new EventBus();
		// Every MessageReceivedEvent at B or C links D to A's network, so A's peer set grows while
		// the broadcast is still being delivered.
		receivers.register(new Object() {
			@Subscribe
			public void received(MessageReceivedEvent event) {
				// The link is added only on A's side, yet D is expected in the merged driver's
				// peers at the end.
				netA.addNearbyNetwork(netD);
			}
		});
		// The extra bus is attached to B's and C's drivers so that the subscriber above sees their
		// receptions alongside the recorders.
		netB.addEventBus(receivers);
		netC.addEventBus(receivers);

		Hello hello = new Hello();
		multi.sendToAll(hello);
		awaitReceived(eventsB, netA.getLocalPeer(), hello);
		awaitReceived(eventsC, netA.getLocalPeer(), hello);
		// D's presence shows the peer found during the broadcast was still taken into the merged
		// peer set.
		assertTrue(multi.getPeers().contains(d));
	}
}
