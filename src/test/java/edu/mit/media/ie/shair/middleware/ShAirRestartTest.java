/*
 * Builds ShAir three times over a file storage driver in the same temporary folder. The test
 * checks that stored content, its local and shared properties, the key pair and middleware
 * properties survive into a new instance. Every instance uses the same peer and folder, so the
 * later ones read what the earlier ones wrote.
 */
package edu.mit.media.ie.shair.middleware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.mit.media.ie.shair.middleware.base.PropertyManagerPlugin;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.ShAirInterface;
import edu.mit.media.ie.shair.middleware.control.ContentController;
import edu.mit.media.ie.shair.middleware.control.MiddlewareController;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ShAirRestartTest {

	/**
	 * Root folder shared by all instances within the test and removed afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * One peer for all instances, so the content id names the same owner each time.
	 */
	private final Peer peer = new Peer("restart-peer");

	private ShAirInterface newShAir() throws IOException {
		return ShAir.create(new StandardConfigurationModule(DriverFactory.newVirtualNetworkDriver(peer),
				DriverFactory.newFileStorageDriver(folder.getRoot().getPath())));
	}

	@Test
	public void contentPropertiesAndKeyPairOutliveARestart() throws Exception {
		ContentId cid = new ContentId(peer, "note");
		ShAirInterface first = newShAir();
		ContentController content = first.getController(ContentController.class);
		content.putSerializableContent(cid, "kept");
		content.addLocalProperty(cid, "seen", new byte[] { 1 });
		content.addSharedProperty(cid, "kind", new byte[] { 2 });
		// Public key taken from the first instance to compare with the one the second loads.
		byte[] publicKey = (byte[]) first.getController(MiddlewareController.class)
				.getProperty(PropertyManagerPlugin.PUBLICKEY_PROPERTY);

		// No property was set, so only a saved key pair lets the new ShAir read the content.
		ShAirInterface second = newShAir();
		content = second.getController(ContentController.class);
		MiddlewareController middleware = second.getController(MiddlewareController.class);
		// Equal bytes show that the second instance loaded the saved key pair rather than making a
		// new one.
		assertArrayEquals(publicKey, (byte[]) middleware.getProperty(PropertyManagerPlugin.PUBLICKEY_PROPERTY));
		assertTrue(content.getAllContent().contains(cid));
		assertEquals("kept", content.getSerializableContent(cid));
		ContentHeader header = content.getContentHeader(cid);
		assertArrayEquals(new byte[] { 1 }, header.getLocalProperty("seen").getByteArray());
		assertArrayEquals(new byte[] { 2 }, header.getSharedProperty("kind").getByteArray());
		// Set on the second instance and read from a third, so properties written after a restart
		// must persist too.
		middleware.setProperty("name", "Alice");

		assertEquals("Alice", newShAir().getController(MiddlewareController.class).getProperty("name"));
	}
}
