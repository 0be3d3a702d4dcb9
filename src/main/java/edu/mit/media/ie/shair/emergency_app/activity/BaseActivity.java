/*
 * Base for the app's screens: each screen restores the application's state and sets the locale on
 * create, reapplies the behavior timer on resume and stop, and saves the state on stop.
 */
package edu.mit.media.ie.shair.emergency_app.activity;

import android.app.Activity;
import android.os.Bundle;

import edu.mit.media.ie.shair.emergency_app.ShAirApplication;
import edu.mit.media.ie.shair.emergency_app.utility.InitUtil;

public class BaseActivity extends Activity {

	protected ShAirApplication shairApp = null;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		shairApp = (ShAirApplication) getApplication();
		shairApp.restoreState();

		InitUtil.setLocale(getBaseContext());
	}

	@Override
	protected void onResume() {
		super.onResume();
		shairApp.applyBehaviorTimer();
	}

	@Override
	protected void onStop() {
		super.onStop();
		shairApp.applyBehaviorTimer();
		shairApp.saveState();
	}
}
