/*
 * Base for policies that start or stop the ShAir network from screen state and foreground status.
 */
package edu.mit.media.ie.shair.emergency_app.behavior;

import edu.mit.media.ie.shair.emergency_app.ShAirApplication;

public abstract class BehaviorManager {
	protected ShAirApplication shairApp;
	
	public BehaviorManager(ShAirApplication shairApp) {
		this.shairApp = shairApp;
	}
	
	public abstract void apply(boolean isScreenOn, boolean isInForeground);
}
