package edu.mit.media.ie.shair.middleware;

import static org.junit.Assert.fail;

import edu.mit.media.ie.shair.middleware.common.Controller;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.ShAirInterface;
import edu.mit.media.ie.shair.middleware.control.ContentController;
import edu.mit.media.ie.shair.middleware.control.NetworkController;
import edu.mit.media.ie.shair.middleware.net.NetworkDriver;
import edu.mit.media.ie.shair.middleware.net.VirtualNetworkDriver;

import java.util.concurrent.Callable;

/**
 * A ShAir with volatile storage over a given network driver, its network started, recording the
 * events of its client bus. Used by the tests.
 */
public class TestNode extends EventRecorder {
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
