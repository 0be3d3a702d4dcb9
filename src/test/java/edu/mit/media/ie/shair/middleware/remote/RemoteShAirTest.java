/*
 * Tests the remote layer. A ShAir exported through its ServerController is driven by clients built
 * from ClientConfigurationModule, covering every controller, event forwarding to the client's
 * listeners, and moving the export to another port. Declared exceptions and null arguments must
 * cross the connection intact. On its own, the ReaderWriterConnectionDecorator must refuse to
 * send, or to accept, a stream that ends before its announced size. Servers run on virtual network
 * and storage drivers, and ports come from freePort().
 */
package edu.mit.media.ie.shair.middleware.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.io.ByteStreams;

import edu.mit.media.ie.shair.middleware.ClientConfigurationModule;
import edu.mit.media.ie.shair.middleware.DriverFactory;
import edu.mit.media.ie.shair.middleware.ShAir;
import edu.mit.media.ie.shair.middleware.StandardConfigurationModule;
import edu.mit.media.ie.shair.middleware.TestNode;
import edu.mit.media.ie.shair.middleware.common.ContentFilter;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.DataAccessException;
import edu.mit.media.ie.shair.middleware.common.DataNotReadyException;
import edu.mit.media.ie.shair.middleware.common.Event;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.RawMessage;
import edu.mit.media.ie.shair.middleware.common.ShAirInterface;
import edu.mit.media.ie.shair.middleware.common.SizedInputStream;
import edu.mit.media.ie.shair.middleware.common.TransferStatus;
import edu.mit.media.ie.shair.middleware.content.ContentManagerPlugin;
import edu.mit.media.ie.shair.middleware.control.ClientController;
import edu.mit.media.ie.shair.middleware.control.ContentController;
import edu.mit.media.ie.shair.middleware.control.MiddlewareController;
import edu.mit.media.ie.shair.middleware.control.NetworkController;
import edu.mit.media.ie.shair.middleware.control.ServerController;
import edu.mit.media.ie.shair.middleware.control.SocialController;
import edu.mit.media.ie.shair.middleware.event.AddedContentEvent;
import edu.mit.media.ie.shair.middleware.event.ChatMessageEvent;
import edu.mit.media.ie.shair.middleware.event.MessageSentEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStartedEvent;
import edu.mit.media.ie.shair.middleware.event.NewPeerEvent;
import edu.mit.media.ie.shair.middleware.event.UpdateNickNameEvent;
import edu.mit.media.ie.shair.middleware.net.VirtualNetworkDriver;
import edu.mit.media.ie.shair.middleware.remote.common.Connection;
import edu.mit.media.ie.shair.middleware.remote.common.ConnectionExceptionEvent;
import edu.mit.media.ie.shair.middleware.remote.common.ReaderWriterConnectionDecorator;
import edu.mit.media.ie.shair.middleware.remote.common.ReceivedDataEvent;
import edu.mit.media.ie.shair.middleware.remote.common.StreamHandler;
import edu.mit.media.ie.shair.middleware.remote.common.StreamId;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class RemoteShAirTest {

	/**
	 * A minimal message type, so sendToAll has something to carry.
	 */
	static class Ping extends RawMessage {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * A filter that matches no header and is never subscribed, so unsubscribing it is expected to
	 * fail.
	 */
	static class NoFilter implements ContentFilter {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean match(ContentHeader header) {
			return false;
		}
	}

	/** Records every event posted on a ShAir's client bus. */
	static List<Event> listen(ShAirInterface shair) {
		// The list is synchronized because listeners add to it from the bus while await() reads it
		// from the test thread.
		final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());
		shair.addEventListener(new Object() {
			@Subscribe
			public void notifyEvent(Event event) {
				events.add(event);
			}
		});
		return events;
	}

	/** Waits up to 20 s for an event of the given type and returns it. */
	static <T extends Event> T await(List<Event> events, Class<T> type) throws InterruptedException {
		// 200 polls of 100 ms give the 20 s limit. The first event of the type, in posting order,
		// is returned, so a later event of the same type is never reached.
		for (int i = 0; i < 200; i++) {
			// Iterating a Collections.synchronizedList requires holding its own lock; without it,
			// a concurrent add could break the loop.
			synchronized (events) {
				for (Event event : events) {
					if (type.isInstance(event)) {
						return type.cast(event);
					}
				}
			}
			Thread.sleep(100);
		}
		// The failure message lists every event recorded so far, to show what arrived instead.
		throw new AssertionError("No " + type.getSimpleName() + " in " + events);
	}

	static int freePort() throws IOException {
		// Port 0 lets the system choose a free port. The socket is closed before the port is
		// returned, so the port is only likely, not certain, to still be free when the test binds
		// it.
		ServerSocket socket = new ServerSocket(0);
		try {
			return socket.getLocalPort();
		} finally {
			socket.close();
		}
	}

	static ShAirInterface newShAir(VirtualNetworkDriver network) {
		// Each ShAir gets its own virtual storage, so the server and the other node share no
		// content.
		return ShAir.create(new StandardConfigurationModule(network, DriverFactory.newVirtualStorageDriver()));
	}

	@Test
	public void exportedShAirIsDrivenByRemoteClient() throws Exception {
		Peer serverPeer = new Peer("server");
		Peer otherPeer = new Peer("other");
		VirtualNetworkDriver serverNet = DriverFactory.newVirtualNetworkDriver(serverPeer);
		VirtualNetworkDriver otherNet = DriverFactory.newVirtualNetworkDriver(otherPeer);
		ShAirInterface server = newShAir(serverNet);
		ShAirInterface other = newShAir(otherNet);
		List<Event> otherEvents = listen(other);

		// Exported on the default port, reached by the default client module
		ServerController serverController = server.getController(ServerController.class);
		// bind() without a port uses the default, and the no-argument ClientConfigurationModule
		// reaches it. The client reporting serverPeer as its local peer shows its calls run on the
		// server.
		serverController.bind();
		assertTrue(serverController.isBound());
		ShAirInterface defaultClient = ShAir.create(new ClientConfigurationModule());
		assertEquals(serverPeer, defaultClient.getController(MiddlewareController.class).getLocalPeer());
		defaultClient.getController(ClientController.class).disconnect();

		// Exported again on a given port: this replaces the first export
		int port = freePort();
		// Binding again on a given port replaces the default-port export, so all later clients
		// connect to port.
		serverController.bind(port);
		ShAirInterface client = ShAir.create(new ClientConfigurationModule("127.0.0.1", port));
		List<Event> events = listen(client);

		MiddlewareController mc = client.getController(MiddlewareController.class);
		mc.setProperty("test.property", "value");
		assertEquals("value", mc.getProperty("test.property"));

		NetworkController nc = client.getController(NetworkController.class);
		nc.start();
		// The NetworkStartedEvent arrives on the client's own listener, which shows server events
		// are forwarded over the connection.
		await(events, NetworkStartedEvent.class);
		assertTrue(nc.isStarted());
		other.getController(NetworkController.class).start();
		await(otherEvents, NetworkStartedEvent.class);
		// Linking the server's virtual driver to the other node must produce a NewPeerEvent for
		// otherPeer at the remote client.
		TestNode.link(serverNet, otherNet);
		assertEquals(otherPeer, await(events, NewPeerEvent.class).getPeer());
		// The remote peer set must contain exactly the other peer, with nothing added by the
		// client itself.
		assertEquals(Collections.singletonList(otherPeer), new ArrayList<Peer>(nc.getPeers()));
		nc.sendToAll(new Ping());
		await(events, MessageSentEvent.class);

		ContentController cc = client.getController(ContentController.class);
		cc.subscribeAll();
		ContentId text = new ContentId(serverPeer, "text");
		ContentId data = new ContentId(serverPeer, "data");
		cc.putSerializableContent(text, "hello");
		byte[] bytes = new byte[300000];
		// Every byte is zero except the last one, so a stream that lost its tail fails the array
		// comparison.
		bytes[299999] = 7;
		cc.putStreamContent(data, new ByteArrayInputStream(bytes));
		assertEquals("hello", cc.getSerializableContent(text));
		assertArrayEquals(bytes, ByteStreams.toByteArray(cc.getStreamContent(data)));
		assertTrue(cc.getAllContent().contains(data));
		cc.addLocalProperty(text, "test.tag", new byte[] { 1 }, new byte[] { 2 });
		// The two byte arrays passed in are expected as two separate entries in the tag's property
		// set.
		assertEquals(2, cc.getContentHeader(text).getLocalPropertySet("test.tag").size());
		assertTrue(cc.shareContent(text));
		assertTrue(cc.isSharedToAll(text));
		await(events, AddedContentEvent.class);

		SocialController sc = client.getController(SocialController.class);
		sc.setNickName("bob");
		assertEquals("bob", sc.getNickName());
		// The other node never set a nickname, and the test expects its peer id, "other", to be
		// returned in that case.
		assertEquals("other", sc.getNickName(otherPeer));
		assertEquals("bob", await(events, UpdateNickNameEvent.class).getNickName());
		sc.sendChatMessage(otherPeer, "hi");
		assertEquals("hi", await(otherEvents, ChatMessageEvent.class).getText());
		// A chat sent by the other node to serverPeer must reach the remote client's listener
		// through event forwarding.
		other.getController(SocialController.class).sendChatMessage(serverPeer, "yo");
		assertEquals("yo", await(events, ChatMessageEvent.class).getText());

		// A remote bind(port) moves the export; the calling connection is closed with the old export
		int newPort = freePort();
		// A remote bind to a new port closes the connection the call arrived on together with the
		// old export, so the call itself ends in an IOException.
		try {
			client.getController(ServerController.class).bind(newPort);
			fail("the old export's connection is closed by bind");
		} catch (IOException expected) {
		}
		// The server's new export finishes after the client's call has failed, so isBound() is
		// polled for up to 20 s.
		for (int i = 0; i < 200 && !serverController.isBound(); i++) {
			Thread.sleep(100);
		}
		ShAirInterface movedClient = ShAir.create(new ClientConfigurationModule("127.0.0.1", newPort));
		assertTrue(movedClient.getController(ServerController.class).isBound());
		movedClient.getController(ClientController.class).disconnect();
		// Unbinding frees the port so the export does not outlive the test.
		serverController.unbind();
	}

	@Test
	public void declaredExceptionsReachRemoteCaller() throws Exception {
		Peer serverPeer = new Peer("server2");
		ShAirInterface server = newShAir(DriverFactory.newVirtualNetworkDriver(serverPeer));
		int port = freePort();
		server.getController(ServerController.class).bind(port);
		ContentController cc = ShAir.create(new ClientConfigurationModule("127.0.0.1", port)).getController(ContentController.class);

		ContentId cid = new ContentId(serverPeer, "c");
		// The returned header is kept so that it can be stored again later with an unfinished
		// transfer status.
		ContentHeader header = cc.putSerializableContent(cid, "x");
		try {
			cc.putSerializableContent(cid, "y");
			fail();
		} catch (IOException e) {
			// The server's exception arrives as the cause of the client's IOException, with its
			// message unchanged.
			assertEquals("Cannot add a content that already exists", e.getCause().getMessage());
		}
		try {
			cc.isShared(new ContentId(serverPeer, "unknown"));
			fail();
		} catch (DataAccessException e) {
			// The declared type is rethrown at the client with the server's DataAccessException as
			// its cause.
			assertTrue(e.getCause() instanceof DataAccessException);
		}
		try {
			cc.unsubscribe(new NoFilter());
			fail();
		} catch (DataAccessException e) {
			assertTrue(e.getCause() instanceof DataAccessException);
		}
		// The content is made to look still in transfer, as while chunks arrive from a peer
		server.getInjector().getInstance(ContentManagerPlugin.class)
				.storeContentHeader(header.updateTransferStatus(new TransferStatus(1, 100)));
		try {
			cc.getSerializableContent(cid);
			fail();
		} catch (DataNotReadyException e) {
		}
		server.getController(ServerController.class).unbind();
	}

	@Test(timeout = 20000)
	public void nullArgumentReachesRemoteController() throws Exception {
		ShAirInterface server = newShAir(DriverFactory.newVirtualNetworkDriver(new Peer("server3")));
		int port = freePort();
		server.getController(ServerController.class).bind(port);
		SocialController sc = ShAir.create(new ClientConfigurationModule("127.0.0.1", port)).getController(SocialController.class);

		sc.setProfileProperty("test.property", "value");
		// A null value must cross the connection as an argument. The timeout guards against the
		// call never returning, and the property is expected to read back as null.
		sc.setProfileProperty("test.property", null);
		assertNull(sc.getProfileProperty("test.property"));
		server.getController(ServerController.class).unbind();
	}

	/** One end of a connection: reads what was sent to it, keeps what it sends. */
	static class WireEnd implements Connection {
		/**
		 * Input is fixed at construction, and output accumulates in memory so it can be fed to a
		 * second WireEnd.
		 */
		private final InputStream in;
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();

		WireEnd(byte[] received) {
			in = new ByteArrayInputStream(received);
		}

		byte[] sent() {
			return out.toByteArray();
		}

		@Override
		public void connect(Address destination) {
		}

		@Override
		public void disconnect() {
		}

		/**
		 * Always reports a connection, and connect and disconnect do nothing, so only the two
		 * streams matter to the decorator.
		 */
		@Override
		public boolean isConnected() {
			return true;
		}

		@Override
		public InputStream getInputStream() {
			return in;
		}

		@Override
		public OutputStream getOutputStream() {
			return out;
		}

		@Override
		public void setDescription(String description) {
		}

		@Override
		public String getDescription() {
			return "wire";
		}
	}

	@Test
	public void streamCutShortIsNotTakenAsComplete() throws Exception {
		// The source ends before the size announced for it
		WireEnd senderEnd = new WireEnd(new byte[0]);
		// Everything the sender writes ends up in senderEnd's buffer, which is later replayed to a
		// receiver.
		ReaderWriterConnectionDecorator sender = new ReaderWriterConnectionDecorator(senderEnd, new EventBus());
		try {
			// The stream announces 1000 bytes but supplies only 100, and send is expected to throw
			// instead of finishing it.
			sender.send(new StreamHandler(new StreamId(), SizedInputStream.create(new ByteArrayInputStream(new byte[100]), 1000)));
			fail("a stream cut short is not sent as complete");
		} catch (IOException expected) {
		}

		// The receiver's connection ends in the middle of that stream
		final List<Object> received = new ArrayList<Object>();
		EventBus bus = new EventBus();
		bus.register(new Object() {
			@Subscribe
			public void data(ReceivedDataEvent event) {
				received.add(event.getData());
			}

			@Subscribe
			public void error(ConnectionExceptionEvent event) {
				received.add(event);
			}
		});
		// The bytes written before the failure are replayed to a receiver whose run() reads until
		// the input ends. Exactly one event is expected, a ConnectionExceptionEvent, and no
		// ReceivedDataEvent for the cut stream.
		new ReaderWriterConnectionDecorator(new WireEnd(senderEnd.sent()), bus).run();
		assertEquals(1, received.size());
		assertTrue(received.get(0) instanceof ConnectionExceptionEvent);
	}
}
