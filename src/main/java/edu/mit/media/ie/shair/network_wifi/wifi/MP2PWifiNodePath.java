package edu.mit.media.ie.shair.network_wifi.wifi;

import edu.mit.media.ie.shair.network_bt.nodedb.MP2PNodePath;

import java.net.InetAddress;
import java.util.Date;

/**
 * A Wi-Fi path to a peer: its address, whether it offers the AP function, and when its last
 * announcement arrived.
 */
public class MP2PWifiNodePath extends MP2PNodePath {
	public static final String TYPE = "WIFI";

	private InetAddress address;
	private boolean apSupport;
	private long updateTime;

	public MP2PWifiNodePath(InetAddress address, boolean apSupport) {
		super(TYPE);
		update(address, apSupport);
	}

	public InetAddress getAddress() {
		return address;
	}

	public boolean getAPSupport() {
		return apSupport;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void update(InetAddress address, boolean apSupport) {
		this.address = address;
		this.apSupport = apSupport;
		this.updateTime = new Date().getTime();
	}

	@Override
	public String dump() {
		return getType() + " " + address.getHostAddress() + " " + apSupport + " " + new Date(updateTime);
	}
}
