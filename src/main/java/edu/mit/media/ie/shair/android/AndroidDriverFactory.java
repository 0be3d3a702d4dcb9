/*
 * Builds Android-specific drivers that share one context and one local Peer. The peer ID comes
 * from the device's Secure.ANDROID_ID, left-padded with zeros. The WiFi and Bluetooth drivers
 * receive both the context and the peer. The file storage driver is rooted in the app's external
 * files directory.
 */
package edu.mit.media.ie.shair.android;

import android.content.Context;
import android.provider.Settings;

import edu.mit.media.ie.shair.middleware.DriverFactory;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.storage.FileStorageDriver;
import edu.mit.media.ie.shair.network_wifi.MP2PNetwork;
import edu.mit.media.ie.shair.network_wifi.config.MP2PNetworkConfig;
import edu.mit.media.ie.shair.network_wifi.wifi.MP2PWifiManager;

import java.io.IOException;

public final class AndroidDriverFactory {

	private final Peer peer;
	private final Context context;
	
	public AndroidDriverFactory(Context context) {
		AndroidConfigurer.configure();
	
		this.context = context;
		
		// Padding example: a 13-character ID gets 3 zeros in front, giving 16 characters. An ID
		// already 16 or more characters long leaves missing at zero or below, so the loop never
		// runs and the ID is kept as is.
		String myID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// left-pad the id with zeros to 16 characters
    	int i;
    	int missing = 16 - myID.length();
    	for (i = 0; i < missing; i++) {
    		myID = "0" + myID;
    	}
    	this.peer = new Peer(myID);
	}
	
	public MP2PNetwork newWiFiNetworkDriver(String ssidBase) {
		MP2PNetworkConfig config = new MP2PNetworkConfig(context);
		// The SSID base is stored and saved to the network config before the driver is constructed
		// from the same context, so the saved value is already in place when the driver is
		// created.
		config.storeS(MP2PWifiManager.WIFI_SSID_BASE, ssidBase);
		config.save();
		return new MP2PNetwork(context, peer);
	}
	
	public edu.mit.media.ie.shair.network_bt.MP2PNetwork newBluetoothNetworkDriver() {
		return new edu.mit.media.ie.shair.network_bt.MP2PNetwork(context, peer);
	}
	
	public FileStorageDriver newFileStorageDriver() throws IOException {
		return DriverFactory.newFileStorageDriver(context.getExternalFilesDir(null).getAbsolutePath());
	}

	public Peer getLocalPeer() {
		return peer;
	}
}
