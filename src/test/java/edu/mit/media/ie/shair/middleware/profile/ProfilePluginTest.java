/*
 * Tests the profile plugin through ShAir nodes on virtual networks. A nickname set on A reaches B
 * both as an UpdateNickNameEvent and as B's stored value. A removed profile leaves no properties
 * and no listing behind. The plugin's lock, held by one thread, is handed over to a second thread
 * waiting on it.
 */
package edu.mit.media.ie.shair.middleware.profile;

import static edu.mit.media.ie.shair.middleware.TestNode.await;
import static edu.mit.media.ie.shair.middleware.TestNode.link;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.mit.media.ie.shair.middleware.DriverFactory;
import edu.mit.media.ie.shair.middleware.TestNode;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.control.SocialController;
import edu.mit.media.ie.shair.middleware.event.UpdateNickNameEvent;
import edu.mit.media.ie.shair.middleware.net.VirtualNetworkDriver;

import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.Test;

public class ProfilePluginTest {

	@Test(timeout = 30000)
	public void nickNameReachesPeers() throws Exception {
		VirtualNetworkDriver netA = DriverFactory.newVirtualNetworkDriver(new Peer("A"));
		VirtualNetworkDriver netB = DriverFactory.newVirtualNetworkDriver(new Peer("B"));
		final TestNode a = new TestNode(netA);
		final TestNode b = new TestNode(netB);
		link(netA, netB);

		a.get(SocialController.class).setNickName("alice");
		await("A's nickname on B", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The event alone is not enough: B's SocialController must also already return the
				// nickname for A when the event is seen.
				for (UpdateNickNameEvent event : b.events(UpdateNickNameEvent.class)) {
					if (event.getPeer().equals(a.peer) && "alice".equals(event.getNickName())) {
						return "alice".equals(b.get(SocialController.class).getNickName(a.peer));
					}
				}
				return false;
			}
		});
	}

	@Test
	public void removedProfileIsGone() throws Exception {
		// The plugin is taken from the node's injector, and no network is linked, so only local
		// profile storage is exercised.
		ProfilePlugin profiles = new TestNode(DriverFactory.newVirtualNetworkDriver(new Peer("A"))).shair.getInjector().getInstance(ProfilePlugin.class);
		Peer other = new Peer("B");
		// The singleton map is copied into a mutable HashMap before it is stored.
		profiles.storeProfile(other, new HashMap<String, Object>(Collections.singletonMap("shair.nick", "bob")));

		profiles.removeProfile(other);
		assertTrue(profiles.retrieveProfile(other).isEmpty());
		assertFalse(profiles.getProfiledPeers().contains(other));
	}

	@Test(timeout = 20000)
	public void contendedLockIsHandedOver() throws Exception {
		final ProfilePlugin profiles = new TestNode(DriverFactory.newVirtualNetworkDriver(new Peer("A"))).shair.getInjector().getInstance(ProfilePlugin.class);
		// The main thread takes the lock first, so the other thread's lock() call has to block
		// until unlock() below.
		profiles.lock();
		final Thread other = new Thread() {
			@Override
			public void run() {
				profiles.lock();
				profiles.unlock();
			}
		};
		// Making the thread a daemon means it cannot keep the JVM alive if the handover never
		// happens; the 20 s timeout then fails the test.
		other.setDaemon(true);
		other.start();
		await("the other thread waiting for the lock", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// WAITING, rather than RUNNABLE, shows the other thread is parked inside lock()
				// before the main thread releases it.
				return other.getState() == Thread.State.WAITING;
			}
		});
		profiles.unlock();
		// join() returns only after the other thread has acquired and released the lock, which
		// proves the handover took place.
		other.join();
	}
}
