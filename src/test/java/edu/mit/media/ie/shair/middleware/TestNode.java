package edu.mit.media.ie.shair.middleware;

import static org.junit.Assert.fail;

import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.Controller;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.RawMessage;
import edu.mit.media.ie.shair.middleware.common.ShAirInterface;
import edu.mit.media.ie.shair.middleware.control.ContentController;
import edu.mit.media.ie.shair.middleware.control.NetworkController;
import edu.mit.media.ie.shair.middleware.event.MessageReceivedEvent;
import edu.mit.media.ie.shair.middleware.net.NetworkDriver;
import edu.mit.media.ie.shair.middleware.net.VirtualNetworkDriver;

import java.util.concurrent.Callable;

/**
 * A ShAir with volatile storage over a given network driver, its network started, recording the
 * events of its client bus. Used by the tests.
 */
public class TestNode extends EventRecorder {
	public static class Hello extends RawMessage {
		private static final long serialVersionUID = 1L;
	}

	public final ShAirInterface shair;
	public final Peer peer;

	public TestNode(NetworkDriver network) {
		this.peer = network.getLocalPeer();
		this.shair = ShAir.create(new StandardConfigurationModule(network, DriverFactory.newVirtualStorageDriver()));
		shair.addEventListener(this);
		get(ContentController.class).subscribeAll();
		get(NetworkController.class).start();
	}

	public <T extends Controller> T get(Class<T> controller) {
		return shair.getController(controller);
	}

	/** Polls the condition for up to 20 s. */
	public static void await(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for: " + what);
			}
			Thread.sleep(100);
		}
	}

	/** Waits for the node to hold the content completely. */
	public static void awaitComplete(final TestNode node, final ContentId cid) throws Exception {
		await(node.peer + " holding " + cid, new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return node.get(ContentController.class).haveContent(cid)
						&& node.get(ContentController.class).getContentHeader(cid).getTransferStatus().isCompleted();
			}
		});
	}

	/** Waits for the recorder to see this very message from the sender. */
	public static void awaitReceived(final EventRecorder events, final Peer sender, final RawMessage message) throws Exception {
		await(message + " received", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (MessageReceivedEvent event : events.events(MessageReceivedEvent.class)) {
					if (event.getSender().equals(sender) && event.getMessage() == message) {
						return true;
					}
				}
				return false;
			}
		});
	}

	/** Links two started virtual drivers both ways. */
	public static void link(final VirtualNetworkDriver a, final VirtualNetworkDriver b) throws Exception {
		await("virtual networks started", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return a.isStarted() && b.isStarted();
			}
		});
		a.addNearbyNetwork(b);
		b.addNearbyNetwork(a);
	}
}
