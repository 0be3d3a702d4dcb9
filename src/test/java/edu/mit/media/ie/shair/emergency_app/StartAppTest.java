package edu.mit.media.ie.shair.emergency_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import edu.mit.media.ie.shair.emergency_app.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;

/**
 * The start: the app comes up from its manifest on Robolectric, shows the main screen for a few
 * seconds and leaves a picture of it in the build folder (main-screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartAppTest {

	@Test
	public void launchToMainScreen() throws Exception {
		ShAirApplication app = AppHarness.start();
		AppHarness.nameSet("Alice");
		AppHarness.device(MainActivity.class, true);
		MainActivity main = AppHarness.<MainActivity>launch().get();
		AppHarness.run(3000);

		ActionBar bar = main.getActionBar();
		assertEquals(2, bar.getTabCount());
		assertEquals("Map", bar.getTabAt(0).getText());
		assertEquals(0, bar.getSelectedNavigationIndex());
		assertEquals("Alice", ((TextView) main.findViewById(R.id.textViewNickname)).getText().toString());
		assertTrue(main.findViewById(R.id.linearLayoutMap).isShown());
		assertEquals(View.VISIBLE, main.findViewById(R.id.buttonCamera).getVisibility());
		File png = AppHarness.screenshot(main, "main-screen");
		System.out.println("main screen: " + png);
		assertTrue(app.isShAirSet());
	}
}
