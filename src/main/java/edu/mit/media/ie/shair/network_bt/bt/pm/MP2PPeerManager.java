/*
 * Finds nearby bonded Bluetooth devices that advertise the service uuid and keeps the node
 * database's Bluetooth paths up to date. start registers for discovery broadcasts, starts the
 * notice server, and schedules the discovery timer; stop undoes these steps. Devices found during
 * discovery are kept only if bonded. When discovery finishes, each kept device is asked for its
 * SDP UUIDs, and devices advertising uuid are handed to the notice server. Notice threads report
 * back through nodeDetectNotice and nodeLostNotice, which, like refreshBTPath, change the database
 * while locked on nodeDB.
 */
package edu.mit.media.ie.shair.network_bt.bt.pm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.util.Log;

import edu.mit.media.ie.shair.network_bt.bt.MP2PBTNodePath;
import edu.mit.media.ie.shair.network_bt.config.MP2PNetworkConfig;
import edu.mit.media.ie.shair.network_bt.nodedb.MP2PNode;
import edu.mit.media.ie.shair.network_bt.nodedb.MP2PNodeDB;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;

public class MP2PPeerManager extends BroadcastReceiver implements MP2PPMPeerNoticeListener{
	
	/**
	 * Timer tick period. How often discovery actually runs is decided inside MP2PPMTimer.
	 */
	private static final int REFRESHTIMER_BASE_INTERVAL = 1; // sec
	private static final int MSEC = 1000;
	private MP2PNodeDB nodeDB;
	private String myID;
	/**
	 * Locked on itself. It is cleared by requestDiscovery, filled by ACTION_FOUND, and walked on
	 * ACTION_DISCOVERY_FINISHED.
	 */
	private ArrayList<BluetoothDevice> deviceList = new ArrayList<BluetoothDevice>();
	private MP2PNetworkConfig config;
	private BluetoothAdapter adapter;
	/**
	 * Snapshot of bonded devices, taken at each requestDiscovery. It is null before the first
	 * request, so any device found earlier counts as unpaired.
	 */
	private Set<BluetoothDevice> pairedDeviceList = null;
	private UUID uuid;
	private String serviceName;
	private MP2PPMPeerNoticeServer peerNoticeServer;
	private Timer timer;
	private MP2PPMTimer pmTimer;
	
	private static final String TAG = "MP2PPeerManager";
	
	public MP2PPeerManager(String myID, 
												 MP2PNodeDB nodeDB,
												 MP2PNetworkConfig config,
												 BluetoothAdapter adapter,
												 UUID uuid,
												 String serviceName) {
		this.myID = myID;
		this.nodeDB = nodeDB;
    this.config = config;
    this.adapter = adapter;
    this.uuid = uuid;
    this.serviceName = serviceName;
    
	}
	
	public void start(Context ctx) {
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_UUID);
    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    ctx.registerReceiver(this, filter);
		

    peerNoticeServer = new MP2PPMPeerNoticeServer(adapter, uuid, serviceName, myID);
    peerNoticeServer.setPMPeerNoticeListener(this);
    peerNoticeServer.startServer();

    pmTimer = new MP2PPMTimer(this, config);
    pmTimer.enable();
    timer = new Timer();
    // First tick after 1000 ms, then one every 1000 ms.
    timer.scheduleAtFixedRate(pmTimer, 1000, REFRESHTIMER_BASE_INTERVAL*MSEC);
		
	}
	
	/**
	 * Must follow start. The timer is disabled first so that a tick already in progress returns
	 * without requesting discovery. A second call throws because timer has been set to null.
	 */
	public void stop(Context ctx) {
    DEBUG("stop refresh timer thread (cleanup)");
    DEBUG("disable running");
    pmTimer.disable();
    DEBUG("cancel timer");
    if(timer==null) {
    	throw new RuntimeException("no timer");
    }
    timer.cancel();
    int canceledTasks = timer.purge();
    DEBUG(canceledTasks+" tasks are canceled");
    timer = null;
    
    ctx.unregisterReceiver(this);
    // Blocks until the server thread has finished and its notice threads were told to stop.
    peerNoticeServer.stopServer();
    DEBUG("PerrManager stop done");
    return;
	}
	
  /**
   * Returns true as soon as any entry equals uuid; an empty array gives false.
   */
  private boolean checkUUIDs(ParcelUuid[] ParcelUuids) {
  	boolean rc = false;
  	for (int i =0; i < ParcelUuids.length; i++) {
      ParcelUuid pUUID = ParcelUuids[i];
      UUID deviceUUID = pUUID.getUuid();
      DEBUG("uuid: "+ deviceUUID.toString());
      if (deviceUUID.equals(uuid) == true) {
        rc = true;
        break;
      } else {
      	rc =false;
      }
    }
    return rc;
  }
	
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    
/*
    Bluetooth discovery operation will be started by calling android BluetoothAdapter.startDiscovery() (synchronously returns)
    If discovery process is successfully started, then android BluetoothAdapter.ACTION_DISCOVERY_STARTED is sent 
      (but it is not reported yet, it might have some latency)
    Then, BluetoothDevice.ACTION_FOUND is sent for each device that resolved.
    After sending all device, BluetoothAdapter.ACTION_DISCOVERY_FINISHED is sent and discovery process is completed.
    
    On ACTION_DISCOVERY_FINISHED, MP2PPeerManager calls fetchUuidsWithSdp() of the found paired devices,
    and the results arrive as BluetoothDevice.ACTION_UUID.
*/
    
    if(BluetoothDevice.ACTION_FOUND.equals(action)==true) {
    	DEBUG("ACTION_FOUND");
    	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    	// Each report of a bonded device appends it, so a device reported twice is queried twice
    	// at the end of discovery.
    	if(pairedDeviceList != null && pairedDeviceList.contains(device)==true) {
    		synchronized(deviceList) {
          deviceList.add(device);
        }
    	  DEBUG("paired device : "+ device.getAddress());
      } else {
      	DEBUG("unpaired device : "+ device.getAddress());
      }
    } else if (BluetoothDevice.ACTION_UUID.equals(action)==true) {
    	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			String deviceAddr = device.getAddress();
    	Parcelable[] uuidExtra = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
    	DEBUG("ACTION_UUID : "+ deviceAddr);
    	if(uuidExtra != null) {
        DEBUG("uuid is not null : "+ deviceAddr);
    		// The extras arrive as Parcelable, so each one is cast into a ParcelUuid array for
    		// checkUUIDs.
    		ParcelUuid[] devicePUUIDs = new ParcelUuid[uuidExtra.length];
        for (int i =0; i < uuidExtra.length; i++) {
        	ParcelUuid pUUID = (ParcelUuid) uuidExtra[i];
    	    devicePUUIDs[i] = pUUID;
        }

        if(checkUUIDs(devicePUUIDs)==true) {
          DEBUG("detect peer candidate:"+ deviceAddr);
          peerNoticeServer.initiatePeerNotice(device);
        }
    	} else {
    		DEBUG("uuid is null : "+ deviceAddr);
    	}
    } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)==true) {
    	DEBUG("discovery started");
    } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)==true) {
    	DEBUG("discovery finished");
    	// fetchUuidsWithSdp returns at once, and its results come back later as ACTION_UUID.
    	synchronized(deviceList) {
    	  Iterator<BluetoothDevice> it = deviceList.iterator();
        while(it.hasNext()) {
      	  BluetoothDevice device = it.next();
      	  String deviceAddr = device.getAddress();
      	  DEBUG("request uuid to "+ deviceAddr);
      	  if(device.fetchUuidsWithSdp()==false) {
      		  ERROR("*** fetchUuidsWithSdp is failed");
      	  }
        }
    	}
    } else {
    	ERROR("*** unknown intent received: "+action);
    }
  }

	private long getCurrentTime() {
		Date now = new Date(); // Get the current date
		return now.getTime();
	}

  /**
   * expire_interval is in seconds. For example, with 30, a peer whose Bluetooth path was last
   * updated more than 30000 ms ago has that path removed. The local ID is skipped, and expired
   * nodes are collected first and then removed in one call.
   */
  public void refreshBTPath(int expire_interval) {
  	List<MP2PNode> invalidateNodeList = new ArrayList<MP2PNode>();
  	synchronized(nodeDB) {
  		DEBUG("Refresh");
  		long currentTime = getCurrentTime();
  		List<MP2PNode> nodeList = nodeDB.getValidNodes(MP2PBTNodePath.TYPE);
  		Iterator<MP2PNode> it = nodeList.iterator();
  		while(it.hasNext()) {
  			MP2PNode node = it.next();
      	String peerID = node.getID();
      	if (peerID.equals(myID) == false) {
      		MP2PBTNodePath btNodePath = (MP2PBTNodePath) node.getPath(MP2PBTNodePath.TYPE);
      		long nodePathTime = btNodePath.getUpdateTime();
      		if(currentTime - nodePathTime > expire_interval*MSEC) {
      			DEBUG(peerID+" expired (currentTime: "+ currentTime +", nodePathTime: "+ nodePathTime);
      			invalidateNodeList.add(node);
      		}
      	}
      }
  		nodeDB.removeNodeListPath(invalidateNodeList, MP2PBTNodePath.TYPE);
    }
  }
	
	/**
	 * For a known ID with the same device, only the path's time is refreshed. A known ID with a
	 * missing path or a different device gets a new path, and an unknown ID is registered first. A
	 * failed addNodePath throws a RuntimeException.
	 */
	@Override
	public void nodeDetectNotice(String ID, BluetoothDevice device) {
    DEBUG("nodeDetectNotice");
  	synchronized(nodeDB) {
      boolean insertNodePath = false;
      if(nodeDB.checkNode(ID)==true) {
      	MP2PBTNodePath btNodePathOrg = (MP2PBTNodePath) nodeDB.getNodePath(ID, MP2PBTNodePath.TYPE);
      	if(btNodePathOrg != null && btNodePathOrg.getDevice().equals(device)==true) {
      		// same id and same device
      		btNodePathOrg.update();
      	} else {
      		DEBUG("updated peer");
      		insertNodePath = true;
      	}
  		} else {
  			DEBUG("new peer");
  			insertNodePath = true;
        MP2PNode node = new MP2PNode(ID);
        nodeDB.register(node);
  		}
      if(insertNodePath==true) {
      	MP2PBTNodePath btNodePath = new MP2PBTNodePath(device);
      	btNodePath.update();
      	boolean rc = nodeDB.addNodePath(ID, btNodePath);
        if(rc==false) {
        	ERROR("CRITICAL: addNodePath failed");
        	throw new RuntimeException("node "+ID+" not found");
        }
      }
    }
  } 
	
  /**
   * Removes only the Bluetooth path of the node with this ID.
   */
  @Override
  public void nodeLostNotice(String ID) {
    DEBUG("nodeLostNotice");
    List<MP2PNode> invalidateNodeList = new ArrayList<MP2PNode>();
  	synchronized(nodeDB) {
  		MP2PNode node = nodeDB.getNode(ID);
  		invalidateNodeList.add(node);
  		nodeDB.removeNodeListPath(invalidateNodeList, MP2PBTNodePath.TYPE);
  	}
  }
  
	/**
	 * Returns false while the adapter is already discovering, so the timer retries later.
	 * Otherwise it clears the found list, re-reads the bonded devices and starts discovery,
	 * returning true without checking startDiscovery's result.
	 */
	public boolean requestDiscovery() {
		boolean rc = false;
		if(adapter.isDiscovering()==true) {
			rc = false;
		} else {
    	synchronized(deviceList) {
        deviceList.clear();
      }
    	pairedDeviceList = adapter.getBondedDevices();
    	
      DEBUG("request discovery");
      adapter.startDiscovery();
      rc = true;
		}
		return rc;
	}

	public void stopDiscovery() {
		if(adapter.isDiscovering()==true) {
      adapter.cancelDiscovery();
		}
	}
	
  private void DEBUG(String msg) {
    Log.d(TAG, msg);
	}
	
	private void ERROR(String msg) {
		Log.e(TAG, msg);
	}
	
}
