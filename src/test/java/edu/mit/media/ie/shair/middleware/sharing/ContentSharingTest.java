/*
 * Sets up three ShAir nodes for each test, with A linked to B and to C but B and C not linked to
 * each other. The tests check that content shared with everyone is fetched chunk by chunk and
 * announced as complete. Content shared with B alone is stored by the relay C without being
 * readable or controllable there. The injected RSA crypto manager's signatures verify with the
 * matching public key, and the pending chunk requests can be serialized.
 */
package edu.mit.media.ie.shair.middleware.sharing;

import static edu.mit.media.ie.shair.middleware.TestNode.await;
import static edu.mit.media.ie.shair.middleware.TestNode.awaitComplete;
import static edu.mit.media.ie.shair.middleware.TestNode.link;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.io.ByteStreams;

import edu.mit.media.ie.shair.middleware.DriverFactory;
import edu.mit.media.ie.shair.middleware.TestNode;
import edu.mit.media.ie.shair.middleware.common.ChunkRequest;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.control.ContentController;
import edu.mit.media.ie.shair.middleware.control.SocialController;
import edu.mit.media.ie.shair.middleware.crypto.CryptoManager;
import edu.mit.media.ie.shair.middleware.crypto.RSACryptoManager;
import edu.mit.media.ie.shair.middleware.event.UpdatedContentEvent;
import edu.mit.media.ie.shair.middleware.net.VirtualNetworkDriver;
import edu.mit.media.ie.shair.middleware.profile.ProfilePlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.security.KeyPair;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;

public class ContentSharingTest {
	private TestNode a, b, c;

	@Before
	public void setUp() throws Exception {
		VirtualNetworkDriver netA = DriverFactory.newVirtualNetworkDriver(new Peer("A"));
		VirtualNetworkDriver netB = DriverFactory.newVirtualNetworkDriver(new Peer("B"));
		VirtualNetworkDriver netC = DriverFactory.newVirtualNetworkDriver(new Peer("C"));
		a = new TestNode(netA);
		b = new TestNode(netB);
		c = new TestNode(netC);
		link(netA, netB);
		link(netA, netC);
	}

	/** Puts three chunks of content on A. */
	private byte[] putContent(ContentId cid) throws Exception {
		// 300 KiB with fixed seed 1; the doc comment says this makes three chunks, and the bytes
		// are the same on every run.
		byte[] data = new byte[300 * 1024];
		new Random(1).nextBytes(data);
		a.get(ContentController.class).putStreamContent(cid, new ByteArrayInputStream(data));
		return data;
	}

	/**
	 * True only for an UpdatedContentEvent on this content whose transfer status reports
	 * completion; events for partial progress do not count.
	 */
	private static boolean notified(TestNode node, ContentId cid) {
		for (UpdatedContentEvent event : node.events(UpdatedContentEvent.class)) {
			if (event.getContentHeader().getContentId().equals(cid) && event.getContentHeader().getTransferStatus().isCompleted()) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void sharedContentIsFetchedChunkByChunk() throws Exception {
		final ContentId cid = new ContentId(a.peer, "photo");
		byte[] data = putContent(cid);
		a.get(ContentController.class).shareContent(cid);

		awaitComplete(b, cid);
		// Completion is awaited first, and then the completed UpdatedContentEvent is awaited
		// separately, since the two are not required to appear together.
		await("UpdatedContentEvent on B", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return notified(b, cid);
			}
		});
		assertArrayEquals(data, ByteStreams.toByteArray(b.get(ContentController.class).getStreamContent(cid)));
	}

	@Test
	public void contentSharedToSomeReachesOnlyThem() throws Exception {
		// the recipient's public key comes with its profile
		await("B's profile on A", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A waits until B's public key has arrived with B's profile, because sharing to B
				// depends on that key.
				return a.get(SocialController.class).getRemoteProfileProperty(b.peer, ProfilePlugin.PROFILE_PUBLICKEY_PROPERTY) != null;
			}
		});
		ContentId cid = new ContentId(a.peer, "note");
		byte[] data = putContent(cid);
		assertTrue(a.get(ContentController.class).shareContentTo(cid, b.peer));

		awaitComplete(b, cid);
		// C also completes the transfer, as a relay of the encrypted bytes.
		awaitComplete(c, cid);
		assertArrayEquals(data, ByteStreams.toByteArray(b.get(ContentController.class).getStreamContent(cid)));
		assertTrue(b.get(ContentController.class).getAllContent().contains(cid));
		// C only relays the encrypted bytes
		assertFalse(c.get(ContentController.class).getAllContent().contains(cid));
		assertFalse(notified(c, cid));
		// and can neither share them to all nor unshare them
		try {
			c.get(ContentController.class).shareContent(cid);
			fail("C shared content it cannot read");
		} catch (IOException expected) {
		}
		try {
			c.get(ContentController.class).unshareContent(cid);
			fail("C unshared content it cannot read");
		} catch (IOException expected) {
		}
		// Both refused calls leave the content's shared state on C unchanged.
		assertTrue(c.get(ContentController.class).isShared(cid));
	}

	@Test
	public void signatureOfTheSharingCryptoManagerVerifies() throws Exception {
		// the crypto manager the content manager is given
		RSACryptoManager crypto = (RSACryptoManager) a.shair.getInjector().getInstance(CryptoManager.class);
		KeyPair keys = crypto.createKeyPair();
		byte[] data = "photo".getBytes("UTF-8");
		// A signature made with the private key must verify against the public key of the same
		// pair.
		assertTrue(crypto.verifySignature(data, keys.getPublic(), crypto.createSignature(data, keys.getPrivate())));
	}

	@Test
	public void pendingRequestsSerialize() throws Exception {
		RequestedChunkRequests pending = new RequestedChunkRequests();
		pending.put(b.peer, new ChunkRequest(new ContentId(b.peer, "photo"), 0, "checksum"));
		// writeObject throws NotSerializableException if anything reachable from the pending
		// requests cannot be serialized. Nothing is read back, so only writing is checked.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(pending);
	}
}
