/*
 * Process-wide application object that holds shared app state and gives access to the ShAir
 * middleware controllers. onCreate records the singleton, resets defaults and starts ShAirService,
 * which restores saved preferences and registers for middleware events. Network start and stop
 * pass through a four-state status that the service's network events move forward. applyBehavior
 * runs on a timer and waits while the network is changing state, then hands screen and foreground
 * state to the BehaviorManager. Other members keep settings in one SharedPreferences file, hold UI
 * positions in memory, and forward to optional XML loggers.
 */
package edu.mit.media.ie.shair.emergency_app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;

import com.google.android.gms.maps.model.CameraPosition;

import edu.mit.media.ie.shair.android.control.AndroidBridge;
import edu.mit.media.ie.shair.android.control.AndroidController;
import edu.mit.media.ie.shair.emergency_app.behavior.BehaviorManager;
import edu.mit.media.ie.shair.emergency_app.log.XMLLogBattery;
import edu.mit.media.ie.shair.emergency_app.log.XMLLogContent;
import edu.mit.media.ie.shair.emergency_app.log.XMLLogNickname;
import edu.mit.media.ie.shair.emergency_app.log.XMLLogPeers;
import edu.mit.media.ie.shair.emergency_app.log.XMLLogViewing;
import edu.mit.media.ie.shair.emergency_app.thread.ForegroundChecker;
import edu.mit.media.ie.shair.emergency_app.utility.InitUtil;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.ShAirInterface;
import edu.mit.media.ie.shair.middleware.control.ContentController;
import edu.mit.media.ie.shair.middleware.control.MiddlewareController;
import edu.mit.media.ie.shair.middleware.control.NetworkController;
import edu.mit.media.ie.shair.middleware.control.SocialController;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ShAirApplication extends Application {
	private static final String TAG = "ShAirApplication";

	/**
	 * Assigned in onCreate, so getInstance returns null until the application object has been
	 * created.
	 */
	private static ShAirApplication singleton = null;
	
	/**
	 * Name of the single private preferences file used by saveState, restoreState and every
	 * preference-backed setter and getter below.
	 */
	private static final String SHARED_PREF_ID = "shair_emergency_app";
	private static final String CREATOR_NAME = "creatorName";
	private static final String CREATOR_NAME_DEFAULT = "Unknown";
	private static final String IS_CREATOR_NAME_SET = "isCreatorNameSet";
	private static final boolean IS_CREATOR_NAME_SET_DEFAULT = false;
	private static final String IS_NETWORK_MARKED_ON = "isNetworkMarkedOn";
	private static final boolean IS_NETWORK_MARKED_ON_DEFAULT = true;
	
	private String creatorName;
	private boolean isCreatorNameSet;
	private boolean isNetworkMarkedOn;
	private int networkStatus;
	
	/**
	 * Network lifecycle: STOPPED goes to STARTING in startNetwork, then to STARTED when
	 * networkStarted is called, then to STOPPING in stopNetwork, then back to STOPPED when
	 * networkStopped is called.
	 */
	private final static int NETWORK_STOPPED = 0;
	private final static int NETWORK_STARTING = 1;
	private final static int NETWORK_STARTED = 2;
	private final static int NETWORK_STOPPING = 3;
	
	/**
	 * UI state kept only in memory; saveState does not write it, so it does not survive the
	 * process.
	 */
	private CameraPosition cameraPosition;
	private ContentId contentIdToShowOnMap;
	
	private int listIndex = 0;
	private int listOffset = 0;
	
	private ShAirInterface shair;
	private BehaviorManager behavior;
	/**
	 * One Timer thread runs every behavior task, and behaviorTimerTask holds the pending one so a
	 * new request can cancel it.
	 */
	private Timer behaviorTimer;
	private TimerTask behaviorTimerTask;
	/**
	 * Delay in milliseconds before a scheduled applyBehavior runs.
	 */
	private final long BEHAVIOR_TIMER_LENGTH = 2000;
	
	private ForegroundChecker foreChecker;

	private XMLLogContent xmlLogContent;
	private XMLLogViewing xmlLogViewing;
	private XMLLogPeers xmlLogPeers;
	private XMLLogNickname xmlLogNickname;
	private XMLLogBattery xmlLogBattery;
	
	/**
	 * Counts consecutive reschedules made while the network is STARTING or STOPPING; reset to 0
	 * once the behavior is applied.
	 */
	private int networkTransitionCount;
	/**
	 * Because the check is <=, counts 0 through 10 each reschedule, which makes 11 retries. At the
	 * default 2000 ms delay, the behavior is applied after about 22 seconds even if the network is
	 * still changing state.
	 */
	private final int NETWORK_TRANSITION_LIMIT = 10;
	
	@Override
	public void onCreate() {
		super.onCreate();
		singleton = this;
		
		// InitUtil.initApp also runs again at the end of restoreState.
		InitUtil.initApp(this);
		
		isCreatorNameSet = IS_CREATOR_NAME_SET_DEFAULT;
		creatorName = CREATOR_NAME_DEFAULT;
		isNetworkMarkedOn = IS_NETWORK_MARKED_ON_DEFAULT;
		networkStatus = NETWORK_STOPPED;
		networkTransitionCount = 0;
		
		// The timer is created here, so applyBehaviorTimer must not be called before onCreate.
		behaviorTimer = new Timer();
		foreChecker = new ForegroundChecker(this);
		
		// The service's onCreate calls restoreState and then addEventListener, which uses shair.
		Intent serviceIntent = new Intent(this, ShAirService.class);
		this.startService(serviceIntent);
	}

	/**
	 * Returns null before onCreate has run.
	 */
	public static ShAirApplication getInstance() {
		Log.i(TAG, "getInstance()");
		return singleton;
    }
	
	/**
	 * Persists only the creator name, its set flag and the network on/off mark; commit writes
	 * synchronously. Other settings are committed by their own setters.
	 */
	public synchronized void saveState() {
		SharedPreferences sharedPref = getSharedPreferences(SHARED_PREF_ID, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(CREATOR_NAME, creatorName);
		editor.putBoolean(IS_CREATOR_NAME_SET, isCreatorNameSet);
		editor.putBoolean(IS_NETWORK_MARKED_ON, isNetworkMarkedOn);
		editor.commit();
	}
	
	/**
	 * Reads the three values saveState wrote and falls back to the defaults when a key is absent,
	 * as on first run. It then runs InitUtil.initApp again.
	 */
	public synchronized void restoreState() {
		SharedPreferences sharedPref = getSharedPreferences(SHARED_PREF_ID, Context.MODE_PRIVATE);
		creatorName = sharedPref.getString(CREATOR_NAME, CREATOR_NAME_DEFAULT);
		isCreatorNameSet = sharedPref.getBoolean(IS_CREATOR_NAME_SET, IS_CREATOR_NAME_SET_DEFAULT);
		isNetworkMarkedOn = sharedPref.getBoolean(IS_NETWORK_MARKED_ON, IS_NETWORK_MARKED_ON_DEFAULT);
		InitUtil.initApp(this);		
	}
	
	public boolean isShAirSet() {
		return shair != null;
	}
	
	public void setShAir(ShAirInterface shair) {
		this.shair = shair;
	}
	
	public void setBehavior(BehaviorManager behavior) {
		this.behavior = behavior;
	}
	
	/**
	 * Runs on the timer thread. While the network is STARTING or STOPPING it reschedules itself
	 * instead of acting, so the behavior normally sees a settled network. Once the retry limit is
	 * passed it applies anyway.
	 */
	private synchronized void applyBehavior() {
		Log.i(TAG, "applyBehavior()");
		if (behavior != null) {
			if (networkStatus != NETWORK_STARTED && networkStatus != NETWORK_STOPPED && networkTransitionCount <= NETWORK_TRANSITION_LIMIT) {
				networkTransitionCount++;
				applyBehaviorTimer();
			} else {
				PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
				ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

				// Asks for only the top task. The app counts as in the foreground when that task's
				// base activity belongs to this package. An empty list leaves isInForeground
				// false.
				List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
				boolean isInForeground = false;
				if (!taskInfo.isEmpty()) {
					String basePackageName = taskInfo.get(0).baseActivity.getPackageName();
					isInForeground = basePackageName.equals(getPackageName());
					Log.i(TAG, "applyBehavior(): basePackageName = " + basePackageName);
					Log.i(TAG, "applyBehavior(): topPackageName = " + taskInfo.get(0).topActivity.getPackageName());
				}

				if (!isInForeground) {
					stopForegroundChecker();
				}
				Log.i(TAG, "applyBehavior(): isScreenOn = " + pm.isScreenOn() + ", isInForeground = " + isInForeground);
				behavior.apply(pm.isScreenOn(), isInForeground);
				// Reset so the next network transition gets a fresh retry budget.
				networkTransitionCount = 0;
			}
		}
	}
	
	/**
	 * Called by the service on each start command and on each screen on/off broadcast.
	 */
	public synchronized void applyBehaviorTimer() {
		applyBehaviorTimer(BEHAVIOR_TIMER_LENGTH);
	}
	
	public synchronized void applyBehaviorTimer(long time) {
		Log.i(TAG, "applyBehaviorTimer()");
		// Cancelling the pending task merges bursts of requests. For example, screen off and then
		// on within 2 s gives one applyBehavior run, 2 s after the last call.
		if (behaviorTimerTask != null) {
			behaviorTimerTask.cancel();
		}
		
		behaviorTimerTask = new TimerTask() {
			@Override
			public void run() {
				applyBehavior();
			}
		};
		behaviorTimer.schedule(behaviorTimerTask, time);
	}
	
	public void startForegroundChecker() {
		foreChecker.start();
	}
	
	public void stopForegroundChecker() {
		foreChecker.stop();
	}
	
	/**
	 * These forwarders and the get*Controller methods dereference shair, so setShAir must have
	 * been called first; isShAirSet reports whether it has.
	 */
	public void addEventListener(Object listener) {
		shair.addEventListener(listener);
	}
	
	public void removeEventListener(Object listener) {
		shair.removeEventListener(listener);
	}

	public MiddlewareController getMiddlewareController() {
		return shair.getController(MiddlewareController.class);
	}
	
	public ContentController getContentController() {
		return shair.getController(ContentController.class);
	}
	
	public NetworkController getNetworkController() {
		return shair.getController(NetworkController.class);
	}
	
	public SocialController getSocialController() {
		return shair.getController(SocialController.class);
	}
	
	public AndroidController getAndroidController() {
		return shair.getController(AndroidController.class);
	}
	
	/**
	 * When the middleware provides no AndroidController, a new AndroidBridge on this context
	 * performs the single call. disableAP and isEnabledAP follow the same pattern.
	 */
	public void enableAP() {
		if (this.getAndroidController() != null) {
			this.getAndroidController().enableAP();
		} else {
			AndroidController ac = new AndroidBridge(this);
			ac.enableAP();
		}
	}
	
	public void disableAP() {
		if (this.getAndroidController() != null) {
			this.getAndroidController().disableAP();
		} else {
			AndroidController ac = new AndroidBridge(this);
			ac.disableAP();
		}
	}

	public boolean isEnabledAP() {
		boolean isEnabled;
		if (this.getAndroidController() != null) {
			isEnabled = this.getAndroidController().isEnabledAP();
		} else {
			AndroidController ac = new AndroidBridge(this);
			isEnabled = ac.isEnabledAP();
		}
		return isEnabled;
	}
	
	/**
	 * Acts only from STOPPED, so calls while starting, started or stopping are ignored. STARTED is
	 * set later, when networkStarted reports it.
	 */
	public synchronized void startNetwork() {
		Log.i(TAG, "startNetwork()");
		if (networkStatus == NETWORK_STOPPED) {
			this.getNetworkController().start();
			networkStatus = NETWORK_STARTING;
		}
	}
	
	/**
	 * Acts only from STARTED, so a stop requested while still STARTING has no effect.
	 */
	public synchronized void stopNetwork() {
		Log.i(TAG, "stopNetwork()");
		if (networkStatus == NETWORK_STARTED) {
			this.getNetworkController().stop();
			networkStatus = NETWORK_STOPPING;
		}
	}
	
	/**
	 * Invoked by ShAirService on a NetworkStartedEvent; this completes the STARTING transition.
	 */
	public synchronized void networkStarted() {
		Log.i(TAG, "networkStarted()");
		networkStatus = NETWORK_STARTED;
	}
	
	/**
	 * Invoked by ShAirService on a NetworkStoppedEvent. After marking the network stopped, it
	 * turns Wi-Fi off and straight back on.
	 */
	public synchronized void networkStopped() {
		Log.i(TAG, "networkStopped()");
		networkStatus = NETWORK_STOPPED;
		
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(false);
		wifiManager.setWifiEnabled(true);
	}
	
	public void setCreatorName(String name) {
		Log.i(TAG, "setCreatorName()");
		// A blank or whitespace-only name is ignored and leaves both the name and the flag
		// unchanged. An accepted name is stored untrimmed, and a null name throws
		// NullPointerException.
		if (!name.trim().isEmpty()) {
			creatorName = name;
			isCreatorNameSet = true;
		}
	}

	public String getCreatorName() {
		Log.i(TAG, "getCreatorName()");
		return creatorName;
	}
	
	public boolean isCreatorNameSet() {
		Log.i(TAG, "isCreatorNameSet()");
		return isCreatorNameSet;
	}
	
	/**
	 * Held in memory only until saveState persists it.
	 */
	public void markNetworkOnOff(boolean isOn) {
		isNetworkMarkedOn = isOn;
	}

	public boolean isNetworkMarkedOn() {
		return isNetworkMarkedOn;
	}
	
	/**
	 * Each start* method replaces its logger. The matching write* calls are skipped while the
	 * field is still null, that is, before start* has been called.
	 */
	public void startLogContent() {
		xmlLogContent = new XMLLogContent(this);
	}
	
	public void writeLogContent(ContentHeader ch) {
		if (xmlLogContent != null) {
			xmlLogContent.writeLog(ch);
		}
	}
	
	public void startLogViewing() {
		xmlLogViewing = new XMLLogViewing(this);
	}
	
	public void writeLogViewingBegin(ContentId cid) {
		if (xmlLogViewing != null) {
			xmlLogViewing.writeLogBegin(cid);
		}
	}
	
	public void writeLogViewingEnd() {
		if (xmlLogViewing != null) {
			xmlLogViewing.writeLogEnd();
		}
	}
	
	public void startLogPeers() {
		xmlLogPeers = new XMLLogPeers(this);
	}
	
	/**
	 * Logs the full current peer list taken from the network controller, so shair must be set.
	 */
	public void writeLogPeers() {
		if (xmlLogPeers != null) {
			xmlLogPeers.writeLog(this.getNetworkController().getPeers());
		}
	}
	
	public void startLogNickname() {
		xmlLogNickname = new XMLLogNickname(this);
	}
	
	public void writeLogNickname(Peer p, String nickname) {
		if (xmlLogNickname != null) {
			xmlLogNickname.writeLog(p, nickname);
		}
	}
	
	/**
	 * Unlike the other loggers, the battery logger is also started here, and no write method for
	 * it exists in this class.
	 */
	public void startLogBattery() {
		xmlLogBattery = new XMLLogBattery(this);
		xmlLogBattery.start();
	}
	
	/**
	 * From here on, settings bypass in-memory fields: each getter reads the preferences file and
	 * each setter commits immediately.
	 */
	private static final String CONTROL_CENTER_ADDRESS = "controlCenterAddress";
	private static final String CONTROL_CENTER_ADDRESS_DEFAULT = "192.168.2.210:9527";
	
	public void setControlCenterAddress(String cc) {
		SharedPreferences sharedPref = getSharedPreferences(SHARED_PREF_ID, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(CONTROL_CENTER_ADDRESS, cc);
		editor.commit();
	}
	
	public String getControlCenterAddress() {
		SharedPreferences sharedPref = getSharedPreferences(SHARED_PREF_ID, Context.MODE_PRIVATE);
		return sharedPref.getString(CONTROL_CENTER_ADDRESS, CONTROL_CENTER_ADDRESS_DEFAULT);
	}
	
	private static final String PROTOCOL_MODE = "protocolMode";
	private static final int PROTOCOL_MODE_DEFAULT = 0;
	
	public void setProtocol(int prot) {
		SharedPreferences sharedPref = getSharedPreferences(SHARED_PREF_ID, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt(PROTOCOL_MODE, prot);
		editor.commit();
	}
	
	public int getProtocol() {
		SharedPreferences sharedPref = getSharedPreferences(SHARED_PREF_ID, Context.MODE_PRIVATE);
		return sharedPref.getInt(PROTOCOL_MODE, PROTOCOL_MODE_DEFAULT);
	}
	
	private static final String IS_AUTHORIZED_RESPONDER = "isAuthorizedResponder";
	private static final boolean IS_AUTHORIZED_RESPONDER_DEFAULT = true;
	
	public void authorize(boolean isAuthorized) {
		SharedPreferences sharedPref = getSharedPreferences(SHARED_PREF_ID, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(IS_AUTHORIZED_RESPONDER, isAuthorized);
		editor.commit();
	}
	
	public boolean isAuthorized() {
		SharedPreferences sharedPref = getSharedPreferences(SHARED_PREF_ID, Context.MODE_PRIVATE);
		return sharedPref.getBoolean(IS_AUTHORIZED_RESPONDER, IS_AUTHORIZED_RESPONDER_DEFAULT);
	}
	
	/**
	 * pos must be non-null because it is logged through toString.
	 */
	public void saveCameraPosition(CameraPosition pos) {
		Log.i(TAG, "saveCameraPosition(): pos = " + pos.toString());
		cameraPosition = pos;
	}
	
	public CameraPosition restoreCameraPosition() {
		Log.i(TAG, "restoreCameraPosition(): pos = " + (cameraPosition == null ? "null" : cameraPosition.toString()));
		return cameraPosition;
	}
	
	public void saveContentIdToShowOnMap(ContentId cid) {
		contentIdToShowOnMap = cid;
	}
	
	public ContentId restoreContentIdToShowOnMap() {
		return contentIdToShowOnMap;
	}
	
	/**
	 * The list index and offset are saved together so a list view can be restored to the same
	 * scroll position.
	 */
	public void saveListPosition(int index, int offset) {
		listIndex = index;
		listOffset = offset;
	}
	
	public int restoreListIndex() {
		return listIndex;
	}
	
	public int restoreListOffset() {
		return listOffset;
	}
}
