/*
 * Background service started by ShAirApplication that links middleware events and screen
 * broadcasts to the application object. On creation it restores saved state, subscribes to the
 * middleware event bus and listens for screen on/off. Each start command and each screen change
 * schedules a delayed behavior pass. Its handlers pass network start and stop to the application's
 * status tracking, log peer and nickname changes, and notify the user of incoming content.
 * onDestroy unregisters, saves state and stops the network.
 */
package edu.mit.media.ie.shair.emergency_app;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.google.common.eventbus.Subscribe;

import edu.mit.media.ie.shair.emergency_app.utility.ContentUtil;
import edu.mit.media.ie.shair.emergency_app.utility.NotificationUtil;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.event.AddedContentEvent;
import edu.mit.media.ie.shair.middleware.event.LostPeerEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStartedEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStoppedEvent;
import edu.mit.media.ie.shair.middleware.event.NewPeerEvent;
import edu.mit.media.ie.shair.middleware.event.UpdateNickNameEvent;
import edu.mit.media.ie.shair.middleware.event.UpdatedContentEvent;

import java.io.IOException;

public class ShAirService extends Service {
	private static final String TAG = "ShAirService";

	private ShAirApplication shairApp;
	
	@Override
	public IBinder onBind(Intent i) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		shairApp = (ShAirApplication)getApplication();
		shairApp.restoreState();
		// Registers this object's @Subscribe methods with the middleware, which requires the
		// application's ShAir instance to be set.
		shairApp.addEventListener(this);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenStatusReceiver, filter);
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand()");
		shairApp.applyBehaviorTimer();
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		shairApp.removeEventListener(this);
		shairApp.saveState();
		shairApp.stopNetwork();
		unregisterReceiver(screenStatusReceiver);
	}
	
	/**
	 * Screen on and screen off are handled the same way, because applyBehavior reads the screen
	 * state itself when it runs.
	 */
	private BroadcastReceiver screenStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			shairApp.applyBehaviorTimer();
		}
	};
	
	@Subscribe
	public void notifyNewContent(AddedContentEvent that){
		Log.i(TAG, "notifyNewContent()");
		ContentHeader ch = that.getContentHeader();
		// Content created on this device raises no notification.
		if (!ContentUtil.isCreatedBySelf(ch)) {
			NotificationUtil.notifyNewContent(this);
		}
	}
	
	@Subscribe
	public synchronized void notifyRefreshContent(UpdatedContentEvent that) {
		Log.i(TAG, "notifyRefreshContent()");
		ContentHeader ch = that.getContentHeader();
		if (ContentUtil.isContentComplete(ch) && !ContentUtil.isCreatedBySelf(ch)) {
			try {
				ContentHeader chLatest = ContentUtil.getContentHeader(ch.getContentId());
				if (!ContentUtil.isReceiptMarked(chLatest)) {
					ContentUtil.markReceipt(chLatest);
					shairApp.writeLogContent(chLatest);
					NotificationUtil.notifyCompleteContent(this);
				}
			} catch (IOException e) {
				Log.e(TAG, "failed to mark receipt of content: " + e.toString());
				e.printStackTrace();
			}
		}
	}
	
	@Subscribe
	public void notifyNetworkStarted(NetworkStartedEvent that) {
		Log.i(TAG, "notifyNetworkStarted()");
		shairApp.networkStarted();
	}
	
	@Subscribe
	public void notifyNetworkStopped(NetworkStoppedEvent that) {
		Log.i(TAG, "notifyNetworkStopped()");
		shairApp.networkStopped();
	}
	
	/**
	 * Both peer arrival and peer loss log the whole current peer list, not just the peer that
	 * changed.
	 */
	@Subscribe
	public void notifyNewPeer(NewPeerEvent that) {
		shairApp.writeLogPeers();
	}
	
	@Subscribe
	public void notifyLostPeer(LostPeerEvent that) {
		shairApp.writeLogPeers();
	}
	
	@Subscribe
	public void notifyUpdateNickName(UpdateNickNameEvent that) {
		shairApp.writeLogNickname(that.getPeer(), that.getNickName());
	}
}
