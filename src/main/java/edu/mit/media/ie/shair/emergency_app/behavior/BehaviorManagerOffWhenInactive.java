/*
 * Runs the network only while it is marked on, the screen is on and the app is in the foreground;
 * in every other case it stops.
 */
package edu.mit.media.ie.shair.emergency_app.behavior;

import edu.mit.media.ie.shair.emergency_app.ShAirApplication;

public class BehaviorManagerOffWhenInactive extends BehaviorManager {
	public BehaviorManagerOffWhenInactive(ShAirApplication shairApp) {
		super(shairApp);
	}

	public void apply(boolean isScreenOn, boolean isInForeground) {
		if (shairApp.isNetworkMarkedOn()) {
			if (isScreenOn && isInForeground) {
				shairApp.startNetwork();
			} else {
				shairApp.stopNetwork();
			}
		} else {
			shairApp.stopNetwork();
		}
	}
}
