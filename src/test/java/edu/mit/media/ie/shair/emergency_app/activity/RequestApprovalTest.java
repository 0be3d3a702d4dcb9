/*
 * One Robolectric test of approving a supply request Alice posted, and of the dialogs shown on the
 * way. The same list row is tapped three times: while the user is not authorized it shows a
 * pending dialog, once authorized with no active network a no-network dialog, and with the network
 * back an approval dialog. The approval's positive button sends the request line to a loopback UDP
 * socket that stands for the control centre, and the row then shows it as approved. The tap helper
 * clicks row 0, idles, and returns the latest dialog, which must be showing.
 */
package edu.mit.media.ie.shair.emergency_app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.TextView;

import edu.mit.media.ie.shair.emergency_app.AppHarness;
import edu.mit.media.ie.shair.emergency_app.R;
import edu.mit.media.ie.shair.emergency_app.ShAirApplication;
import edu.mit.media.ie.shair.emergency_app.object.Location;
import edu.mit.media.ie.shair.emergency_app.thread.PutContentTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.Callable;

/**
 * An authorized responder approves a supply request and forwards it to the control centre; the
 * pending, no-network and approved dialogs on the way.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp")
public class RequestApprovalTest {

	@Test
	public void responderApprovesRequestToControlCentre() throws Exception {
		ShAirApplication app = AppHarness.startNamed("Alice");
		DatagramSocket centre = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		centre.setSoTimeout(20000);
		app.setControlCenterAddress("127.0.0.1:" + centre.getLocalPort());
		// Not authorized yet, so the first tap can only show the request as pending.
		app.authorize(false);
		// Item "Water" with id 3, quantity 10 and priority 2; these show up as "Water x 10" and
		// "lv. 2" in the dialog and as "3 10 2" on the wire.
		ContentScreensTest.post(new PutContentTask("Water", 3, 10, "for the shelter", CreationActivity.MODE_SUPPLY, 2,
				new Location(-122.43, 37.785)));
		MainActivity main = AppHarness.<MainActivity>launch().get();
		main.getActionBar().setSelectedNavigationItem(1);
		AppHarness.idle();
		final ListView list = (ListView) main.findViewById(R.id.listViewContents);

		AlertDialog dialog = tap(list);
		assertEquals("Pending request", shadowOf(dialog).getTitle());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Delivery (lv. 2): Water x 10\nAlice ("));
		dialog.dismiss();

		app.authorize(true);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		dialog = tap(list);
		assertEquals("No network connection", shadowOf(dialog).getTitle());
		dialog.dismiss();
		shadowOf(cm).setActiveNetworkInfo(network);

		dialog = tap(list);
		assertEquals("Approve request", shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
		DatagramPacket packet = new DatagramPacket(new byte[100], 100);
		centre.receive(packet);
		centre.close();
		// Latitude 37.785 and longitude -122.43 from the location, then 1 for a supply, item 3,
		// quantity 10 and priority 2.
		assertEquals("37.785 -122.43 1 3 10 2\n", new String(packet.getData(), 0, packet.getLength()));
		assertTrue("shown approved", AppHarness.await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// An approved row shows its item text in the normal typeface.
				TextView item = (TextView) list.getChildAt(0).findViewById(R.id.textViewContentListItem);
				return item.getTypeface() == Typeface.defaultFromStyle(Typeface.NORMAL);
			}
		}, 10));
		// A further tap on the same row now gives the approved dialog.
		assertEquals("Approved request", shadowOf(tap(list)).getTitle());
	}

	/** Taps the first row; returns the dialog it opens. */
	private static AlertDialog tap(ListView list) {
		shadowOf(list).performItemClick(0);
		// Idling lets the click show the dialog before it is read.
		AppHarness.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}
}
