/*
 * Runs the Bluetooth side of the network on its own worker thread. startNetwork spawns the thread;
 * its run method checks the adapter, starts the data-link server and then the peer manager, and
 * idles in one-minute sleeps until stopNetwork clears running and interrupts it, after which both
 * are shut down in reverse order. The running and stopped flags together allow start and stop only
 * in alternation, so a second start or a stop without a start throws. Outgoing messages and
 * disconnects go straight to the data-link server, and messages it receives are forwarded to the
 * listener given at construction. Whether a node is reachable is answered from the node database
 * while holding its monitor.
 */
package edu.mit.media.ie.shair.network_bt.bt;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.util.Log;

import edu.mit.media.ie.shair.network_bt.bt.datalink.MP2PDataLinkListener;
import edu.mit.media.ie.shair.network_bt.bt.datalink.MP2PDataLinkServer;
import edu.mit.media.ie.shair.network_bt.bt.pm.MP2PPeerManager;
import edu.mit.media.ie.shair.network_bt.config.MP2PNetworkConfig;
import edu.mit.media.ie.shair.network_bt.config.MP2PNetworkConfigListener;
import edu.mit.media.ie.shair.network_bt.message.MP2PMessage;
import edu.mit.media.ie.shair.network_bt.nodedb.MP2PNodeDB;

import java.util.UUID;

public class MP2PBTManager implements Runnable, MP2PNetworkConfigListener, MP2PDataLinkListener {
    private static final String TAG = "MP2PBTManager";

    /**
     * Service record identifier and name handed to the peer manager for peer detection, kept
     * separate from the data-link pair below.
     */
    private static final UUID shairPeerDetectionUUID = UUID.fromString("03e8b400-9eb8-11e3-af16-0002a5d5c51b");
    private static final String shairPeerDetectionServiceName = "ShAir_BT_PD";

    /**
     * Identifier and name handed to the data-link server when it is constructed.
     */
    private static final UUID shairDataLinkUUID = UUID.fromString("91183ca0-8541-11e3-8049-0002a5d5c51b");
    private static final String shairDataLinkServiceName = "ShAir_BT_DL";


    private Context ctx;
    private String myID;

    private MP2PNodeDB nodeDB;
    private MP2PNetworkConfig config;

    /**
     * running tells the worker loop to keep going; stopped becomes true only after stopNetwork has
     * tried to join the worker, so together they reject overlapping start and stop calls.
     */
    private Boolean running = false;
    private Boolean stopped = true;
    private Thread thread;
    private MP2PBTListener btListener = null;

    private BluetoothAdapter adapter;
    private MP2PPeerManager peerManager;
    private MP2PDataLinkServer dataLinkServer;

    /**
     * The data-link server is built here rather than in run, so dataLinkServer is never null for
     * send and the disconnect calls; getDefaultAdapter yields null on a device without Bluetooth,
     * which run later reports.
     */
    public MP2PBTManager(Context ctx, MP2PNodeDB nodeDB, String myID, MP2PNetworkConfig config, MP2PBTListener btListener) {
        DEBUG("MP2PBTManager constructor");
        this.ctx = ctx;
        this.nodeDB = nodeDB;
        this.myID = myID;
        this.config = config;
        this.btListener = btListener;

        initConfiguration();
        adapter = BluetoothAdapter.getDefaultAdapter();
        dataLinkServer = new MP2PDataLinkServer(myID, nodeDB, shairDataLinkUUID, shairDataLinkServiceName, adapter, this);
    }

    public void startNetwork() {
        DEBUG("start Bluetooth network");
        // Example: after one start, running is true and stopped is false, so a second call throws;
        // after stopNetwork both are reset and start is allowed again.
        if (running | !stopped) {
            throw new RuntimeException("multiple startNetwork");
        }

        stopped = false;
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public void stopNetwork() {
        DEBUG("stop Bluetooth network");
        if (!running | stopped) {
            throw new RuntimeException("illegal stopNetwork call");
        }

        // Clearing running before the interrupt lets the worker's loop end at its next check even
        // if the interrupt does not land inside the sleep.
        running = false;
        if (thread != null && thread.isAlive()) {
            // The interrupt cuts the one-minute sleep short; join then waits until run has stopped
            // the peer manager and the data-link server.
            thread.interrupt();
            try {
                DEBUG("wait join");
                thread.join();
            } catch (InterruptedException e) {
                ERROR("server join failed interrupted - exiting anyway " + e);
            }
        }
        // Set even when the join was interrupted, so a later startNetwork is accepted at that
        // point.
        stopped = true;
    }

    public boolean isBTPathEnabled(String destID) {
        DEBUG("isBTPathEnabled");
        boolean enabled = false;
        // A node counts as reachable here only when the node database holds a path of type BT for
        // destID.
        synchronized (nodeDB) {
            if (nodeDB.getNodePath(destID, MP2PBTNodePath.TYPE) != null) {
                DEBUG("BTPath " + destID + " Enabled");
                enabled = true;
            } else {
                DEBUG("BTPath " + destID + " Disabled");
                enabled = false;
            }
        }
        return enabled;
    }

    public void send(String destID, MP2PMessage msg) {
        dataLinkServer.send(destID, msg);
    }

    public void disconnectFromAllNodes() {
        dataLinkServer.closeAllConnection();
    }

    public void disconnectFromNode(String nodeID) {
        dataLinkServer.closeConnection(nodeID);
    }

    private void initConfiguration() {
        DEBUG("init configuration");
    }

    private void loadConfiguration() {
    }

    private void enableConfigurationUpdateNotice() {
    }

    private void disableConfigurationUpdateNotice() {
    }

    @Override
    public void preferenceChanged(String key) {
        DEBUG("pref change");
    }

    /**
     * Reports unavailable when there is no adapter at all or when Bluetooth is switched off; only
     * when this returns true does run start anything.
     */
    private boolean checkBluetoothDevice() {
        boolean available = false;
        if (adapter == null) {
            ERROR("*** bluetooth device is not found");
        } else if (adapter.isEnabled() == false) {
            ERROR("*** Bluetooth device is disabled");
        } else {
            available = true;
        }
        return available;
    }

    /**
     * A fresh peer manager is created on each start, and stopPeerManager drops the reference, so
     * no peer manager state carries over from one run to the next.
     */
    private void startPeerManager() {
        DEBUG("Create MP2PPeerManager");
        peerManager = new MP2PPeerManager(myID, nodeDB, config, adapter,
                shairPeerDetectionUUID, shairPeerDetectionServiceName);
        DEBUG("Start MP2PPeerManager thread");
        peerManager.start(ctx);
    }

    private void stopPeerManager() {
        if (peerManager != null) {
            DEBUG("stop Peermanager thread");
            peerManager.stop(ctx);
        }
        peerManager = null;
    }

    /**
     * Called by the data-link layer for each received data message; with no listener set, the
     * message is dropped.
     */
    @Override
    public void datalinkNotifyReceived(String from, MP2PMessage msg) {
        if (btListener != null) {
            btListener.btNotifyReceived(from, msg);
        }
    }

    /**
     * If the device check fails, nothing is started and the thread ends at once; stopNetwork then
     * skips the join because the thread is no longer alive.
     */
    public void run() {
        DEBUG("MP2PBTManager thread start");
        loadConfiguration();
        enableConfigurationUpdateNotice();

        boolean rc = checkBluetoothDevice();
        if (rc == true) {
            dataLinkServer.startServer();
            startPeerManager();

            while (running) {
                try {
                    // The sleep only paces the loop; the interrupt from stopNetwork breaks out of
                    // it immediately.
                    Thread.sleep(60 * 1000);
                } catch (InterruptedException e) {
                    DEBUG("bluetooth main thread receive interrupt");
                    break;
                }
            }
            // Peer detection stops before the data-link server, the reverse of the start order.
            stopPeerManager();
            dataLinkServer.stopServer();
            disableConfigurationUpdateNotice();
            DEBUG("MP2PBTManager thread end");
        } else {
            ERROR("bluetooth device is unavailable");
        }
    }

    /* log */
    private void DEBUG(String s) {
        Log.d(TAG, s);
    }

    private void ERROR(String s) {
        Log.e(TAG, s);
    }
}
