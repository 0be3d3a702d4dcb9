package edu.mit.media.ie.shair.emergency_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import edu.mit.media.ie.shair.emergency_app.activity.MainActivity;
import edu.mit.media.ie.shair.network_bt.MP2PNetworkTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * The start: the app comes up from its manifest on Robolectric, shows the main screen (map and
 * list tabs, the post buttons), starts its network, and leaves a picture of the screen in the
 * build folder (target/main-screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = MP2PNetworkTest.ClosableServerSocket.class)
public class StartAppTest {

	@After
	public void stopNetwork() throws Exception {
		AppHarness.stopNetwork();
	}

	@Test
	public void launchToMainScreen() throws Exception {
		final ShAirApplication app = AppHarness.startNamed("Alice");
		AppHarness.device(MainActivity.class, true);
		MainActivity main = AppHarness.<MainActivity>launch().get();
		// the main looper runs until the app has started its network (2 s after the screen shows)
		assertTrue(AppHarness.await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return app.getNetworkController().isStarted();
			}
		}, 30));

		ActionBar bar = main.getActionBar();
		assertEquals(2, bar.getTabCount());
		assertEquals("Map", bar.getTabAt(0).getText());
		assertEquals("List", bar.getTabAt(1).getText());
		assertEquals(0, bar.getSelectedNavigationIndex());
		assertEquals("Alice", ((TextView) main.findViewById(R.id.textViewNickname)).getText().toString());
		assertTrue(main.findViewById(R.id.linearLayoutMap).isShown());
		assertEquals(View.VISIBLE, main.findViewById(R.id.buttonCamera).getVisibility());
		File png = AppHarness.screenshot(main, "main-screen");
		System.out.println("main screen: " + png);
	}
}
