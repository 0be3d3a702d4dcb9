/*
 * Keeps the network on while the app is visible and, when it is not, switches it on and off on a
 * fixed cycle, arming the behavior timer for the next switch.
 */
package edu.mit.media.ie.shair.emergency_app.behavior;

import edu.mit.media.ie.shair.emergency_app.ShAirApplication;
import edu.mit.media.ie.shair.emergency_app.utility.TimeUtil;

public class BehaviorManagerPeriodic extends BehaviorManager {
	private final long onPeriod;
	private final long totalPeriod;
	
	public BehaviorManagerPeriodic(ShAirApplication shairApp, long onPeriod, long offPeriod) {
		super(shairApp);
		this.onPeriod = onPeriod;
		this.totalPeriod = onPeriod + offPeriod;
	}
	
	public void apply(boolean isScreenOn, boolean isInForeground) {
		if (shairApp.isNetworkMarkedOn()) {
			if (isScreenOn && isInForeground) {
				shairApp.startNetwork();
			} else {
				// Phase is the current time modulo the cycle: with on 10000 and off 50000 the
				// total is 60000, so a modTime of 7000 starts the network and re-checks after
				// 3000, while 25000 stops it and re-checks after 35000.
				final long modTime = TimeUtil.getNowLong() % totalPeriod;
				if (modTime < onPeriod) {
					shairApp.startNetwork();
					shairApp.applyBehaviorTimer(onPeriod - modTime);
				} else {
					shairApp.stopNetwork();
					shairApp.applyBehaviorTimer(totalPeriod - modTime);
				}
			}
		} else {
			shairApp.stopNetwork();
		}
	}
}
