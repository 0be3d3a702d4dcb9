package edu.mit.media.ie.shair.emergency_app;

import com.google.common.eventbus.EventBus;

import edu.mit.media.ie.shair.emergency_app.object.Location;
import edu.mit.media.ie.shair.emergency_app.utility.ContentUtil;
import edu.mit.media.ie.shair.middleware.DriverFactory;
import edu.mit.media.ie.shair.middleware.TestNode;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.ShAirInterface;
import edu.mit.media.ie.shair.middleware.content.ContentManagerPlugin;
import edu.mit.media.ie.shair.middleware.event.MessageReceivedEvent;
import edu.mit.media.ie.shair.middleware.message.ChunkResponseMessage;
import edu.mit.media.ie.shair.middleware.message.ResourceAvailableMessage;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Test helper: another user's phone in the same process, a ShAir of its own. What the user posts
 * is made by the app's own code run on that ShAir; it reaches the app's ShAir as its network
 * would deliver it, the header first and then chunk by chunk, when the test says so.
 */
public class OtherUser {
	private final ShAirApplication app;
	private final TestNode phone;
	private final String name;

	public OtherUser(ShAirApplication app, String peerId, String name) {
		this.app = app;
		this.phone = new TestNode(DriverFactory.newVirtualNetworkDriver(new Peer(peerId)));
		this.name = name;
	}

	/** Takes and shares a photo on this user's phone (ContentUtil as PutContentTask calls it). */
	public ContentHeader postPhoto(File photo, String comment, Location location) throws Exception {
		ShAirInterface own = shair();
		String ownName = app.getCreatorName();
		app.setShAir(phone.shair);
		app.setCreatorName(name);
		try {
			ContentHeader ch = ContentUtil.putFile(photo);
			ContentUtil.addPhotoProperties(ch, photo);
			ContentUtil.markCreationAndShare(ch, comment, photo.getName(), 0, location);
			return ContentUtil.getContentHeader(ch.getContentId());
		} finally {
			app.setShAir(own);
			app.setCreatorName(ownName);
		}
	}

	/** The app's phone hears that this user has the content. */
	public void advertise(ContentHeader ch) throws Exception {
		deliver(new MessageReceivedEvent(phone.peer, new ResourceAvailableMessage(ch)));
	}

	/** The app's phone receives a chunk of the content from this user. */
	public void sendChunk(ContentHeader ch, int chunk) throws Exception {
		ContentManagerPlugin store = phone.shair.getInjector().getInstance(ContentManagerPlugin.class);
		deliver(new MessageReceivedEvent(phone.peer, new ChunkResponseMessage(store.retrieveChunk(ch.getContentId(), chunk))));
	}

	private void deliver(MessageReceivedEvent event) throws Exception {
		shair().getInjector().getInstance(EventBus.class).post(event);
	}

	private ShAirInterface shair() throws Exception {
		Field field = ShAirApplication.class.getDeclaredField("shair");
		field.setAccessible(true);
		return (ShAirInterface) field.get(app);
	}
}
