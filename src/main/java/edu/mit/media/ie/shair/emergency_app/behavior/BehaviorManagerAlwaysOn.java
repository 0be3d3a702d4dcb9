/*
 * Ignores screen and foreground state: the network runs exactly while the application marks it on,
 * otherwise it is stopped.
 */
package edu.mit.media.ie.shair.emergency_app.behavior;

import edu.mit.media.ie.shair.emergency_app.ShAirApplication;

public class BehaviorManagerAlwaysOn extends BehaviorManager {
	public BehaviorManagerAlwaysOn(ShAirApplication shairApp) {
		super(shairApp);
	}

	public void apply(boolean isScreenOn, boolean isInForeground) {
		if (shairApp.isNetworkMarkedOn()) {
			shairApp.startNetwork();
		} else {
			shairApp.stopNetwork();
		}
	}
}
