/*
 * Node-database path entry of type BT recording which Bluetooth device reaches a node and when the
 * entry was last refreshed, in milliseconds since the epoch. Construction stamps the current time,
 * update restamps it, and dump renders the type, device name and update time as one line.
 */
package edu.mit.media.ie.shair.network_bt.bt;

import android.bluetooth.BluetoothDevice;

import edu.mit.media.ie.shair.network_bt.nodedb.MP2PNodePath;

import java.util.Date;

public class MP2PBTNodePath extends MP2PNodePath {
    public static final String TYPE = "BT";

    private BluetoothDevice device;
    private long updateTime;

    public MP2PBTNodePath() {
        this(null);
    }

    public MP2PBTNodePath(BluetoothDevice device) {
        super(TYPE);
        this.device = device;
        this.updateTime = getCurrentTime();
    }

    private long getCurrentTime() {
        return new Date().getTime();
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void update() {
        setUpdateTime(getCurrentTime());
    }

    @Override
    public String dump() {
        Date updated = new Date();
        updated.setTime(updateTime);
        // Reads the device name, so a device must have been set through the constructor or
        // setDevice.
        return getType() + " " + device.getName() + " " + updated;
    }
}
