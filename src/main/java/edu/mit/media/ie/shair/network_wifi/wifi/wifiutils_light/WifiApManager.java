/*
 * Turns the phone's Wi-Fi hotspot on and off through hidden WifiManager methods reached by
 * reflection, and watches it while it is up. setWifiApEnabledBlocking switches station Wi-Fi off,
 * requests the hotspot and polls its state; once it is enabled, it starts a thread running run.
 * setWifiApDisabledBlocking stops that thread before it requests shutdown and polls again. The
 * monitor thread rereads the kernel ARP table while the hotspot is enabled and tells the
 * MobileApListener when connected devices change or the hotspot goes down. isRunning, with
 * isRunningLock, is the stop signal shared by the two threads.
 */
package edu.mit.media.ie.shair.network_wifi.wifi.wifiutils_light;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class WifiApManager implements Runnable {
	private final static String TAG = "Wifiutils:MP2PWifiApManager";
	
	public static final int DEFAULT_CONNECTION_DELAY	= 5000;		// deley(msec) every connection check
	public static final int DEFAULT_ENBLING_DELAY		= 1000;		// dely(msec) every enabing ap loop 
	public static final int DEFAULT_DISABLING_DELAY 	= 1000;		// dely(msec) every disabing ap loop
	public static final int DEFAULT_AP_ENABLING_TRYMAX 	= 10;		// retry count for ap creating
	public static final int DEFAULT_FORCE_DISABLING_TRYMAX = 10;		// retry count for ap deleting
	
	public static final int WIFI_AP_STATE_DISABLING = 10;
	public static final int WIFI_AP_STATE_DISABLED = 11;
	public static final int WIFI_AP_STATE_ENABLING = 12;
	public static final int WIFI_AP_STATE_ENABLED = 13;
	public static final int WIFI_AP_STATE_FAILED = 14;
	
	/**
	 * Cleared by the monitor thread itself or by setWifiApDisabledBlocking; run exits at its next
	 * loop test.
	 */
	private boolean isRunning;
	private Integer isRunningLock = 1;
	private MobileApListener mListener;
	private final WifiManager mWifiManager;
	/**
	 * Last ARP snapshot, MAC address to IP address, compared with each new read to detect changes.
	 */
	private HashMap<String,String> mDevicesArp;
	private Thread mApStateThread = null;
	/**
	 * The ssid/password overload fills this, and setWifiApDisabledBlocking always disables with
	 * it.
	 */
	private WifiConfiguration mWifiConfig;

	public WifiApManager(Context context) {
		mWifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		isRunning = false;
		mDevicesArp = new HashMap<String, String>();
		mListener = null;
		mWifiConfig = new WifiConfiguration();
	}
	
	public void setMobileApListener(MobileApListener listener){
		mListener = listener;
	}
	
	public int getWifiApState() {
		int state = -1;
		try {
			Method method = mWifiManager.getClass().getMethod("getWifiApState");
			state = (Integer) method.invoke(mWifiManager);
			// map state codes below 10 into the 10..14 range
			if (state < 10) {
				// For example, a raw 3 becomes 13, WIFI_AP_STATE_ENABLED, while a raw 13 is left
				// as is.
				state = state + 10;
			}
		} catch (Exception e) {
			ERROR("" + e);
			// Any reflection failure, such as the method being absent, is reported as FAILED,
			// which the disable path and run both treat as the hotspot being off.
			state = WIFI_AP_STATE_FAILED;
		}
		return state;
	}
	

	/**
	 * Waits up to delay ms on isRunningLock, so a notifyAll from setWifiApDisabledBlocking ends
	 * the wait at once, then acts on the current hotspot state. The delay chosen in one pass sets
	 * the next wait, for example 5000 ms after an ENABLED read.
	 */
	public void run() {
		int delay = 1500;
		
		while(isRunning){
			
			// check for exit
			synchronized(isRunningLock){
				try{
					// Rechecking under the lock avoids a full wait when shutdown was signalled
					// between the loop test and here.
					if(isRunning)
						isRunningLock.wait(delay);
					
				}catch(InterruptedException e){
					INFO("interrupt during event generation thread sleep");
				}	
			}
			
			// check state
			int newState = getWifiApState();
			INFO("wifiapstate code: " + newState);
			switch(newState){
			case WIFI_AP_STATE_DISABLING:
				INFO("WIFI_AP_STATE_DISABLING");
				delay = DEFAULT_DISABLING_DELAY;
				break;
				
			case WIFI_AP_STATE_DISABLED:
				INFO("WIFI_AP_STATE_DISABLED");
				if(mListener != null)
					mListener.mobileApDisabled();
				isRunning = false;
				break;
				
			case WIFI_AP_STATE_ENABLING:
				INFO("WIFI_AP_STATE_ENABLING");
				delay = DEFAULT_ENBLING_DELAY;
				break;
				
			case WIFI_AP_STATE_ENABLED: 
				INFO("WIFI_AP_STATE_ENABLED");
				// The listener is called only when the ARP snapshot differs from the previous one.
				boolean updated = updateDeviceConnectionMap();
				if(updated && mListener != null)
					mListener.devicesConnected(mDevicesArp);
				delay = DEFAULT_CONNECTION_DELAY;
				break;
				
			// Reached for FAILED and any unlisted code; these also stop the loop and report the
			// hotspot as disabled.
			default:
				INFO("failed getting state exiting event generation thread");
				if(mListener != null)
					mListener.mobileApDisabled();
				isRunning = false;
			}
		}
	}
	

	public WifiInfo getConnectionInfo(){
		return mWifiManager.getConnectionInfo();
	}
	
	/**
	 * Rebuilds the MAC-to-IP map from /proc/net/arp. It returns true if any MAC was added, removed
	 * or changed its IP since the last call. On a read error the old map is kept and false is
	 * returned.
	 */
	private boolean updateDeviceConnectionMap(){
		boolean updated = false;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader("/proc/net/arp"));
			HashMap<String, String> currentDevicesArp = new HashMap<String, String>();		
			
			// build current connected device HashMap
			String line;
			br.readLine(); // skip header line
			while ((line = br.readLine()) != null) {
				String[] splitted = line.split(" +");
				String ipAddr = splitted[0];
				String macAddr = splitted[3];
				
				currentDevicesArp.put(macAddr, ipAddr);
			}
			
			// detect added or changed devices
			for(String mac : currentDevicesArp.keySet()){
				String ip = currentDevicesArp.get(mac);
				if(!mDevicesArp.containsKey(mac) || !mDevicesArp.get(mac).equals(ip)){
					updated = true;
					break;
				}
			}
			// detect removed devices
			if(!updated){
				for(String mac : mDevicesArp.keySet()){
					if(!currentDevicesArp.containsKey(mac)){
						updated = true;					
						break;
					}
				}
			}
			// The map is replaced even when it is unchanged, so the next comparison uses the
			// newest snapshot.
			mDevicesArp = currentDevicesArp;
			
		} catch (FileNotFoundException e) {
			ERROR("device connection arp file was not found");
			e.printStackTrace();
		} catch (IOException e) {
			ERROR("device connection parsing arp file error");
			e.printStackTrace();
		}
		
		try {
			if (br != null)
				br.close();
		} catch (IOException e) {
			ERROR("IOEception at arp close: " + e);
		}
		return updated;
	}
		
	
	
	
	/* ======================================================================= */
	/* Manipulating functions                                                  */
	/* ======================================================================= */	
	public boolean setWifiApEnabled(WifiConfiguration wifiConfig, boolean enabled) {
		boolean result = false;
		try {
			Method method = mWifiManager.getClass().getMethod(
					"setWifiApEnabled", WifiConfiguration.class, boolean.class);
			result = (Boolean) method.invoke(mWifiManager, wifiConfig, enabled);
			
			if(!result){
				ERROR("setWifiApEnabled to " + enabled + " is failed");
			}
				
		} catch (Exception e) {
			ERROR("setWifiApEnabled threw exception: " + e);
		}
		return result;
	}
	
	public boolean setWifiApEnabledBlocking(String ssid, String pw){
		 mWifiConfig.SSID = ssid;
		 Wifi.setupSecurity(mWifiConfig, "WPA2", pw);
		 return setWifiApEnabledBlocking(mWifiConfig);
	}
	
	public boolean setWifiApEnabledBlocking(WifiConfiguration wifiConfig) {
		INFO("setWifiApEnabledBlocking");
		
		boolean result = false;
		try {
			mWifiManager.setWifiEnabled(false);
			
			Method method;
			method = mWifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
			// The returned boolean is ignored; success is judged only by polling the state below.
			method.invoke(mWifiManager, wifiConfig, true);

			// check if created
			int tryCount = 0;
			boolean created = false;
			while (tryCount < DEFAULT_AP_ENABLING_TRYMAX) {
				int apState = getWifiApState();
								
				if (apState == WIFI_AP_STATE_ENABLED) {
					INFO("enabled!");
					if(mListener != null)
						mListener.mobileApEnabled();
					created = true;
					break;
				}
				
				// ENABLING polls do not use up a try, so there is no limit while the state stays
				// ENABLING; other states give up after 10 polls, about 10 s at 1000 ms each.
				if (apState == WIFI_AP_STATE_ENABLING)
					INFO("enabling");
				else
					tryCount++;

				Thread.sleep(DEFAULT_ENBLING_DELAY);
			}

			// if ap state is created, in ap state checking thread
			// else force unbound ap connection
			if (created) {
				// isRunning must be set before start, or run would exit without reading the state.
				isRunning = true;
				mApStateThread = new Thread(this);
				mApStateThread.start();

				result = true;
				
			} else {
				// This turns off a hotspot that never reached ENABLED; result stays false whatever
				// the disable outcome.
				setWifiApDisabledBlocking();
			}
		} catch (Exception e) {
			ERROR("mobile ap setup exception" + e);
		}

		return result;
	}
	
	/**
	 * Returns true if the hotspot was already DISABLED or FAILED, or reached either within 10
	 * polls. It returns false when the request is refused, the polls run out or the sleep is
	 * interrupted.
	 */
	public boolean setWifiApDisabledBlocking() {

		INFO("disable AP");
		boolean result = false;
		// stop state checking thread if running
		if (mApStateThread != null) {

			// Setting the flag and notifying under the lock wakes run from its wait, so join does
			// not block for a full delay.
			synchronized (isRunningLock) {
				isRunning = false;
				isRunningLock.notifyAll();
			}

			try {
				INFO("wait join");
				mApStateThread.join();
			} catch (InterruptedException e) {
				ERROR("mApStateThread join failed");
			}
			// A later call then skips the stop-and-join step.
			mApStateThread = null;
		}

		boolean isFinished = false;
		int tryCount = 0;

		int state = getWifiApState();

		if (state == WIFI_AP_STATE_DISABLED || state == WIFI_AP_STATE_FAILED) {
			isFinished = true;
			INFO("AP is already disabled");
			result = true;
		} else {
			boolean rc = setWifiApEnabled(mWifiConfig, false);

			if (rc) {
				while (!isFinished && tryCount < DEFAULT_FORCE_DISABLING_TRYMAX) {
					INFO("Disabling AP...");
					state = getWifiApState();

					if (state == WIFI_AP_STATE_DISABLED || state == WIFI_AP_STATE_FAILED) {
						isFinished = true;
						break;
					}
					tryCount++;
					try {
						Thread.sleep(DEFAULT_DISABLING_DELAY);
					} catch (InterruptedException e) {
						ERROR("AP disable request is canceld: " + e);
						// An interrupted sleep abandons polling and returns false even though the
						// disable request was accepted.
						return result;
					}
				}

				if (!isFinished) {
					ERROR("AP disabling is timeout (apState: " + state + ")");

				} else {
					result = true;
				}

			} else {
				ERROR("AP disable request is failed");
			}
		}
		return result;
	}
		
	private void INFO(String msg){
		Log.i(TAG,msg);
	}
	private void ERROR(String msg){
		Log.e(TAG, msg);
	}	
}
