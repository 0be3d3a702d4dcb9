/*
 * Checks end to end that a chat message crosses a link between two nodes. Virtual network drivers
 * for peers A and B are linked, and A's SocialController sends a text addressed to B's peer. The
 * test then waits until B has recorded a ChatMessageEvent carrying exactly that text.
 */
package edu.mit.media.ie.shair.middleware.social;

import static edu.mit.media.ie.shair.middleware.TestNode.await;
import static edu.mit.media.ie.shair.middleware.TestNode.link;

import edu.mit.media.ie.shair.middleware.DriverFactory;
import edu.mit.media.ie.shair.middleware.TestNode;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.control.SocialController;
import edu.mit.media.ie.shair.middleware.event.ChatMessageEvent;
import edu.mit.media.ie.shair.middleware.net.VirtualNetworkDriver;

import java.util.concurrent.Callable;

import org.junit.Test;

public class ChatPluginTest {

	@Test
	public void chatMessageArrives() throws Exception {
		VirtualNetworkDriver netA = DriverFactory.newVirtualNetworkDriver(new Peer("A"));
		VirtualNetworkDriver netB = DriverFactory.newVirtualNetworkDriver(new Peer("B"));
		TestNode a = new TestNode(netA);
		final TestNode b = new TestNode(netB);
		link(netA, netB);

		a.get(SocialController.class).sendChatMessage(b.peer, "alice: hello");
		await("ChatMessageEvent on B", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (ChatMessageEvent event : b.events(ChatMessageEvent.class)) {
					// Only an exact text match ends the wait, so any other chat event B records is
					// passed over.
					if ("alice: hello".equals(event.getText())) {
						return true;
					}
				}
				return false;
			}
		});
	}
}
