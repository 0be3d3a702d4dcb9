/*
 * Caches the latest Wi-Fi scan results and filters them down to access points whose SSID begins
 * with a fixed prefix. set stores a list and starts a fresh MP2PTimeout, reset clears both, and
 * isExpired reports an empty cache or a timed-out timer. Every public method synchronizes on the
 * instance, so scan delivery and readers can share it.
 */
package edu.mit.media.ie.shair.network_wifi.wifi;

import android.net.wifi.ScanResult;
import android.util.Log;

import edu.mit.media.ie.shair.network_bt.time.MP2PTimeout;

import java.util.ArrayList;
import java.util.List;

public class MP2PWifiAPScanResults {
	
	private static final String TAG = "MP2PWifiAPScanResults";
	private static final int SCAN_VALID_TIME = 10;
		
	private String ssidBase;
	private List<ScanResult> scanResults;
	private MP2PTimeout expirationTimer;
	
	
	public MP2PWifiAPScanResults(String _ssidBase) {
		ssidBase = _ssidBase;
		scanResults = null;
		expirationTimer = null;
	}
	
	public synchronized void set(List<ScanResult> scanResults) {
		DEBUG("setScanResults");
		this.scanResults = scanResults;
		// Each set restarts the validity window, so results stay usable for SCAN_VALID_TIME from
		// the latest scan.
		expirationTimer = new MP2PTimeout(SCAN_VALID_TIME);
		
		for (ScanResult result : scanResults) {
			DEBUG("SSID: "+result.SSID+" BSSID: "+result.BSSID+" level: "+result.level+" freq: "+result.frequency);
		}
	}
	
	public synchronized void reset() {
		scanResults = null;
		expirationTimer = null;
	}	
	
	public synchronized List<ScanResult> getEligibleScanResults() {
		DEBUG("getEligibleScanResults");
		
		List<ScanResult> ssidMatched = new ArrayList<ScanResult>();
		
		if (scanResults != null) {
			for (ScanResult result : scanResults) {
				// This is a case-sensitive prefix match: with prefix "mp2p", "mp2p-7" matches but
				// "x-mp2p" does not.
				if (result.SSID.startsWith(ssidBase)) {
					ssidMatched.add(result);
					DEBUG("SSID: "+result.SSID+" BSSID: "+result.BSSID+" level: "+result.level+" freq: "+result.frequency);					
				}
			}
		}
		
		return ssidMatched;
	}
	
	public synchronized boolean isExpired() {
		// The null check comes first, so expirationTimer is not dereferenced after reset has
		// cleared it.
		return scanResults == null || expirationTimer.checkTimeout();
	}
	
	private void DEBUG(String message) {
		Log.d(TAG, message);
	}	
}
