package edu.mit.media.ie.shair.android.control;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.network_wifi.config.MP2PNetworkConfig;

@Singleton
public class AndroidBridge implements AndroidController {

	private final MP2PNetworkConfig config;

	@Inject
	public AndroidBridge(Context context) {
		this.config = new MP2PNetworkConfig(context);
	}

	@Override
	public boolean isEnabledAP() {
        // Holding the config lock makes check and update one step; isEnabledAP re-enters the same
        // monitor, which Java allows.
        synchronized (config) {
        	return config.loadB("wifi.apSupport");
		}
	}
	
	@Override
	public void enableAP() {
        synchronized (config) {
        	// Saves only when the value actually changes.
        	if (!isEnabledAP()) {
            	config.storeB("wifi.apSupport", true);
            	config.save();
        	}
		}
	}
	
	@Override
	public void disableAP() {
        synchronized (config) {
        	if (isEnabledAP()) {
            	config.storeB("wifi.apSupport", false);
            	config.save();
        	}
		}
	}
}
