package edu.mit.media.ie.shair.network_wifi.wifi.pm;

import android.util.Log;

import edu.mit.media.ie.shair.network_bt.nodedb.MP2PNode;
import edu.mit.media.ie.shair.network_bt.nodedb.MP2PNodeDB;
import edu.mit.media.ie.shair.network_wifi.config.MP2PNetworkConfig;
import edu.mit.media.ie.shair.network_wifi.wifi.MP2PWifiNodePath;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Finds the peers on the current Wi-Fi network. Every announce interval it broadcasts
 * "MP2P <id> <apSupport>" on a fixed UDP port; each announcement heard from another device adds
 * or refreshes that device's WIFI path in nodeDB, and paths not refreshed within the expire time
 * are removed. stop() leaves the paths in place: the Wi-Fi manager counts AP candidates from them
 * before it invalidates all nodes.
 */
public class MP2PPeerManager implements Runnable {

	/** UDP port of the peer announcements, the same on every device */
	public static final int PORT = 47002;
	/** seconds between announcements, and since the last one before a path expires */
	private static final int ANNOUNCE_INTERVAL = 5;
	private static final int EXPIRE_TIME = 15;

	private static final String ANNOUNCE = "MP2P";
	private static final int MSEC = 1000;
	private static final String TAG = "MP2PPeerManager";

	private String myID;
	private MP2PNodeDB nodeDB;
	private MP2PPeerManagerListener listener = null;

	private DatagramSocket sock;
	private Timer timer;
	private Thread thread = null;

	/**
	 * The timings are constants: storing config defaults here would commit the preferences on the
	 * Wi-Fi manager thread, and a commit swallows the interrupt that stops that thread.
	 */
	public MP2PPeerManager(String myID, MP2PNodeDB nodeDB, MP2PNetworkConfig config) {
		this.myID = myID;
		this.nodeDB = nodeDB;
	}

	public void setPeerManagerListener(MP2PPeerManagerListener listener) {
		this.listener = listener;
	}

	public void start(final InetAddress broadcastAddress, boolean apSupport) {
		final byte[] announcement = (ANNOUNCE + " " + myID + " " + apSupport).getBytes();
		try {
			sock = new DatagramSocket(null);
			sock.setReuseAddress(true);
			sock.setBroadcast(true);
			sock.bind(new InetSocketAddress(PORT));
		} catch (IOException e) {
			ERROR("socket create failed: " + e);
			return;
		}
		thread = new Thread(this);
		thread.start();

		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				try {
					sock.send(new DatagramPacket(announcement, announcement.length, broadcastAddress, PORT));
				} catch (IOException e) {
					ERROR("announce failed: " + e);
				}
				refreshWifiPath();
			}
		}, 0, ANNOUNCE_INTERVAL * MSEC);
	}

	public void stop() {
		if (thread == null) {
			return;
		}
		timer.cancel();
		sock.close();
		try {
			thread.join();
		} catch (InterruptedException e) {
			ERROR("receiver thread join failed");
		}
	}

	/**
	 * Receives announcements until the socket is closed.
	 */
	@Override
	public void run() {
		byte[] buf = new byte[256];
		while (true) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				sock.receive(packet);
			} catch (IOException e) {
				DEBUG("receiver end: " + e);
				break;
			}
			String[] token = new String(packet.getData(), 0, packet.getLength()).split(" ");
			if (token.length == 3 && token[0].equals(ANNOUNCE) && !token[1].equals(myID)) {
				nodeDetectNotice(token[1], packet.getAddress(), Boolean.parseBoolean(token[2]));
			}
		}
	}

	private void nodeDetectNotice(String ID, InetAddress address, boolean apSupport) {
		synchronized (nodeDB) {
			if (!nodeDB.checkNode(ID)) {
				DEBUG("new peer " + ID);
				nodeDB.register(new MP2PNode(ID));
			}
			MP2PWifiNodePath path = (MP2PWifiNodePath) nodeDB.getNodePath(ID, MP2PWifiNodePath.TYPE);
			if (path != null) {
				path.update(address, apSupport);
			} else {
				nodeDB.addNodePath(ID, new MP2PWifiNodePath(address, apSupport));
			}
		}
	}

	/**
	 * Removes the WIFI paths not refreshed within the expire time and reports how many remain.
	 */
	private void refreshWifiPath() {
		List<MP2PNode> invalidateNodeList = new ArrayList<MP2PNode>();
		int linkNum;
		synchronized (nodeDB) {
			long currentTime = new Date().getTime();
			List<MP2PNode> nodeList = nodeDB.getValidNodes(MP2PWifiNodePath.TYPE);
			for (MP2PNode node : nodeList) {
				MP2PWifiNodePath path = (MP2PWifiNodePath) node.getPath(MP2PWifiNodePath.TYPE);
				if (currentTime - path.getUpdateTime() > EXPIRE_TIME * MSEC) {
					DEBUG(node.getID() + " expired");
					invalidateNodeList.add(node);
				}
			}
			nodeDB.removeNodeListPath(invalidateNodeList, MP2PWifiNodePath.TYPE);
			linkNum = nodeList.size() - invalidateNodeList.size();
		}
		if (listener != null) {
			listener.pmNotifyLinkNum(linkNum);
		}
	}

	private void DEBUG(String msg) {
		Log.d(TAG, msg);
	}

	private void ERROR(String msg) {
		Log.e(TAG, msg);
	}
}
