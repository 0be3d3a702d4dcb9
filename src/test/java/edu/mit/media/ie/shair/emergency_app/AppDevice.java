/*
 * Runs one side of a two-phone exchange: the wifi.device property picks Alice's or Bob's script.
 * Both sides start the app under their own ANDROID_ID, pass the first-run name screen, and wait
 * until the network is started with exactly one peer. The Notifications shadow records each
 * notification's text in a static list that Bob's checks read in order. Every wait goes through
 * await, which hands the condition and its time limit to the WifiRadio and fails with the
 * condition's description if that returns false.
 */
package edu.mit.media.ie.shair.emergency_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapUser;

import edu.mit.media.ie.shair.emergency_app.activity.ChatActivity;
import edu.mit.media.ie.shair.emergency_app.activity.ContentScreensTest;
import edu.mit.media.ie.shair.emergency_app.activity.CreationActivity;
import edu.mit.media.ie.shair.emergency_app.activity.MainActivity;
import edu.mit.media.ie.shair.emergency_app.activity.NameSetActivity;
import edu.mit.media.ie.shair.network_wifi.WifiRadio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One phone of TwoDevicesTest, run in its own process and network namespace (-Dwifi.device=a|b,
 * -Dwifi.ip=its address). Alice posts a message; Bob's list and map show it, after the arriving and
 * arrived notifications; Bob chats to Alice and stays until Alice, who has read it, is gone.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp", shadows = AppDevice.Notifications.class)
public class AppDevice {
	/** The notification manager, keeping the text of every notification shown, in order. */
	@Implements(NotificationManager.class)
	public static class Notifications extends ShadowNotificationManager {
		/**
		 * Static, so the test can read it without holding the shadow instance that Robolectric
		 * creates. The copy-on-write list lets the test read it while notifications are being
		 * added.
		 */
		static final List<String> shown = new CopyOnWriteArrayList<String>();

		@Override
		@Implementation
		protected void notify(String tag, int id, Notification notification) {
			// The text is recorded before the notification is passed on to Robolectric's own
			// manager. A notification without EXTRA_TEXT is recorded as the string "null".
			shown.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
			super.notify(tag, id, notification);
		}
	}

	private ShAirApplication app;
	private WifiRadio radio;

	@Test
	public void run() throws Exception {
		// Any value other than "a", including a missing property, makes this phone Bob.
		boolean alice = "a".equals(System.getProperty("wifi.device"));
		app = AppHarness.start(alice ? "a11ce" : "b0b");
		radio = new WifiRadio(app, System.getProperty("wifi.ip"));
		radio.showAPs("SERS_0123456789ab");
		// Reports the main screen on top with the screen on, the device state under which
		// ShAirServiceTest shows the network running.
		AppHarness.device(MainActivity.class, true);

		// first run: the name screen
		NameSetActivity name = Robolectric.buildActivity(NameSetActivity.class).setup().get();
		((EditText) name.findViewById(R.id.editTextNameSet)).setText(alice ? "Alice" : "Bob");
		// Saves the name, so the launch that follows opens the launcher activity for a user who
		// has already set a name.
		name.findViewById(R.id.buttonNameSet).performClick();
		ActivityController<MainActivity> main = AppHarness.launch();
		await("peer found", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Exactly one peer is expected, the other phone, and the network must also report
				// itself started.
				return app.getNetworkController().isStarted() && app.getNetworkController().getPeers().size() == 1;
			}
		}, 120);
		if (alice) {
			alice(main);
		} else {
			bob(main);
		}
	}

	private void alice(ActivityController<MainActivity> main) throws Exception {
		main.get().findViewById(R.id.buttonMessage).performClick();
		// Builds the activity that the main screen asked for on the click, pausing and stopping
		// the main screen as Android would.
		CreationActivity create = AppHarness.<CreationActivity>started(main).get();
		((EditText) create.findViewById(R.id.editTextMessage)).setText("water here");
		create.findViewById(R.id.buttonShare).performClick();

		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
		final TextView incoming = (TextView) chat.findViewById(R.id.textViewChatIncoming);
		await("chat from Bob", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Bob's message arrives prefixed with his name and a colon, so only the exact text
				// he sends matches.
				return incoming.getText().toString().equals("Bob: hello Alice");
			}
		}, 120);
	}

	private void bob(ActivityController<MainActivity> main) throws Exception {
		// Tab 1 is the List tab. idle runs the switch on the main looper before the list and map
		// are looked up.
		main.get().getActionBar().setSelectedNavigationItem(1);
		AppHarness.idle();
		final ListView list = (ListView) main.get().findViewById(R.id.listViewContents);
		final MapUser map = ContentScreensTest.map(main.get());
		await("Alice's message listed and on the map, notified", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Two notifications are expected: one when the header arrives and one when the
				// content is complete. Their order is asserted below.
				return list.getCount() == 1 && map.markers().size() == 1 && Notifications.shown.size() == 2;
			}
		}, 120);
		assertEquals("Alice", ContentScreensTest.text(list.getChildAt(0), R.id.textViewContentListTitle));
		assertEquals("- water here", ContentScreensTest.text(list.getChildAt(0), R.id.textViewContentListComment));
		assertTrue(map.markers().get(0).getTitle().startsWith("message,"));
		assertEquals(Arrays.asList(app.getString(R.string.notify_arriving), app.getString(R.string.notify_arrived)),
				Notifications.shown);

		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
		final ListView peers = (ListView) chat.findViewById(R.id.listViewChatPeers);
		await("Alice in the chat list", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Alice must be the first row, because the click below selects position 0.
				return "Alice".equals(peers.getItemAtPosition(0));
			}
		}, 60);
		((EditText) chat.findViewById(R.id.editTextChatOutgoing)).setText("hello Alice");
		// The outgoing text is filled in before Alice's row is clicked; Alice's side waits for
		// exactly this text after "Bob: ".
		shadowOf(peers).performItemClick(0);
		await("Alice lost", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Bob stays until the network no longer lists Alice, that is, after her side has
				// read the message and finished.
				return app.getNetworkController().getPeers().isEmpty();
			}
		}, 120);
	}

	private void await(String what, Callable<Boolean> condition, int seconds) throws Exception {
		// The description becomes the assertion message, so a timeout names the step that did not
		// happen.
		assertTrue(what, radio.await(condition, seconds));
	}
}
