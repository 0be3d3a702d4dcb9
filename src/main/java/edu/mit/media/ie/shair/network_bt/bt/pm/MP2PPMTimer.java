/*
 * Runs on every timer tick and asks the peer manager for Bluetooth discovery once the configured
 * interval, in seconds, has passed since the last accepted request.
 */
package edu.mit.media.ie.shair.network_bt.bt.pm;

import android.util.Log;

import edu.mit.media.ie.shair.network_bt.config.MP2PNetworkConfig;

import java.util.Date;
import java.util.TimerTask;

/**
 * Periodic task that requests Bluetooth discovery once per discover interval.
 */
public class MP2PPMTimer extends TimerTask {
  
  private static final int MSEC =1000;
  public static final String PM_DISCOVER_INTERVAL = "bt.pm.discoverInterval";
  public static final String PM_EXPIRE_TIME = "bt.pm.refreshExpire";
  private MP2PPeerManager peerManager;
  private boolean running;
  /**
   * Starts at 0, so the first enabled tick requests discovery at once.
   */
  private long lastDiscoverTime = 0;
  private int discover_interval;

	private static final String TAG = "MP2PPMTimer";
  
  public MP2PPMTimer(MP2PPeerManager peerManager, MP2PNetworkConfig config){
  	this.initConfiguration(config);

    this.discover_interval = config.loadI(PM_DISCOVER_INTERVAL);
  	
    DEBUG("MP2PPMTimer constructor");
    this.peerManager = peerManager;
  }
  
  private long getCurrentTime() {
  	Date now = new Date(); // Get the current date   
  	return now.getTime();
  }
  
  /**
   * Registers 120 seconds as the default for the interval key before the constructor reads it.
   */
  private void initConfiguration(MP2PNetworkConfig config) {
  	int defaultI = 120; 
  	config.setDefaultI(PM_DISCOVER_INTERVAL, defaultI);
  }
  
  public void enable() {
    running = true;
  }

  public void disable() {
    running = false;
  }

  public synchronized void run(){
    if(running==false) {
      DEBUG("return from timer");
      return;
    }
    long current = getCurrentTime();
    
    // With interval 120, at least 120000 ms must pass. lastDiscoverTime moves only when the
    // request is accepted, so a refused request is retried on the next tick.
    if((current-lastDiscoverTime)>=discover_interval*MSEC) {
    	if(peerManager.requestDiscovery()==true) {
    		lastDiscoverTime = current;
      }
    }
    
    return;
  }

	private void DEBUG(String msg) {
		Log.d(TAG, msg);
	}
}
