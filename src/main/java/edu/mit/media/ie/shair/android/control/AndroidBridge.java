/*
 * Keeps the access-point support flag in the persistent network config. Reads and changes run
 * under a lock on the one config object this singleton owns. enableAP and disableAP check the
 * current value first and only store and save when it would change.
 */
package edu.mit.media.ie.shair.android.control;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.network_wifi.config.MP2PNetworkConfig;
import edu.mit.media.ie.shair.network_wifi.wifi.MP2PWifiManager;

@Singleton
public class AndroidBridge implements AndroidController {

	private final MP2PNetworkConfig config;

	@Inject
	public AndroidBridge(Context context) {
		this.config = new MP2PNetworkConfig(context);
	}

	@Override
	public boolean isEnabledAP() {
        synchronized (config) {
        	return config.loadB(MP2PWifiManager.WIFI_AP_SUPPORT);
		}
	}
	
	@Override
	public void enableAP() {
        synchronized (config) {
        	// Calling isEnabledAP here takes the same lock again. Java monitors are reentrant, so
        	// this does not block, and the check and the write happen as one step.
        	if (!isEnabledAP()) {
            	config.storeB(MP2PWifiManager.WIFI_AP_SUPPORT, true);
            	config.save();
        	}
		}
	}
	
	@Override
	public void disableAP() {
        synchronized (config) {
        	if (isEnabledAP()) {
            	config.storeB(MP2PWifiManager.WIFI_AP_SUPPORT, false);
            	config.save();
        	}
		}
	}
}
