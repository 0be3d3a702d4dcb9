/*
 * Runs a worker thread that keeps this device on an ad-hoc Wi-Fi group, where each device either
 * joins a nearby access point whose SSID starts with a configured prefix or hosts its own hotspot,
 * keeping each role for a randomized lifetime before choosing again. startNetwork starts the
 * thread that executes run(), and stopNetwork interrupts it and joins it. Each cycle of run()
 * scans, picks a mode, connects or starts the AP, starts the data-link server and peer manager on
 * the resulting broadcast address, and waits in nodeLife or apLife. It then tears everything down
 * and clears all node paths. Wi-Fi callbacks reach the loop only through boolean flags that it
 * polls once a second, while changes to AP support and AP lock arrive through preferenceChanged.
 */
package edu.mit.media.ie.shair.network_wifi.wifi;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.util.Log;

import edu.mit.media.ie.shair.network_wifi.config.MP2PNetworkConfig;
import edu.mit.media.ie.shair.network_bt.config.MP2PNetworkConfigListener;
import edu.mit.media.ie.shair.network_bt.message.MP2PMessage;
import edu.mit.media.ie.shair.network_bt.nodedb.MP2PNode;
import edu.mit.media.ie.shair.network_bt.nodedb.MP2PNodeDB;
import edu.mit.media.ie.shair.network_bt.time.MP2PTimeout;
import edu.mit.media.ie.shair.network_bt.bt.datalink.MP2PDataLinkListener;
import edu.mit.media.ie.shair.network_wifi.wifi.datalink.MP2PDataLinkServer;
import edu.mit.media.ie.shair.network_wifi.wifi.pm.MP2PPeerManager;
import edu.mit.media.ie.shair.network_wifi.wifi.pm.MP2PPeerManagerListener;
import edu.mit.media.ie.shair.network_wifi.wifi.power.MP2PWifiPower;
import edu.mit.media.ie.shair.network_wifi.wifi.wifiutils_light.ConnectionInfo;
import edu.mit.media.ie.shair.network_wifi.wifi.wifiutils_light.MobileApListener;
import edu.mit.media.ie.shair.network_wifi.wifi.wifiutils_light.OnConnectionListener;
import edu.mit.media.ie.shair.network_wifi.wifi.wifiutils_light.OnScanResultsListener;
import edu.mit.media.ie.shair.network_wifi.wifi.wifiutils_light.WifiApManager;
import edu.mit.media.ie.shair.network_wifi.wifi.wifiutils_light.WifiConnector;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * MP2P WiFi transport manager class
 *
 */
public class MP2PWifiManager implements Runnable,
					OnScanResultsListener,
					OnConnectionListener,
					MobileApListener,
					MP2PNetworkConfigListener,
					MP2PDataLinkListener,
					MP2PPeerManagerListener {

	/////////////////////////////
	// Configuration keys

	// SSID prefix of the ad-hoc WiFi
	public static final String WIFI_SSID_BASE = "wifi.ssidBase";

	// MD5 passphase prefix
	public static final String WIFI_PWD = "wifi.pwd";

	// Provide the WiFi AP function
	public static final String WIFI_AP_SUPPORT = "wifi.apSupport";

	// Force the WiFi AP mode
	public static final String WIFI_AP_LOCK = "wifi.apLock";

	// Number of maximum connected AP
	public static final String WIFI_NUMBER_OF_AP_MAX = "wifi.numberOfAPMax";

	// AP life (minimum)
	public static final String WIFI_AP_LIFE_MIN = "wifi.apLifeMin";

	// AP life (random unit)
	public static final String WIFI_AP_LIFE_RAND = "wifi.apLifeRand";

	// AP life (second)
	public static final String WIFI_AP_LIFE_UNIT = "wifi.apLifeUnit";

	// nodevice timeout (minimum)
	public static final String WIFI_NODEVICE_TIMEOUT_MIN = "wifi.nodeviceTimeoutMin";

	// nodevice timeout (random unit)
	public static final String WIFI_NODEVICE_TIMEOUT_RAND = "wifi.nodeviceTimeoutRand";

	// nodevice timeout (second)
	public static final String WIFI_NODEVICE_TIMEOUT_UNIT = "wifi.nodeviceTimeoutUnit";

	// Node life (minimum)
	public static final String WIFI_NODE_LIFE_MIN = "wifi.nodeLifeMin";

	// Node life (random unit)
	public static final String WIFI_NODE_LIFE_RAND = "wifi.nodeLifeRand";

	// Node life (second)
	public static final String WIFI_NODE_LIFE_UNIT = "wifi.nodeLifeUnit";

	// node rescan shift (minimum)
	public static final String WIFI_NODE_RESCAN_SHIFT_MIN = "wifi.nodeRescanShiftMin";

	// node rescan shift (second)
	public static final String WIFI_NODE_RESCAN_SHIFT_UNIT = "wifi.nodeRescanShiftUnit";

	// AP scan timeout
	public static final String WIFI_SCAN_TIMEOUT = "wifi.scanTimeout";

	// AP connect timeout
	public static final String WIFI_CONNECT_TIMEOUT = "wifi.connectTimeout";

	// AP disconnect timeout
	public static final String WIFI_DISCONNECT_TIMEOUT = "wifi.disconnectTimeout";

	// AP stop timeout
	public static final String WIFI_AP_STOP_TIMEOUT = "wifi.apStopTimeout";

	// retry wait
	public static final String WIFI_RETRY_WAIT = "wifi.scanRetryWait";


	/////////////////////////////
	// Class part

	private final static String TAG = "MP2PWifiManager";

	/**
	 * Mode chosen on each loop iteration: MODE_RETRY waits and loops again, MODE_AP hosts a
	 * hotspot, MODE_NODE joins the scanned targetAP.
	 */
	private static final int MODE_RETRY = 0;
	private static final int MODE_AP = 1;
	private static final int MODE_NODE = 2;

	private Context ctx = null;
	private MP2PNodeDB nodeDB = null;
	private String myID = null;
	private String myModel = null;
	private MP2PWifiPower wifiPower = null;
	private WifiApManager wifiAPManager = null;
	private MP2PDataLinkServer dataLinkServer = null;
	private WifiConnector wifiCon = null;
	/**
	 * Created in run() with the SSID base; each iteration reads its eligible results and then
	 * resets it, so one result set feeds only one decision.
	 */
	private MP2PWifiAPScanResults scanResults = null;
	/**
	 * Peer link count reported by the peer manager through pmNotifyLinkNum; startAP zeroes it, and
	 * apLife keeps pushing back the no-device timeout while it is above zero.
	 */
	private int apNodeNum = 0;
	private int mode;

	// Network configurations
	private String mp2p_ssid_base = null;
	/**
	 * Prefix that makePassword joins with an SSID before hashing, so host and client both derive
	 * the passphrase from the SSID alone.
	 */
	private String mp2p_pwd = null;

	// MP2P WiFi configurations
	private boolean apSupport = false	;
	/**
	 * Together with apSupport, forces AP mode and skips scanning entirely.
	 */
	private boolean apLock = false;

	// execution state
	private Boolean running = false;
	/**
	 * stopNetwork clears running to end the loop, and stopped stays false from startNetwork until
	 * the thread has been joined; together they reject overlapping start and stop calls.
	 */
	private Boolean stopped = true;

	private MP2PWifiListener wifiListener = null;
	private MP2PAPListener apListener = null;
	private MP2PWifiManagerDebugListener debugListener = null;
	private Thread thread = null;

	/**
	 * Refreshed by getApIfAddr in each AP cycle; supplies the broadcast address and the displayed
	 * IP.
	 */
	private InterfaceAddress apIfAddr = null;

	private MP2PNetworkConfig config = null;
	/**
	 * When true, nodeLife and apLife ignore their lifetime timeouts so the current role persists;
	 * run() resets it to false at each start.
	 */
	private boolean modeLock = false;

	/**
	 * SSID of the last AP joined successfully; the loop leaves it out of the next choice when at
	 * least two candidates remain.
	 */
	private String lastApSSID = "";

	/**
	 * A new instance per cycle from startPeerManager, dropped again by stopPeerManager.
	 */
	private MP2PPeerManager peerManager;

	/**
	 * Only registers defaults and builds helpers; the WifiConnector is created later on the worker
	 * thread in run(), so nothing scans or connects before startNetwork.
	 */
	public MP2PWifiManager(Context ctx, MP2PNodeDB nodeDB, String myID, MP2PNetworkConfig config) {
		DEBUG("MP2PWifiManager constructor");
		this.ctx = ctx;
		this.nodeDB = nodeDB;
		this.myID = myID;
		this.config = config;

		// Defaults must be registered before any config.load* call made by run() or the helpers.
		initConfiguration();

		this.wifiPower = new MP2PWifiPower(ctx);
		this.dataLinkServer = new MP2PDataLinkServer(myID, nodeDB);

		this.myModel = Build.MODEL;
	}

	public void setMP2PWifiListener(MP2PWifiListener wifiListener) {
		this.wifiListener = wifiListener;
		// Also makes this object the data-link listener, so received messages reach wifiListener
		// through datalinkNotifyReceived.
		dataLinkServer.setMP2PDataLinkListener(this);
	}

	public void setMP2PAPListener(MP2PAPListener apListener) {
		this.apListener = apListener;
	}

	public void setMP2PDebugListener(MP2PWifiManagerDebugListener debugListener) {
		this.debugListener = debugListener;
	}

	public void startNetwork() {
		DEBUG("startNetwork()");
		wifiPower.lock();
		// The expression reduces to running or not stopped, so a start is refused while the loop
		// runs and also while a previous stop has not finished.
		if (running | ((!running) & (!stopped))) {
			throw new RuntimeException("multiple startNetwork");
		}
		stopped = false;
		running = true;

		// A fresh Thread per start; run() does all Wi-Fi work on it.
		thread = new Thread(this);
		thread.start();
	}

	public void stopNetwork() {
		DEBUG("stopNetwork()");
		// Throws unless the loop was started and not yet stopped.
		if ((!running) | stopped) {
			throw new RuntimeException("illegal stopNetwork call");
		}
		// run() checks this flag after the mode decision and at the end of each cycle.
		running = false;
		if (thread != null && thread.isAlive()) {
			// The interrupt breaks whichever one-second sleep is in progress, which ends the
			// current scan, connect, retry or life wait early.
			thread.interrupt();
			try {
				DEBUG("wait join");
				// Blocks until run() has torn down its servers and unregistered the connector.
				thread.join();
			} catch (InterruptedException e) {
				ERROR("server join failed interrupted - exiting anyway " + e);
			}
		} else
			throw new RuntimeException("thread is already died");
		// Set only after the join, so startNetwork keeps refusing until shutdown is complete.
		stopped = true;
		wifiPower.unlock();
	}

	// return whether specified node is reachable with WiFi
	public boolean isWifiPathEnabled(String destID) {
		boolean isEnabled = false;
		// This class accesses nodeDB only while holding the nodeDB monitor.
		synchronized(nodeDB) {
			if (nodeDB.getNodePath(destID, MP2PWifiNodePath.TYPE) != null) {
				isEnabled = true;
			}
		}
		return isEnabled;
	}

	public void send(String destID, MP2PMessage msg) {
		// Delegates directly; this method does not check isWifiPathEnabled.
		dataLinkServer.send(destID, msg);
	}

	public void disconnectFromAllNodes() {
		dataLinkServer.closeAllConnection();
	}

	public void disconnectFromNode(String nodeID) {
		dataLinkServer.closeConnection(nodeID);
	}


	//////////////////
	// Configuration

	private void initConfiguration() {
		// Each _MIN/_RAND/_UNIT triple is combined by randomize as min + random(0..rand-1) * unit
		// seconds; with the defaults, AP life is 180 to 236 s, node life 120 to 160 s and the
		// no-device timeout 30 to 58 s.
		DEBUG("init configuration");
		config.setDefaultS(WIFI_SSID_BASE, "mp2pap_");
		config.setDefaultS(WIFI_PWD, "mp2p192168431");
		config.setDefaultB(WIFI_AP_SUPPORT, true);
		config.setDefaultB(WIFI_AP_LOCK, false);
		config.setDefaultI(WIFI_NUMBER_OF_AP_MAX, 1);
		config.setDefaultI(WIFI_AP_LIFE_MIN, 180);
		config.setDefaultI(WIFI_AP_LIFE_RAND, 15);
		config.setDefaultI(WIFI_AP_LIFE_UNIT, 4);
		config.setDefaultI(WIFI_NODEVICE_TIMEOUT_MIN, 30);
		config.setDefaultI(WIFI_NODEVICE_TIMEOUT_RAND, 15);
		config.setDefaultI(WIFI_NODEVICE_TIMEOUT_UNIT, 2);
		config.setDefaultI(WIFI_NODE_LIFE_MIN, 120);
		config.setDefaultI(WIFI_NODE_LIFE_RAND, 5);
		config.setDefaultI(WIFI_NODE_LIFE_UNIT, 10);
		config.setDefaultI(WIFI_NODE_RESCAN_SHIFT_MIN, 15);
		config.setDefaultI(WIFI_NODE_RESCAN_SHIFT_UNIT, 5);
		config.setDefaultI(WIFI_SCAN_TIMEOUT, 30);
		config.setDefaultI(WIFI_CONNECT_TIMEOUT, 15);
		config.setDefaultI(WIFI_DISCONNECT_TIMEOUT, 30);
		config.setDefaultI(WIFI_AP_STOP_TIMEOUT, 30);
		config.setDefaultI(WIFI_RETRY_WAIT, 5);
	}

	// AP mode is turned off on these models
	private void fixAPSupport() {
                // Runs after every configuration load and preference change, so for these models
                // preferences cannot switch AP support back on.
                if ((myModel.equals("Nexus 7")) ||
                    (myModel.equals("Nexus 4")) ||
                    (myModel.equals("Nexus 10"))) {
                        apSupport = false;
                        apLock = false;
                        // update UI to reflect the change above
                        DEBUG_updateAPEnabled(apSupport);
                }
	}

	private void loadConfiguration() {
		// Read only at the start of run(), so changes to SSID base or password take effect on the
		// next startNetwork.
		mp2p_ssid_base = config.loadS(WIFI_SSID_BASE);
		mp2p_pwd = config.loadS(WIFI_PWD);
		apSupport = config.loadB(WIFI_AP_SUPPORT);
		apLock = config.loadB(WIFI_AP_LOCK);
		fixAPSupport();
	}

	private void enableConfigurationUpdateNotice() {
		// Only these two keys are watched live; the timing keys are read with config.loadI at the
		// point of use in each cycle.
		config.setListener(WIFI_AP_SUPPORT, this);
		config.setListener(WIFI_AP_LOCK, this);
	}

	private void disableConfigurationUpdateNotice() {
		config.removeListener(WIFI_AP_SUPPORT, this);
		config.removeListener(WIFI_AP_LOCK, this);
	}

	@Override
	public void preferenceChanged(String key) {
		DEBUG("pref change");
		// Reloads only the key that changed; the loop sees the new value at its next check, for
		// example apLife tests apSupport every second.
		if (key.equals(WIFI_AP_SUPPORT)) {
			apSupport = config.loadB(WIFI_AP_SUPPORT);
		}
		else if (key.equals(WIFI_AP_LOCK)) {
			apLock = config.loadB(WIFI_AP_LOCK);
		}
		fixAPSupport();
	}


	//////////////////
	// Functions

	private int randomize(int base, int rand, int unit) {
		// Math.random() is below 1, so the random factor is 0..rand-1; for base 15, rand 3, unit 5
		// the result is 15, 20 or 25.
		return base + (int)(Math.random() * rand) * unit;
	}

	/**
	 * DhcpInfo keeps the first address octet in the lowest byte, so byte i is taken from bits
	 * 8i..8i+7; for example 0x0A01A8C0 becomes {192,168,1,10}.
	 */
	private byte[] leIPAddr2Byte(int ipAddr) {
		byte[] b = new byte[4];
		int i, shift;
		for (i=0; i<4; i++) {
			shift = i * 8;
			b[i] = Integer.valueOf((ipAddr >> shift & 0xff)).byteValue();
		}
		return b;
	}

	/**
	 * Returns the digest as lowercase hex, two characters per byte, or null if UTF-8 encoding or
	 * MD5 is unavailable.
	 */
	private String makeMD5(String src) {
		byte[] srcByte = null;
		try {
			srcByte = src.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			ERROR("failed to convert input text into byte array: " + e);
			return null;
		}

		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
		}
		if (md == null) {
			return null;
		}

		byte[] dstBytes = md.digest(srcByte);

		String dst = "";
		int i;
		for (i=0; i<dstBytes.length; i++) {
			// %02x on a byte formats it unsigned, so negative bytes still give exactly two digits.
			dst += String.format("%02x", dstBytes[i]);
		}

		DEBUG("MD5: " + dst);
		return dst;
	}

	private String makePassword(String ssid) {
		// Both the hotspot in startAP and the client in connectAP call this with the same SSID, so
		// they agree on the passphrase without exchanging it.
		return makeMD5(mp2p_pwd + ssid);
	}

	private boolean updateScanResults() {
		DEBUG_updateState("Scan AP (reset WiFi)");
		DEBUG_showStateProgress(true);

		boolean ret = false;
		// Cleared before requesting so that only a notifyScanResult callback from this round ends
		// the wait.
		scanDone = false;
		DEBUG_updateState("Scan AP");

		DEBUG("requestAPScan");

		int scanTimeoutSec = config.loadI(WIFI_SCAN_TIMEOUT);
		MP2PTimeout scanTimeout = new MP2PTimeout(scanTimeoutSec);

		// Returns early once stopNetwork has cleared running, before touching the stored results.
		if (running == false) {
			return ret;
		}

		// Stored results are cleared so that only fresh callback data can be read afterwards.
		scanResults.reset();
		DEBUG("wait AP scan result");

		while (true) {
			// A new scan is requested on every one-second pass until results arrive, the scan
			// timeout expires or the thread is interrupted; a refused request returns false at
			// once.
			boolean rc = wifiCon.scan();
			if (rc == false) {
				ERROR("AP scan request failed");
				return ret;
			}
			try {
				DEBUG("wait AP scan...");
				Thread.sleep(1000); // wait scan done...
			} catch (InterruptedException e) {
				ERROR("receive interrupt while AP scanning: " + e);
				break;
			}
			if (scanDone) {
				ret = true;
				break;
			}
			if (scanTimeout.checkTimeout()) {
				ERROR("AP scan result wait timeout");
				break;
			}
		}

		if (scanDone) {
			DEBUG_updateState("Scan AP: OK");
		} else {
			DEBUG_updateState("Scan AP: failed");
		}
		DEBUG_showStateProgress(false);

		return ret;
	}

	private boolean connectAP(ScanResult targetAP) {
		DEBUG("Connect to AP...");
		DEBUG_updateMode("Supplicant");
		DEBUG_updateSSID(targetAP.SSID);
		DEBUG_updateState("Connect to AP");

		DEBUG("connect");
		// The passphrase is derived from the target SSID, the same way startAP derived it on the
		// hosting device.
		wifiCon.setPwd(makePassword(targetAP.SSID));

		// All callback flags are cleared before connecting so values left from an earlier attempt
		// cannot end this wait.
		apConnectDone = false;
		apConnectionLost = false;
		apConnectFailed = false;
		connectionInfo = null;
		boolean rc = wifiCon.connect(targetAP);
		if (rc == false) {
			ERROR("couldn't start connection");
			return false;
		}

		DEBUG("wait connection establish...");
		boolean ret = false;
		DEBUG_showStateProgress(true);

		int connectTimeoutSec = config.loadI(WIFI_CONNECT_TIMEOUT);
		MP2PTimeout connectTimeout = new MP2PTimeout(connectTimeoutSec);

		while (true) {
			try {
				DEBUG("wait connection...");
				Thread.sleep(1000); // wait connection...
			} catch (InterruptedException e) {
				ERROR("receive interrupt while WiFi connection waiting: " + e);
				break;
			}
			if (apConnectDone) {
				// A connection to a different SSID counts as failure; the system SSID is
				// normalized with fixSSID before comparing it to the scan SSID.
				String ssid = WifiConnector.fixSSID(connectionInfo.winf.getSSID());
				if (ssid.equals(targetAP.SSID) == false) {
					ERROR("connect to another AP: " + connectionInfo.winf.getSSID());
				} else {
					ret = true;
				}
				break;
			}
			if (apConnectFailed) {
				ERROR("AP connect failed");
				break;
			}
			if (connectTimeout.checkTimeout()) {
				ERROR("AP connect timeout");
				break;
			}
		}
		
		DEBUG_showStateProgress(false);
		return ret;
	}

	private InetAddress getNodeBroadcastAddress() {
		DhcpInfo dhcpInfo = wifiCon.getDhcpInfo();
		InetAddress addr = null;
		try {
			addr = InetAddress.getByAddress(leIPAddr2Byte(dhcpInfo.ipAddress & dhcpInfo.netmask | ~dhcpInfo.netmask));
		} catch (UnknownHostException e) {
			ERROR("Failed to convert broadcast address: " + e);
		}
		return addr;
	}

	private InetAddress getNodeIPAddress() {
		DhcpInfo dhcpInfo = wifiCon.getDhcpInfo();
		InetAddress addr = null;
		try {
			addr = InetAddress.getByAddress(leIPAddr2Byte(dhcpInfo.ipAddress));
		} catch (UnknownHostException e) {
			ERROR("Failed to convert IP address: " + e);
		}
		return addr;
	}

	/**
	 * Returns true only when the randomized node lifetime expires without modeLock; lost network,
	 * AP lock, an invalid connection or an interrupt return false, which makes run() delay its
	 * next AP attempt.
	 */
	private boolean nodeLife() {
		DEBUG_updateState("P2P Connection Available");
		boolean rc = true;
		int nodeLifeSec;
		int nodeLifeMin = config.loadI(WIFI_NODE_LIFE_MIN);
		int nodeLifeRand = config.loadI(WIFI_NODE_LIFE_RAND);
		int nodeLifeUnit = config.loadI(WIFI_NODE_LIFE_UNIT);
		rc = false;
		nodeLifeSec = randomize(nodeLifeMin, nodeLifeRand, nodeLifeUnit);

		MP2PTimeout nodeLifeTimeout = new MP2PTimeout(nodeLifeSec);

		while (true) {
			try {
				Thread.sleep(1000); // wait disconnect...
			} catch (InterruptedException e) {
				DEBUG("receive interrupt while disconnect waiting");
				break;
			}

			DEBUG_updateLifeTime(nodeLifeTimeout.getElapsedSec(), nodeLifeSec, 0);

			// When the network is lost the AP is forgotten here, and run() then skips its own
			// disconnect and forget because apConnectionLost stays set.
			if (apConnectionLost) {
				DEBUG("wait forget");
				forgetAP();
				break;
			}
			// With modeLock on, the expired timeout is ignored and the wait continues until
			// another exit condition.
			if (nodeLifeTimeout.checkTimeout()) {
				if (modeLock == false) {
					DEBUG("node reaches end of life");
					rc = true;
					break;
				}
			}
			// Leaves node mode so the next iteration can switch to forced AP mode.
			if (apSupport && apLock) {
				DEBUG("terminate nodeLife because apLock has been enabled");
				break;
			}
			if (wifiCon.isValidConnection() == false) {
				DEBUG("lost connection or invalid AP");
				break;
			}
		}
		return rc;
	}

	private void forgetAP() {
		DEBUG_updateState("Forget AP");
		DEBUG_showStateProgress(true);
		// Captured before forget so checkForgot can verify that this particular network was
		// removed; both failures are only logged.
		String ssid = wifiCon.getSsid();
		boolean rc = wifiCon.forget();
		if (rc == false) {
			ERROR("forget request failed");
		}

		rc = wifiCon.checkForgot(ssid);
		if (rc == false) {
			ERROR("forget failed");
		} else {
			DEBUG("forget OK");
		}
		DEBUG_showStateProgress(false);
	}

	// returns false if the request failed or the wait was interrupted
	private boolean disconnectFromAP() {
		boolean ret = false;
		DEBUG_updateState("Disconnect from AP");
		boolean rc = wifiCon.disconnect();
		if (rc == false) {
			ERROR("disconnect request failed");
		} else {
			ret = true;

			// The connection is waited out only when disconnectRequestResult is 1; the wait ends
			// when isConnected() turns false or the timeout passes, and a timeout still returns
			// true.
			if (wifiCon.disconnectRequestResult == 1) {
				DEBUG_showStateProgress(true);

				int disconnectTimeoutSec = config.loadI(WIFI_DISCONNECT_TIMEOUT);
				MP2PTimeout disconnectTimeout = new MP2PTimeout(disconnectTimeoutSec);

				while (wifiCon.isConnected()) {
					DEBUG("wait disconnection done...");
					try {
						Thread.sleep(1000); // wait disconnection...
					} catch (InterruptedException e) {
						ERROR("receive interrupt while disconnect waiting");
						ret = false;
						break;
					}
					if (disconnectTimeout.checkTimeout()) {
						ERROR("disconnection is timeout");
						break;
					}
				}
				DEBUG_showStateProgress(false);
			}
		}
		return ret;
	}

	private boolean startAP() {
		wifiAPManager = new WifiApManager(ctx);
		wifiAPManager.setMobileApListener(this);
		String MAC = wifiAPManager.getConnectionInfo().getMacAddress();
		// The SSID is the shared prefix plus the first 12 hex digits of the MAC hash, so it stays
		// the same for a given device and matches the prefix other devices scan for.
		String macHash = makeMD5(MAC).substring(0, 12);
		String ssid = mp2p_ssid_base + macHash;
		String password = makePassword(ssid);

		DEBUG("start AP " + ssid);

		// Cleared before enabling; mobileApEnabled and mobileApDisabled set them from callbacks,
		// and stopAP and apLife read them.
		apStartDone = false;
		apStopDone = false;
		apNodeNum = 0;
		DEBUG_updateMode("Access Point");
		DEBUG_updateSSID(ssid);
		DEBUG_updateState("Start AP");
		DEBUG_showStateProgress(true);
		boolean rc = wifiAPManager.setWifiApEnabledBlocking(ssid, password);
		if (rc == false) {
			// On failure the hotspot is disabled again so a half-started AP is not left running.
			wifiAPManager.setWifiApDisabledBlocking();
		} else {
			DEBUG("started!");
		}
		DEBUG_showStateProgress(false);
		return rc;
	}

	private void stopAP() {
		DEBUG("stop ap");
		DEBUG_updateState("Stop AP");
		// Disables the hotspot only if the enabled callback was seen and the disabled callback was
		// not.
		if (apStartDone && (!apStopDone)) {
			apStopDone = false;

			boolean rc = wifiAPManager.setWifiApDisabledBlocking();

			if (rc == false) {
				ERROR("AP stop error");
			}
			DEBUG_showStateProgress(false);
		} else {
			DEBUG("already stopped");
		}
	}

	/**
	 * Returns the first IPv4 address that has a broadcast address, taken from a non-loopback,
	 * non-point-to-point interface named with one of these prefixes, in enumeration order; returns
	 * null if none matches or on SocketException.
	 */
	private InterfaceAddress getApIfAddr() {
		DEBUG("getApIfAddr");
		Enumeration<NetworkInterface> en;
		try {
			en = NetworkInterface.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface netIF = en.nextElement();
				DEBUG("interface: " + netIF.getName());
				if (!(netIF.isLoopback() || netIF.isPointToPoint()) &&
					(netIF.getName().startsWith("wl0.1") ||
					 netIF.getName().startsWith("wlan") ||
					 netIF.getName().startsWith("ap"))) {
					List<InterfaceAddress> ifAddrs = netIF.getInterfaceAddresses();
					for (InterfaceAddress ifAddr : ifAddrs) {
						InetAddress inetAddr = ifAddr.getAddress();
						InetAddress broadcastAddress = ifAddr.getBroadcast();
						if (inetAddr != null && !inetAddr.isLoopbackAddress() &&
							inetAddr.getAddress() != null && inetAddr.getAddress().length == 4 &&
							broadcastAddress != null && broadcastAddress.getAddress() != null && broadcastAddress.getAddress().length == 4) {
							return ifAddr;
						}
					}
				}
			}
		} catch (SocketException e) {
			ERROR("socket exception: getAPAddress: " + e);
			e.printStackTrace();
		}
		return null;
	}

	private boolean apLife() {
		boolean rc = false;
		int apLifeMin = config.loadI(WIFI_AP_LIFE_MIN);
		int apLifeRand = config.loadI(WIFI_AP_LIFE_RAND);
		int apLifeUnit = config.loadI(WIFI_AP_LIFE_UNIT);
		int apLifeSec;
		// A negative minimum means unlimited life: apLifeSec is -1, all timeouts are skipped, and
		// only an interrupt, the AP-stopped callback or AP support being turned off end the wait.
		if (apLifeMin < 0) 
			apLifeSec = -1;
		else
			apLifeSec = randomize(apLifeMin, apLifeRand, apLifeUnit);

		DEBUG_updateState("P2P Connection Available ("+apLifeSec+"sec)");
		DEBUG("AP life: " + apLifeSec + " sec");

		int nodeviceTimeoutMin = config.loadI(WIFI_NODEVICE_TIMEOUT_MIN);
		int nodeviceTimeoutRand = config.loadI(WIFI_NODEVICE_TIMEOUT_RAND);
		int nodeviceTimeoutUnit = config.loadI(WIFI_NODEVICE_TIMEOUT_UNIT);
		int waitConnectionTimeoutSec = randomize(nodeviceTimeoutMin, nodeviceTimeoutRand, nodeviceTimeoutUnit);

		MP2PTimeout apLifeTimeout = new MP2PTimeout(apLifeSec);
		MP2PTimeout waitConnectionTimeout = new MP2PTimeout(waitConnectionTimeoutSec);

		while (true) {
			try {
				Thread.sleep(1000); // wait device connection...
			} catch (InterruptedException e) {
				DEBUG("receive interrupt while AP running");
				break;
			}
			if (apLifeSec >= 0) {
				if (apNodeNum > 0) {
					// While any peer is linked the no-device timeout is extended each second, so
					// it fires only after a stretch with no peers.
					waitConnectionTimeout.extend(waitConnectionTimeoutSec);
				}
				DEBUG_updateLifeTime(apLifeTimeout.getElapsedSec(), apLifeSec, waitConnectionTimeout.getTimeoutSec());

				if (modeLock == false) {
					// Returns true only on natural expiry; a no-device timeout, AP stop, AP
					// disabled or interrupt return false, letting run() retry AP immediately.
					if (apLifeTimeout.checkTimeout()) {
						DEBUG("AP reaches end of life");
						rc = true;
						break;
					}
					if (waitConnectionTimeout.checkTimeout()) {
						DEBUG("AP reaches nodevice timeout");
						break;
					}
				}
			}
			if (apStopDone) {
				DEBUG("AP is turned off");
				break;
			}
			if (apSupport == false) {
				DEBUG("AP is disabled");
				break;
			}
		}

		// Resets the life-time display shown by the debug listener.
		DEBUG_updateLifeTime(0,1,0);

		return rc;
	}

	private void startPeerManager(InetAddress broadcastAddress) {
		DEBUG("Create MP2PPeerManager");
		// Given the broadcast address of the current network and this device's AP support; its
		// link count comes back through pmNotifyLinkNum.
		peerManager = new MP2PPeerManager(myID, nodeDB, config);
		peerManager.setPeerManagerListener(this);
		DEBUG("Start MP2PPeerManager thread");
		peerManager.start(broadcastAddress, apSupport);
	}

	private void stopPeerManager() {
		if (peerManager != null) {
			DEBUG("stop Peermanager thread");
			peerManager.stop();
		}
		// Nulled so a later stopPeerManager call does nothing.
		peerManager = null;
	}

	private void invalidateAllNode() {
		synchronized(nodeDB) {
			// Every learned path is dropped, so isWifiPathEnabled reports false until the next
			// cycle's peer manager records paths again.
			nodeDB.removeAllPath();
		}
	}

	private boolean enableWifi() {
		DEBUG("enableWifi()");
		boolean rc = wifiCon.forceEnableWifi();
		if (rc == false) {
			ERROR("Wifi enabling failed");
		}
		return rc;
	}

	private boolean disableWifi() {
		DEBUG("disableWifi()");
		boolean rc1 = wifiCon.forceDisableWifi();
		if (rc1 == false) {
			ERROR("Wifi disabling failed");
		}
		// Also turns off any hotspot through a fresh WifiApManager; returns true only if both the
		// station and hotspot calls succeeded, though resetWifi ignores the result.
		WifiApManager ap = new WifiApManager(ctx);
		boolean rc2 = ap.setWifiApDisabledBlocking();
		if (rc2 == false) {
			ERROR("AP disabling failed");
		}
		return (rc1 && rc2);
	}

	private void resetWifi() {
		disableWifi();
		enableWifi();
	}

	private int getAPCandNum() {
		int ret = 0;

		synchronized(nodeDB) {
			// Counts valid Wi-Fi nodes whose path advertises AP support, then adds one for this
			// device if it supports AP; two such peers plus this device give 3.
			List<MP2PNode> nodeList = nodeDB.getValidNodes(MP2PWifiNodePath.TYPE);
			Iterator<MP2PNode> it = nodeList.iterator();
			while (it.hasNext()) {
				MP2PNode node = it.next();
				MP2PWifiNodePath wpath = (MP2PWifiNodePath)node.getPath(MP2PWifiNodePath.TYPE);
				if (wpath != null) {
					if (wpath.getAPSupport() == true) {
						ret++;
					}
				}
			}
		}
		if (apSupport) {
			ret++;
		}

		return ret;
	}

	private int getAPLimitSec(int apCandNum) {
		int rank;
		int sec;
		// rank is 0..apCandNum-1; rank 0 gives no delay, rank 1 the minimum, and higher ranks min
		// + random(0..rank-1) * unit. Zero candidates also gives rank 0.
		rank = (int)(Math.random() * apCandNum);
		int nodeRescanShiftMin = config.loadI(WIFI_NODE_RESCAN_SHIFT_MIN);
		int nodeRescanShiftUnit = config.loadI(WIFI_NODE_RESCAN_SHIFT_UNIT);
		if (rank == 0) {
			sec = 0;
		} else if (rank == 1) {
			sec = nodeRescanShiftMin;
		} else {
			sec = randomize(nodeRescanShiftMin, rank, nodeRescanShiftUnit);
		}
		return sec;
	}


	//////////////////
	// WiFi manager thread main loop

	@Override
	public void run() {
		DEBUG("MP2PWifiManager thread start");

		// Cleared per session so a lock set during an earlier run does not carry over.
		modeLock = false;

		loadConfiguration();

		enableConfigurationUpdateNotice();

		// Created on the worker thread, with listeners attached before the Wi-Fi reset so scan and
		// connection callbacks reach this object.
		this.wifiCon = new WifiConnector(ctx);
		this.wifiCon.setOnScanResultsListener(this);
		this.wifiCon.setOnConnectionListener(this);

		DEBUG_updateState("reset WiFi");
		DEBUG_showStateProgress(true);
		// Turning Wi-Fi off and on also turns off any leftover hotspot before the first scan.
		resetWifi();
		DEBUG_showStateProgress(false);

		disconnectFromAP();

		// STATE = SCAN + LAUNCH AP

		scanResults = new MP2PWifiAPScanResults(mp2p_ssid_base);

		// apLimitSec and apCandNum start at 0, so on the first pass a device with AP support and
		// fewer visible APs than the maximum gets rank 0 and becomes an AP.
		int apLimitSec = 0;
		int apCandNum = 0;
		MP2PTimeout apLimitTimeout = new MP2PTimeout(apLimitSec);

		ScanResult targetAP = null;
		while(running) {

			///////
			// SCAN
			
			DEBUG_updateState("");
			DEBUG_updateMode("");
			DEBUG_updateSSID("");
			DEBUG_updateIPAddress("");
			DEBUG_updateLifeTime(0, 1, 0);

			int numberOfAPs = 0;
			// AP lock skips scanning; no target is needed.
			if (apSupport && apLock) {
				targetAP = null;
			}
			else {
				// A new scan is requested only when the stored results have expired; a failed scan
				// also resets Wi-Fi.
				if (scanResults.isExpired()) {
					boolean rc = updateScanResults();
					if (rc == false) {
						ERROR("AP scan failed");
						DEBUG("reset Wi-Fi");
						resetWifi();
					}
				}

				List<ScanResult> results = scanResults.getEligibleScanResults();
				scanResults.reset();

				// Remove the last connected AP from the list of eligible AP's
				if (results.size() >= 2) {
					// With just one candidate it is kept even if it was the last one joined, so
					// the device can rejoin a lone AP.
					Iterator<ScanResult> it = results.iterator();
					while (it.hasNext()) {
						ScanResult result = it.next();
						if (lastApSSID.equals(result.SSID)) {
							it.remove();
						}
					}
				}

				numberOfAPs = results.size();
				if (numberOfAPs > 0) {
					// Picks a random eligible AP, spreading clients across hosts.
					int targetIndex = (int)(Math.random() * numberOfAPs);
					targetAP = results.get(targetIndex);
				} else {
					targetAP = null;
				}
			}


			///////
			// Decide the operation

			int numberOfAPMax = config.loadI(WIFI_NUMBER_OF_AP_MAX);
			DEBUG("numberOfAPs: " + numberOfAPs);
			DEBUG("numberOfAPMax: " + numberOfAPMax);
			DEBUG("apLimitSec: " + apLimitSec);

			if (numberOfAPs < 0) {
				numberOfAPs = 0;
			}
			if (apSupport && apLock) {
				DEBUG("forced AP mode because apLock is enabled");
				mode = MODE_AP;
			}
			else if (apSupport) {
				// Becomes an AP only while fewer APs are visible than allowed and the AP delay has
				// passed; then it wins if a random rank in 0..apCandNum-1 is below the shortfall,
				// for example with max 1, none visible and 3 candidates, a chance of 1/3.
				if (numberOfAPs < numberOfAPMax) {
					if (apLimitTimeout.checkTimeout()) {
						int rank = (int)(Math.random() * apCandNum);
						if (rank < (numberOfAPMax- numberOfAPs)) {
							mode = MODE_AP;
						} else {
							if (targetAP != null) {
								mode = MODE_NODE;
							} else {
								mode = MODE_RETRY;
							}
						}
					} else {
						// The AP delay has not passed yet, so the device waits instead of hosting.
						mode = MODE_RETRY;
					}
				} else {
					// Enough APs are visible, so the device joins one.
					mode = MODE_NODE;
				}
			} else {
				if (targetAP == null) {
					mode = MODE_RETRY;
				} else {
					mode = MODE_NODE;
				}
			}

			// Re-checked after the possibly long scan so a stop is honoured before connecting or
			// hosting.
			if (running == false) {
				break;
			}

			
			///////
			// Retry (wait a while and retry)

			if (mode == MODE_RETRY) {

				// Waits WIFI_RETRY_WAIT seconds in one-second steps; an interrupt ends the wait
				// early and the while(running) check then exits.
				int retryWaitSec = config.loadI(WIFI_RETRY_WAIT);
				MP2PTimeout retryTimeout = new MP2PTimeout(retryWaitSec);
				while (true) {
					boolean rc;
					DEBUG("wait retry");
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						break;
					}
					rc = retryTimeout.checkTimeout();
					if (rc == true) {
						break;
					}
				}
				continue;
			}


			///////
			// Connect to AP as a node or start own AP

			if (mode == MODE_NODE) {
				boolean rc = connectAP(targetAP);

				if (rc == false) {
					ERROR("failed to connect");
					// A failed connect skips straight to the next scan without recalculating the
					// AP delay.
					continue;
				} else {
					// Recorded only on success, so a failed target is not excluded next time.
					lastApSSID = targetAP.SSID;
					if (apListener != null) {
						apListener.notifyConnectedToAP(targetAP.SSID);
					}
				}
			} else {
				boolean rc = startAP();

				if (rc == false) {
					ERROR("failed to start AP");
					continue;
				}
			}


			///////
			// Get IP address information

			InetAddress broadcastAddress;

			if (mode == MODE_NODE) {
				broadcastAddress = getNodeBroadcastAddress();
				// In node mode both addresses come from the station's DHCP info.
				DEBUG_updateIPAddress(getNodeIPAddress().getHostAddress());
			} else {
				apIfAddr = getApIfAddr();
				if (apIfAddr == null) {
					ERROR("unable to get AP address");
					ERROR("disable AP");
					// No usable AP address turns AP support off for this session, unless a
					// preference change reloads it.
					apSupport = false;
					stopAP();
					continue;
				} else {
					broadcastAddress = apIfAddr.getBroadcast();
					DEBUG_updateIPAddress(apIfAddr.getAddress().getHostAddress());
				}
			}


			///////
			// Activate Network Servers

			dataLinkServer.startServer();
			// Servers start only after the broadcast address is known.
			startPeerManager(broadcastAddress);


			///////
			// Keep the connection

			boolean completeLife;
			if (mode == MODE_NODE) {
				// Blocks here for the whole lifetime of the role.
				completeLife = nodeLife();
			} else {
				completeLife = apLife();
			}


			///////
			// Shutdown Network Servers

			stopPeerManager();
			// Both servers are stopped before leaving the network, so neither outlives the link.
			dataLinkServer.stopServer();
			
			///////
			// Disconnect

			if (mode == MODE_NODE) {
				if (apListener != null) {
					apListener.notifyDisconnectedFromAP();
				}
				// If the network was lost, nodeLife already forgot the AP.
				if (!apConnectionLost) {
					disconnectFromAP();
					forgetAP();
				}
			} else {
				stopAP();
			}

			// Must run before invalidateAllNode, since the count reads AP support from the node
			// paths that call removes.
			apCandNum = getAPCandNum();
			DEBUG("apCandNum: " + apCandNum);

			// A node that finished its life may try AP at once, while one cut short waits a random
			// delay; an AP that finished waits a random delay so others get a turn, while one that
			// ended early may try again at once.
			if (mode == MODE_NODE) {
				if (completeLife) {
					apLimitSec = 0;
				} else {
					apLimitSec = getAPLimitSec(apCandNum);
				}
			} else if (mode == MODE_AP) {
				if (completeLife) {
					apLimitSec = getAPLimitSec(apCandNum);
				} else {
					apLimitSec = 0;
				}
			}
			apLimitTimeout = new MP2PTimeout(apLimitSec);

			invalidateAllNode();

			if (running == false) {
				break;
			}
		}

		// Cleanup runs only after the loop ends, whether through stopNetwork or a running check.
		disableConfigurationUpdateNotice();
		wifiCon.unregisterReceiver();

		DEBUG_updateState("");
		DEBUG_updateMode("");
		DEBUG_updateSSID("");
		DEBUG_updateIPAddress("");

		DEBUG("MP2PWifiManager thread end");
	}

	@Override
	public void notifyScanResult(List<ScanResult> results) {
		DEBUG("notifyScanResult");
		// Results are stored before the flag is set, so updateScanResults finds them once it sees
		// scanDone.
		scanResults.set(results);
		scanDone = true;
	}


	/////////////////
	// WiFi related listeners

	private boolean scanDone = false;
	/**
	 * Set from Wi-Fi callbacks and cleared by the loop before each matching wait.
	 */
	private boolean apConnectDone = false;
	private boolean apConnectFailed = false;
	private boolean apConnectionLost = false;
	private boolean apStartDone = false;
	private boolean apStopDone = false;

	@Override
	public void mobileApEnabled() {
		DEBUG("mobileApEnabled()");
		// stopAP disables the hotspot only after this callback has been seen.
		apStartDone = true;
	}

	@Override
	public void mobileApDisabled() {
		DEBUG("mobileApDisabled()");
		// Makes apLife end the AP role on its next pass.
		apStopDone = true;
	}

	@Override
	public void devicesConnected(HashMap<String, String> devices) {
		// Only logged; peer counts that affect apLife come from pmNotifyLinkNum.
		DEBUG("device connection is updated (current devices: " + devices.size() + ")");
	}

	private ConnectionInfo connectionInfo;

	@Override
	public void connectionEstablished(ConnectionInfo info) {
		DEBUG("connected!");
		// Stored before the flag, so connectAP can read the SSID once it sees apConnectDone.
		connectionInfo = info;
		apConnectDone = true;
	}

	@Override
	public void connectionFailed() {
		DEBUG("connection failed");
		apConnectFailed = true;
	}

	@Override
	public void networkLost() {
		DEBUG("network is lost");
		// Read by nodeLife to end node mode and by run() to skip the disconnect and forget.
		apConnectionLost = true;
	}

	@Override
	public void datalinkNotifyReceived(String sourceID, MP2PMessage message) {
		// Messages are dropped while no Wi-Fi listener is set.
		if (wifiListener != null) {
			wifiListener.wifiNotifyReceived(sourceID, message);
		}
	}

	@Override
	public void pmNotifyLinkNum(int linkNum) {
		// Called by the peer manager; apLife reads this value every second.
		apNodeNum = linkNum;
	}


	//////////////
	// For debug

	public void setModeLock(boolean val) {
		// Takes effect at the next one-second check in nodeLife or apLife.
		modeLock = val;
	}

	/**
	 * The DEBUG_ helpers do nothing when no debug listener is set, so the loop can call them
	 * unconditionally.
	 */
	private void DEBUG_updateMode(String mode) {
		if (debugListener != null) {
			debugListener.updateMode(mode);
		}
	}

	private void DEBUG_updateSSID(String ssid) {
		if (debugListener != null) {
			debugListener.updateSSID(ssid);
		}
	}

	private void DEBUG_updateIPAddress(String ipAddr) {
		if (debugListener != null) {
			debugListener.updateIPAddress(ipAddr);
		}
	}

	private void DEBUG_updateState(String state) {
		if (debugListener != null) {
			debugListener.updateState(state);
		}
	}

	private void DEBUG_updateLifeTime(int cur, int max, int second) {
		if (debugListener != null) {
			debugListener.updateLifeTime(cur, max, second);
		}
	}

	private void DEBUG_showStateProgress(boolean visible) {
		if (debugListener != null) {
			debugListener.showStateProgress(visible);
		}
	}

	private void DEBUG_updateAPEnabled(boolean val) {
		if (debugListener != null) {
			debugListener.updateAPEnabled(val);
		}
	}

	private void DEBUG(String msg) {
		// Android debug log under TAG; ERROR below logs at error level.
		Log.d(TAG, msg);
	}

	private void ERROR(String msg) {
		Log.e(TAG, msg);
	}
}
