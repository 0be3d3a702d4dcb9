/*
 * Checks that two partitioned asynchronous drivers, each wrapping a virtual driver and running on
 * its own single-thread scheduler, find each other once their virtual drivers are linked and
 * deliver a message from A to B. After A is stopped, it also checks that A posted exactly one
 * started event and one stopped event.
 */
package edu.mit.media.ie.shair.middleware.net;

import static edu.mit.media.ie.shair.middleware.TestNode.await;
import static edu.mit.media.ie.shair.middleware.TestNode.awaitReceived;
import static edu.mit.media.ie.shair.middleware.TestNode.link;
import static org.junit.Assert.assertEquals;

import edu.mit.media.ie.shair.middleware.DriverFactory;
import edu.mit.media.ie.shair.middleware.EventRecorder;
import edu.mit.media.ie.shair.middleware.TestNode.Hello;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.event.NetworkStartedEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStoppedEvent;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.Test;

public class PartitionedAsynchronousNetworkDriverTest {

	@Test
	public void linkedPeersExchangeMessages() throws Exception {
		final Peer a = new Peer("A");
		final Peer b = new Peer("B");
		VirtualNetworkDriver netA = DriverFactory.newVirtualNetworkDriver(a);
		VirtualNetworkDriver netB = DriverFactory.newVirtualNetworkDriver(b);
		final PartitionedAsynchronousNetworkDriver partA = new PartitionedAsynchronousNetworkDriver(netA, Executors.newSingleThreadScheduledExecutor());
		final PartitionedAsynchronousNetworkDriver partB = new PartitionedAsynchronousNetworkDriver(netB, Executors.newSingleThreadScheduledExecutor());
		// Recorders are attached before start() so that the NetworkStartedEvent counted at the end
		// is captured.
		final EventRecorder eventsA = EventRecorder.of(partA);
		final EventRecorder eventsB = EventRecorder.of(partB);
		partA.start();
		partB.start();
		// Only the inner virtual drivers are linked, and the peers show up through the wrappers
		// later, so the visibility check is polled rather than asserted at once.
		link(netA, netB);
		await("a visible link between A and B", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return partA.getPeers().contains(b) && partB.getPeers().contains(a);
			}
		});

		final Hello hello = new Hello();
		partA.sendToOne(b, hello);
		awaitReceived(eventsB, a, hello);

		partA.stop();
		// The stopped event is awaited before counting because the count must not be read while
		// the event may still be pending.
		await("A stopped", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !eventsA.events(NetworkStoppedEvent.class).isEmpty();
			}
		});
		// Exactly one of each is required, so a repeated start or stop event from the wrapper
		// fails here.
		assertEquals(1, eventsA.events(NetworkStartedEvent.class).size());
		assertEquals(1, eventsA.events(NetworkStoppedEvent.class).size());
		// B is stopped as well, but its events are not checked.
		partB.stop();
	}
}
