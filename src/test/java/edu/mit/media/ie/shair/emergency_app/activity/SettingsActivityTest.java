/*
 * Robolectric tests of SettingsActivity. changeSettings turns off the network toggle and the
 * authorization box, then turns on the hotspot toggle and confirms its dialog, checking the
 * application state after each. It then changes the control centre address, opens the name screen,
 * stops the settings screen, and builds the screen again to see the saved values.
 * resetDeletesAppData confirms the reset dialog and checks that stored content, the app's
 * ".shair-" files, the service and the process are all gone. answer clicks a button on the latest
 * alert dialog and idles so its handler finishes.
 */
package edu.mit.media.ie.shair.emergency_app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ToggleButton;

import edu.mit.media.ie.shair.emergency_app.AppHarness;
import edu.mit.media.ie.shair.emergency_app.R;
import edu.mit.media.ie.shair.emergency_app.ShAirApplication;
import edu.mit.media.ie.shair.emergency_app.ShAirService;
import edu.mit.media.ie.shair.emergency_app.utility.ContentUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;

/**
 * The settings screen (its menu entry is hidden in the built set-up, as are the hotspot toggle and
 * reset; the screen and its controls are still there).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SettingsActivityTest {

	private static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling runs whatever work the click posted before the caller checks state.
		AppHarness.idle();
	}

	@Test
	public void changeSettings() throws Exception {
		ShAirApplication app = AppHarness.startNamed("Alice");
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity settings = controller.get();

		ToggleButton shair = (ToggleButton) settings.findViewById(R.id.toggleButtonShAir);
		assertTrue(shair.isChecked());
		// Turning the toggle off marks the network off in the application at once.
		shair.performClick();
		assertFalse(app.isNetworkMarkedOn());

		CheckBox authorized = (CheckBox) settings.findViewById(R.id.checkBoxAuthorized);
		assertTrue(authorized.isChecked());
		authorized.performClick();
		assertFalse(app.isAuthorized());

		ToggleButton ap = (ToggleButton) settings.findViewById(R.id.toggleButtonAP);
		// Hidden controls still respond to clicks; the hotspot only turns on after the dialog is
		// confirmed.
		assertEquals(View.GONE, ap.getVisibility());
		ap.performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(app.isEnabledAP());

		EditText address = (EditText) settings.findViewById(R.id.editTextServerAddress);
		// The address shown before any change.
		assertEquals("192.168.2.210:9527", address.getText().toString());
		address.setText("127.0.0.1:9527");

		EditText name = (EditText) settings.findViewById(R.id.editTextCreatorName);
		assertEquals("Alice", name.getText().toString());
		// Clicking the name field opens the name screen instead of editing in place.
		name.performClick();
		Intent nameSet = shadowOf(settings).getNextStartedActivity();
		assertEquals(NameSetActivity.class.getName(), nameSet.getComponent().getClassName());
		// the name screen restores the saved state before the settings screen stops
		Robolectric.buildActivity(NameSetActivity.class, nameSet).setup();
		// The network mark set on this screen survives the name screen restoring the saved state.
		assertFalse(app.isNetworkMarkedOn());

		// The new address is checked only after the screen has paused and stopped.
		controller.pause().stop();
		assertEquals("127.0.0.1:9527", app.getControlCenterAddress());
		// what was set is there when the screen opens again
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertFalse(((ToggleButton) settings.findViewById(R.id.toggleButtonShAir)).isChecked());
		assertFalse(((CheckBox) settings.findViewById(R.id.checkBoxAuthorized)).isChecked());
		assertTrue(((ToggleButton) settings.findViewById(R.id.toggleButtonAP)).isChecked());
	}

	@Test
	public void resetDeletesAppData() throws Exception {
		ShAirApplication app = AppHarness.startNamed("Alice");
		// Stores one content, so the external files folder is not empty before reset.
		ContentUtil.putSerializable("DUMMY CONTENT BODY");
		File files = app.getExternalFilesDir(null);
		assertTrue(files.list().length > 0);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

		View reset = settings.findViewById(R.id.buttonReset);
		// The reset button is invisible but still takes a click.
		assertEquals(View.INVISIBLE, reset.getVisibility());
		reset.performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		// After the reset: no content, no ".shair-" files, ShAirService stopped, the screen
		// finishing and the app's own process killed.
		assertTrue(app.getContentController().getAllContent().isEmpty());
		for (String file : files.list()) {
			assertFalse(file, file.startsWith(".shair-"));
		}
		assertEquals(ShAirService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(settings.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
