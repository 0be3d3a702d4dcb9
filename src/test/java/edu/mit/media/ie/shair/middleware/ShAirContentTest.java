/*
 * Runs single ShAir instances built from the standard module over virtual network and storage
 * drivers and checks the content and middleware controllers. Listener records added, updated,
 * removed and property events from the client bus. Its await polls them every 50 ms for up to 200
 * rounds, about 10 s. The tests cover storing, reading, searching, annotating and deleting
 * content; sharing queries answered while the content manager's lock is held; a Date read back;
 * and the local peer plus a property.
 */
package edu.mit.media.ie.shair.middleware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.Subscribe;
import com.google.common.io.ByteStreams;

import edu.mit.media.ie.shair.middleware.common.ContentFilter;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.Controller;
import edu.mit.media.ie.shair.middleware.common.DataAccessException;
import edu.mit.media.ie.shair.middleware.common.Event;
import edu.mit.media.ie.shair.middleware.common.EventExchanger;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.ShAirInterface;
import edu.mit.media.ie.shair.middleware.content.ContentManagerPlugin;
import edu.mit.media.ie.shair.middleware.control.ContentController;
import edu.mit.media.ie.shair.middleware.control.MiddlewareController;
import edu.mit.media.ie.shair.middleware.event.AddedContentEvent;
import edu.mit.media.ie.shair.middleware.event.RemovedContentEvent;
import edu.mit.media.ie.shair.middleware.event.UpdatePropertyEvent;
import edu.mit.media.ie.shair.middleware.event.UpdatedContentEvent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class ShAirContentTest {

	/** Collects the events the client bus delivers. */
	public static class Listener {
		/**
		 * Copy-on-write so the bus thread can add events while await iterates.
		 */
		final List<Event> events = new CopyOnWriteArrayList<Event>();

		@Subscribe
		public void added(AddedContentEvent e) { events.add(e); }

		@Subscribe
		public void updated(UpdatedContentEvent e) { events.add(e); }

		@Subscribe
		public void removed(RemovedContentEvent e) { events.add(e); }

		@Subscribe
		public void property(UpdatePropertyEvent e) { events.add(e); }

		/**
		 * Counts matching events on each pass and returns once there are at least count; after 200
		 * passes it fails, listing the events seen. For example, await(AddedContentEvent.class, 2)
		 * returns on the first pass that finds two added events.
		 */
		void await(Class<? extends Event> type, int count) throws InterruptedException {
			for (int i = 0; i < 200; i++) {
				int n = 0;
				for (Event e : events) {
					if (type.isInstance(e)) n++;
				}
				if (n >= count) return;
				Thread.sleep(50);
			}
			throw new AssertionError("expected " + count + " " + type.getSimpleName() + " in " + events);
		}
	}

	/**
	 * Each call gets a fresh virtual storage driver, so instances share no content.
	 */
	private static ShAirInterface newShAir(Peer peer) {
		return ShAir.create(new StandardConfigurationModule(DriverFactory.newVirtualNetworkDriver(peer),
				DriverFactory.newVirtualStorageDriver()));
	}

	@Test
	public void storesReadsSearchesAnnotatesAndDeletesContent() throws Exception {
		Peer peer = new Peer("content-peer");
		// The module is kept in a variable so its plugin and controller lists can be checked
		// against what the built ShAir provides.
		StandardConfigurationModule module = new StandardConfigurationModule(
				DriverFactory.newVirtualNetworkDriver(peer), DriverFactory.newVirtualStorageDriver());
		ShAirInterface shair = ShAir.create(module);
		// Every plugin and controller the module names must be obtainable from the built ShAir.
		for (Class<? extends EventExchanger> plugin : module.getPlugins()) {
			assertNotNull(plugin.getName(), shair.getInjector().getInstance(plugin));
		}
		for (Class<? extends Controller> controller : module.getControllers()) {
			assertNotNull(controller.getName(), shair.getController(controller));
		}
		Listener listener = new Listener();
		shair.addEventListener(listener);
		ContentController content = shair.getController(ContentController.class);
		content.subscribeAll();

		final ContentId text = new ContentId(peer, "text");
		ContentId stream = new ContentId(peer, "stream");
		byte[] bytes = "some stream bytes".getBytes("UTF-8");
		content.putSerializableContent(text, "hello");
		content.putStreamContent(stream, new ByteArrayInputStream(bytes));
		// Content events arrive asynchronously, so each block waits for its events before
		// checking.
		listener.await(AddedContentEvent.class, 2);
		assertEquals("hello", content.getSerializableContent(text));
		assertArrayEquals(bytes, ByteStreams.toByteArray(content.getStreamContent(stream)));
		assertEquals(ImmutableSet.of(text, stream), ImmutableSet.copyOf(content.getAllContent()));
		// The filter keeps only serializable headers, so the stream content drops out of the
		// result.
		assertEquals(ImmutableSet.of(text), ImmutableSet.copyOf(content.search(new ContentFilter() {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean match(ContentHeader header) {
				return header.isSerializable();
			}
		})));

		content.addLocalProperty(text, "seen", new byte[] { 1 });
		content.addSharedProperty(text, "kind", new byte[] { 2 });
		// Two updated events are awaited, one for each annotation above.
		listener.await(UpdatedContentEvent.class, 2);
		ContentHeader header = content.getContentHeader(text);
		assertArrayEquals(new byte[] { 1 }, header.getLocalProperty("seen").getByteArray());
		assertArrayEquals(new byte[] { 2 }, header.getSharedProperty("kind").getByteArray());

		// Only text is deleted; stream must still be there afterwards.
		content.delete(text);
		listener.await(RemovedContentEvent.class, 1);
		assertFalse(content.haveContent(text));
		assertTrue(content.haveContent(stream));
	}

	/**
	 * The timeout turns a sharing query that blocks on the held lock into a failure instead of a
	 * hang.
	 */
	@Test(timeout = 20000)
	public void sharingQueriesWhileAnAnnotationWaits() throws Exception {
		Peer peer = new Peer("lock-peer");
		ShAirInterface shair = newShAir(peer);
		final ContentController content = shair.getController(ContentController.class);
		final ContentId text = new ContentId(peer, "text");
		content.putSerializableContent(text, "hello");
		ContentManagerPlugin contentManager = shair.getInjector().getInstance(ContentManagerPlugin.class);
		// the content manager is held, as a plugin holds it, while an annotation waits for it
		contentManager.lock();
		final Thread annotation = new Thread() {
			@Override
			public void run() {
				try {
					content.addLocalProperty(text, "seen", new byte[] { 1 });
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		};
		// Daemon so a thread stuck on the lock cannot keep the JVM alive if the test fails.
		annotation.setDaemon(true);
		annotation.start();
		try {
			TestNode.await("the annotation waiting for the content manager", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// Thread.State.WAITING, not BLOCKED, is the state a thread shows while waiting
					// on this lock.
					return annotation.getState() == Thread.State.WAITING;
				}
			});
			// While the lock is held these queries must still return: text was never shared, so
			// isSharedToAll is false and getRecipients throws DataAccessException.
			assertFalse(content.isSharedToAll(text));
			try {
				content.getRecipients(text);
				fail("recipients of content that is not shared");
			} catch (DataAccessException expected) {
			}
		} finally {
			// Released in finally so the annotation thread can finish and the join below returns.
			contentManager.unlock();
		}
		annotation.join();
	}

	@Test
	public void contentOfAnySerializableClassIsReadBack() throws Exception {
		Peer peer = new Peer("serial-peer");
		ContentController content = newShAir(peer).getController(ContentController.class);
		ContentId id = new ContentId(peer, "date");
		// Date is a JDK class, not a middleware one; equality compares the stored millisecond
		// value 1234.
		content.putSerializableContent(id, new Date(1234L));
		assertEquals(new Date(1234L), content.getSerializableContent(id));
	}

	@Test
	public void middlewareControllerGivesLocalPeerAndKeepsProperties() throws Exception {
		Peer peer = new Peer("middleware-peer");
		ShAirInterface shair = newShAir(peer);
		Listener listener = new Listener();
		shair.addEventListener(listener);
		MiddlewareController middleware = shair.getController(MiddlewareController.class);
		// The local peer is the one given to the virtual network driver.
		assertEquals(peer, middleware.getLocalPeer());
		middleware.setProperty("name", "Alice");
		assertEquals("Alice", middleware.getProperty("name"));
		// Setting a property also posts an UpdatePropertyEvent on the client bus.
		listener.await(UpdatePropertyEvent.class, 1);
	}
}
