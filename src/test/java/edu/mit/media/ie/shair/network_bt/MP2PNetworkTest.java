package edu.mit.media.ie.shair.network_bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.provider.Settings;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import edu.mit.media.ie.shair.android.AndroidDriverFactory;
import edu.mit.media.ie.shair.middleware.common.Event;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.RawMessage;
import edu.mit.media.ie.shair.middleware.event.LostPeerEvent;
import edu.mit.media.ie.shair.middleware.event.MessageReceivedEvent;
import edu.mit.media.ie.shair.middleware.event.MessageSentEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStartedEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStoppedEvent;
import edu.mit.media.ie.shair.middleware.event.NewPeerEvent;
import edu.mit.media.ie.shair.network_bt.message.MP2PMessage;
import edu.mit.media.ie.shair.network_bt.message.MP2PMessageHeader;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothServerSocket;

/**
 * The Bluetooth driver under Robolectric's Bluetooth shadows. The remote device is played by the
 * test on the shadow sockets' pipes, speaking the peer notice and data link protocols.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {MP2PNetworkTest.ListeningAdapter.class, MP2PNetworkTest.ClosableServerSocket.class})
public class MP2PNetworkTest {

	private static final UUID PEER_DETECTION = UUID.fromString("03e8b400-9eb8-11e3-af16-0002a5d5c51b");
	private static final UUID DATA_LINK = UUID.fromString("91183ca0-8541-11e3-8049-0002a5d5c51b");
	// with these two addresses the remote device is the one that opens the peer notice link
	private static final String LOCAL_ADDRESS = "00:11:22:33:44:55";
	private static final String REMOTE_ADDRESS = "66:77:88:99:AA:BB";
	private static final String REMOTE_ID = "00000000remote01";
	// with this address this side is the one that opens the peer notice link
	private static final String CALLED_ADDRESS = "66:77:88:99:AA:BC";
	private static final String OTHER_ADDRESS = "22:33:44:55:66:77";

	private final List<Event> events = new CopyOnWriteArrayList<Event>();

	@Test
	public void peerIsFoundAndMessageIsReceivedBetweenStartAndStop() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "10ca1");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setAddress(LOCAL_ADDRESS);
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		BluetoothDevice remote = ShadowBluetoothDevice.newInstance(REMOTE_ADDRESS);
		shadowOf(adapter).setBondedDevices(Collections.singleton(remote));

		MP2PNetwork network = new AndroidDriverFactory(context).newBluetoothNetworkDriver();
		EventBus bus = new EventBus();
		bus.register(new Object() {
			@Subscribe
			public void record(Event event) {
				events.add(event);
			}
		});
		network.addEventBus(bus);
		network.start();
		await(NetworkStartedEvent.class);

		// a message to a peer with no Bluetooth path is not reported as sent
		network.sendToOne(new Peer(REMOTE_ID), new Text("too early"));
		for (Event event : events) {
			assertFalse(event instanceof MessageSentEvent);
		}

		// discovery finds the bonded device, asks for its services and sees the peer detection one
		for (int i = 0; i < 200 && !adapter.isDiscovering(); i++) {
			Thread.sleep(100);
		}
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, remote));
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(remote).getFetchUuidsWithSdpCount());
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_UUID).putExtra(BluetoothDevice.EXTRA_DEVICE, remote)
				.putExtra(BluetoothDevice.EXTRA_UUID, new Parcelable[] {new ParcelUuid(PEER_DETECTION)}));
		shadowOf(Looper.getMainLooper()).idle();

		// three tries to call a device whose socket cannot be made give their notice links back
		BluetoothDevice called = ShadowBluetoothDevice.newInstance(CALLED_ADDRESS);
		shadowOf(called).setShouldThrowSecurityExceptions(true);
		for (int i = 0; i < 3; i++) {
			context.sendBroadcast(new Intent(BluetoothDevice.ACTION_UUID).putExtra(BluetoothDevice.EXTRA_DEVICE, called)
					.putExtra(BluetoothDevice.EXTRA_UUID, new Parcelable[] {new ParcelUuid(PEER_DETECTION)}));
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(500);
		}

		// the remote device connects to the peer notice service and pings
		BluetoothSocket notice = shadowOf(listening(PEER_DETECTION)).deviceConnected(remote);
		ObjectOutputStream noticeOut = output(notice);
		noticeOut.writeObject("PEER_NOTICE " + REMOTE_ID);
		noticeOut.flush();
		assertEquals(new Peer(REMOTE_ID), await(NewPeerEvent.class).getPeer());
		ObjectInputStream noticeIn = new ObjectInputStream(shadowOf(notice).getOutputStreamSink());
		assertEquals("PEER_NOTICEACK 0000000000010ca1", noticeIn.readObject());
		assertEquals(Collections.singletonList(new Peer(REMOTE_ID)), network.getPeers());

		// a device whose hello is not text is turned away, and the data link server goes on
		ObjectOutputStream oddOut = output(shadowOf(listening(DATA_LINK)).deviceConnected(ShadowBluetoothDevice.newInstance(OTHER_ADDRESS)));
		oddOut.writeObject(Integer.valueOf(1));
		oddOut.flush();

		// another device opens a data link under the remote's ID: its message is not taken
		BluetoothSocket other = shadowOf(listening(DATA_LINK)).deviceConnected(ShadowBluetoothDevice.newInstance(OTHER_ADDRESS));
		ObjectOutputStream otherOut = output(other);
		otherOut.writeObject("HELLO " + REMOTE_ID);
		otherOut.writeObject("SEND");
		otherOut.writeObject(new MP2PMessage(new MP2PMessageHeader("DATA"), new Text("from another device")));
		otherOut.flush();

		// it opens a data link and sends one message
		BluetoothSocket link = shadowOf(listening(DATA_LINK)).deviceConnected(remote);
		link.connect(); // connected, as an accepted socket is on a device
		ObjectOutputStream linkOut = output(link);
		ObjectInputStream linkIn = new ObjectInputStream(shadowOf(link).getOutputStreamSink());
		linkOut.writeObject("HELLO " + REMOTE_ID);
		linkOut.flush();
		assertEquals("HELLOACK 0000000000010ca1", linkIn.readObject());
		linkOut.writeObject("SEND");
		linkOut.writeObject(new MP2PMessage(new MP2PMessageHeader("DATA"), new Text("hello")));
		linkOut.flush();
		MessageReceivedEvent received = await(MessageReceivedEvent.class);
		assertEquals(new Peer(REMOTE_ID), received.getSender());
		assertEquals("hello", ((Text) received.getMessage()).text);

		// a message holding a value of any Serializable class, here a Date, arrives too
		Text dated = new Text("dated");
		dated.date = new Date(1234L);
		linkOut.writeObject("SEND");
		linkOut.writeObject(new MP2PMessage(new MP2PMessageHeader("DATA"), dated));
		linkOut.flush();
		assertEquals(new Date(1234L), ((Text) await(MessageReceivedEvent.class).getMessage()).date);

		// an object that is not a message ends the link, and the driver closes its socket
		linkOut.writeObject("SEND");
		linkOut.writeObject("hello");
		linkOut.flush();
		for (int i = 0; i < 200 && link.isConnected(); i++) {
			Thread.sleep(100);
		}
		assertFalse(link.isConnected());

		// the remote device leaves
		linkOut.close();
		noticeOut.close();
		assertEquals(new Peer(REMOTE_ID), await(LostPeerEvent.class).getPeer());

		network.stop();
		await(NetworkStoppedEvent.class);
		ListeningAdapter.sockets.clear();
		network.start();
		await(NetworkStartedEvent.class);
		assertNotNull(listening(PEER_DETECTION));
		network.stop();
		await(NetworkStoppedEvent.class);
		assertTrue(network.getPeers().isEmpty());
	}

	private static ObjectOutputStream output(BluetoothSocket socket) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(shadowOf(socket).getInputStreamFeeder());
		out.flush();
		return out;
	}

	private <T extends Event> T await(Class<T> type) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			for (Event event : events) {
				if (type.isInstance(event)) {
					events.remove(event);
					return type.cast(event);
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	private static BluetoothServerSocket listening(UUID uuid) throws InterruptedException {
		for (int i = 0; i < 200 && !ListeningAdapter.sockets.containsKey(uuid); i++) {
			Thread.sleep(100);
		}
		return ListeningAdapter.sockets.get(uuid);
	}

	static class Text extends RawMessage {
		private static final long serialVersionUID = 1L;
		final String text;
		Date date;

		Text(String text) {
			this.text = text;
		}
	}

	/** Robolectric's adapter, keeping the server sockets it hands out so the test can connect to them. */
	@Implements(BluetoothAdapter.class)
	public static class ListeningAdapter extends ShadowBluetoothAdapter {
		static final Map<UUID, BluetoothServerSocket> sockets = new ConcurrentHashMap<UUID, BluetoothServerSocket>();

		@Implementation
		@Override
		protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
			BluetoothServerSocket socket = super.listenUsingRfcommWithServiceRecord(name, uuid);
			sockets.put(uuid, socket);
			return socket;
		}
	}

	/** Robolectric's server socket, where close() ends a waiting accept() as on a device. */
	@Implements(BluetoothServerSocket.class)
	public static class ClosableServerSocket extends ShadowBluetoothServerSocket {
		private volatile boolean closed;

		@Implementation
		@Override
		protected BluetoothSocket accept(int timeout) throws IOException {
			while (!closed) {
				try {
					return super.accept(100);
				} catch (IOException e) {
					// timed out: look again
				}
			}
			throw new IOException("Socket closed");
		}

		@Implementation
		@Override
		protected void close() throws IOException {
			closed = true;
			super.close();
		}
	}
}
