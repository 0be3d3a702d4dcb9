/*
 * Integration tests against a RabbitMQ broker. Two nodes given the same tag see each other through
 * the broker, transfer a content, and report a stopped peer as lost. A dropped connection is
 * reported as a loss and then as a second discovery. Repeated failed set-ups leave no extra
 * connections behind. Each test builds a fresh tag from System.nanoTime(), and the driver's
 * exchange name is derived from that tag, so peers left over from earlier runs stay apart. Open
 * connections are counted from the stacks of live threads.
 */
package edu.mit.media.ie.shair.middleware.net.cloud;

import static edu.mit.media.ie.shair.middleware.TestNode.await;
import static edu.mit.media.ie.shair.middleware.TestNode.awaitComplete;
import static org.junit.Assert.assertArrayEquals;

import com.google.common.io.ByteStreams;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import edu.mit.media.ie.shair.middleware.DriverFactory;
import edu.mit.media.ie.shair.middleware.TestNode;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.control.ContentController;
import edu.mit.media.ie.shair.middleware.control.NetworkController;
import edu.mit.media.ie.shair.middleware.event.LostPeerEvent;
import edu.mit.media.ie.shair.middleware.event.NewPeerEvent;

import java.io.ByteArrayInputStream;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Needs a RabbitMQ broker on this machine; the test hosts file points the code's broker.example here.
 */
public class RabbitMQNetworkDriverTest {

	private static TestNode node(String id, String tag) {
		RabbitMQNetworkDriver network = DriverFactory.newRabbitMQNetworkDriver(new Peer(id), "broker.example", 5672, tag);
		// a silent peer is lost after two intervals
		network.setPeerTimeoutIntervalMS(1000);
		return new TestNode(network);
	}

	/**
	 * True only if there is a NewPeerEvent for the peer and the peer is also still in the
	 * controller's peer set. The event alone does not show that the peer is still listed.
	 */
	private static boolean sees(TestNode node, Peer peer) {
		for (NewPeerEvent event : node.events(NewPeerEvent.class)) {
			if (event.getPeer().equals(peer)) {
				// Returns at the first matching event, so a repeated event for the same peer does
				// not change the result.
				return node.get(NetworkController.class).getPeers().contains(peer);
			}
		}
		return false;
	}

	/**
	 * Mirror of sees: a LostPeerEvent for the peer must exist and the peer must be gone from the
	 * current peer set.
	 */
	private static boolean lost(TestNode node, Peer peer) {
		for (LostPeerEvent event : node.events(LostPeerEvent.class)) {
			if (event.getPeer().equals(peer)) {
				return !node.get(NetworkController.class).getPeers().contains(peer);
			}
		}
		return false;
	}

	@Test
	public void peersShareContentOverTheBroker() throws Exception {
		// A unique tag per test keeps this test's peers from meeting peers of other tests or
		// earlier runs on the same broker.
		String tag = "test" + System.nanoTime();
		final TestNode a = node("A", tag);
		final TestNode b = node("B", tag);
		await("A and B see each other", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return sees(a, b.peer) && sees(b, a.peer);
			}
		});

		final ContentId cid = new ContentId(a.peer, "photo");
		byte[] data = new byte[200 * 1024];
		// The fixed seed 1 makes the content bytes identical on every run.
		new Random(1).nextBytes(data);
		a.get(ContentController.class).putStreamContent(cid, new ByteArrayInputStream(data));
		a.get(ContentController.class).shareContent(cid);
		awaitComplete(b, cid);
		assertArrayEquals(data, ByteStreams.toByteArray(b.get(ContentController.class).getStreamContent(cid)));

		// Stopping B's network leaves A to notice the silence. A uses a 1000 ms interval, so per
		// the note in node() it drops B after about two seconds.
		b.get(NetworkController.class).stop();
		await("B lost to A", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return lost(a, b.peer);
			}
		});
		a.get(NetworkController.class).stop();
	}

	@Test
	public void reconnectionReportsPeersLostThenFoundAgain() throws Exception {
		String tag = "test" + System.nanoTime();
		// A is built directly rather than through node(), so it keeps the driver's default peer
		// timeout and the test holds networkA in order to call disconnect().
		RabbitMQNetworkDriver networkA = DriverFactory.newRabbitMQNetworkDriver(new Peer("A"), "broker.example", 5672, tag);
		final TestNode a = new TestNode(networkA);
		final TestNode b = node("B", tag);
		await("A and B see each other", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return sees(a, b.peer) && sees(b, a.peer);
			}
		});

		// A drops its broker connection; its reconnection job connects it again
		networkA.disconnect();
		await("B lost to A", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !a.events(LostPeerEvent.class).isEmpty();
			}
		});
		await("B seen again by A", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Two NewPeerEvents are expected: one from the first discovery and one after the
				// reconnection job rejoins the broker.
				return a.events(NewPeerEvent.class).size() == 2 && a.get(NetworkController.class).getPeers().contains(b.peer);
			}
		});
		a.get(NetworkController.class).stop();
		b.get(NetworkController.class).stop();
	}

	/** The broker connections open in this JVM: each has a thread running its main loop. */
	private static int brokerConnections() {
		int count = 0;
		// The break counts each thread at most once, even if the main-loop frame appeared more
		// than once in its stack.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().equals("com.rabbitmq.client.impl.AMQConnection$MainLoop")) {
					count++;
					break;
				}
			}
		}
		return count;
	}

	@Test
	public void failedSetUpsLeaveNoConnectionOpen() throws Exception {
		String tag = "test" + System.nanoTime();
		String exchange = tag + "-ShAir";
		// Another client of the broker holds the driver's exchange name with another type, so
		// each set-up of the driver fails after connecting
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost("broker.example");
		Connection other = factory.newConnection();
		Channel channel = other.createChannel();
		// A fanout exchange is declared under the name the driver derives from the tag, which
		// makes every declaration by the driver fail after its connection is already open.
		channel.exchangeDeclare(exchange, "fanout");
		// The baseline is taken after the other client connects, so that connection is already
		// included in before.
		final int before = brokerConnections();

		RabbitMQNetworkDriver network = DriverFactory.newRabbitMQNetworkDriver(new Peer("A"), "broker.example", 5672, tag);
		// With 100 ms between attempts, the two-second sleep below allows roughly twenty failed
		// set-ups.
		network.setReconnectionIntervalMS(100);
		network.start();
		// about twenty retries
		Thread.sleep(2000);
		await("at most one connection of the driver open", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// One extra connection is tolerated because a retry may be holding a connection at
				// the moment the count is taken. More than one means earlier attempts stayed open.
				return brokerConnections() <= before + 1;
			}
		});
		network.stop();
		await("no connection of the driver open", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return brokerConnections() <= before;
			}
		});
		// Deleting the exchange and closing the other connection return the broker to its earlier
		// state for later tests.
		channel.exchangeDelete(exchange);
		other.close();
	}
}
