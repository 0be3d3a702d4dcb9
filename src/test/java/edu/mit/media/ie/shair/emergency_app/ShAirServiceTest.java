/*
 * Tests the app's background behaviour through AppHarness. The first test changes the reported
 * screen state and top activity, then waits for the network to start or stop. The second stores
 * another peer's content and watches notification id 0 go from the arriving text to the arrived
 * text, then checks that it is cleared when the main screen resumes. Every wait polls the main
 * looper with one of the two callable factories, within a limit in seconds.
 */
package edu.mit.media.ie.shair.emergency_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import edu.mit.media.ie.shair.emergency_app.activity.MainActivity;
import edu.mit.media.ie.shair.emergency_app.utility.ContentUtil;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.control.NetworkController;
import edu.mit.media.ie.shair.network_bt.MP2PNetworkTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.concurrent.Callable;

/**
 * What runs in the background: the network follows the screen and the foreground, and content
 * from others raises the notification.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = MP2PNetworkTest.ClosableServerSocket.class)
public class ShAirServiceTest {

	/**
	 * The check holds when the network's started state equals the wanted one, so one helper serves
	 * waits in both directions.
	 */
	private static Callable<Boolean> started(final NetworkController network, final boolean started) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return network.isStarted() == started;
			}
		};
	}

	@Test
	public void networkRunsWhileScreenOnAndAppOnTop() throws Exception {
		ShAirApplication app = AppHarness.startNamed("Alice");
		NetworkController network = app.getNetworkController();
		AppHarness.device(MainActivity.class, true);
		// The launch comes after the device reports the app on top with the screen on, which is
		// the state in which the network is expected to start.
		ActivityController<MainActivity> main = AppHarness.launch();
		assertTrue(AppHarness.await(started(network, true), 30));

		AppHarness.device(MainActivity.class, false);
		// The reported device state changes before the broadcast, so anything the app reads when
		// the broadcast arrives already shows the screen off.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertTrue(AppHarness.await(started(network, false), 30));
		AppHarness.device(MainActivity.class, true);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertTrue(AppHarness.await(started(network, true), 30));

		// another app comes on top
		AppHarness.device(null, true);
		// With another app reported on top, the main activity goes through pause and stop, as when
		// a user switches away; the network must then stop within 30 seconds.
		main.pause().stop();
		assertTrue(AppHarness.await(started(network, false), 30));
	}

	@Test
	public void notifiesArrivingAndArrivedContent() throws Exception {
		final ShAirApplication app = AppHarness.startNamed("Alice");
		ActivityController<MainActivity> main = AppHarness.launch();
		final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// another responder's message: first its header arrives, then its fields complete it
		ContentId cid = new ContentId(new Peer("00000000b0b00001"), "message1");
		// The id names a peer other than this device. Stored with only a body, the content has its
		// header but not yet its message fields, so the arriving text is expected.
		app.getContentController().putSerializableContent(cid, "DUMMY CONTENT BODY");
		assertTrue(AppHarness.await(shown(manager, app.getString(R.string.notify_arriving)), 20));
		ContentUtil.addRequestProperties(ContentUtil.getContentHeader(cid), "message", "", 0, 0);
		// Adding the message request properties completes the content; notification id 0 must then
		// carry the arrived text, and the content must be marked as received.
		assertTrue(AppHarness.await(shown(manager, app.getString(R.string.notify_arrived)), 20));
		assertTrue(ContentUtil.isReceiptMarked(ContentUtil.getContentHeader(cid)));

		Notification notification = shadowOf(manager).getNotification(0);
		// The notification's pending intent holds one saved intent, and tapping it must open
		// MainActivity.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntents()[0];
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		// looking at the main screen clears it
		main.pause().resume();
		// Resuming the main screen must leave no notifications at all.
		assertEquals(0, shadowOf(manager).size());
	}

	private static Callable<Boolean> shown(final NotificationManager manager, final String text) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Both notifications use id 0; this stays null until the first one is posted.
				Notification n = shadowOf(manager).getNotification(0);
				return n != null && text.equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			}
		};
	}
}
