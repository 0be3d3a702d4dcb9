/*
 * Exposes a FlashAir card, reached over the shared MP2PNetwork Wi-Fi link, as a network storage
 * peer. The network reports access-point connects and disconnects through the MP2PAPListener
 * callbacks, which create or drop the single card peer and announce it with NewStoragePeerEvent or
 * LostStoragePeerEvent. Network start and stop events arrive on the private bus registered in
 * start() and are relayed as storage events. The file operations accept only the current peer
 * object and turn listing, reading, writing and deleting into HTTP requests to the card through
 * FlashAirAccess.
 */
package edu.mit.media.ie.shair.flashair;

import android.util.Log;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import edu.mit.media.ie.shair.middleware.common.AbstractEventExchanger;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.event.LostStoragePeerEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStartedEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStoppedEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStorageStartedEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStorageStoppedEvent;
import edu.mit.media.ie.shair.middleware.event.NewStoragePeerEvent;
import edu.mit.media.ie.shair.middleware.netstorage.NetworkStorageDriver;
import edu.mit.media.ie.shair.network_wifi.MP2PNetwork;
import edu.mit.media.ie.shair.network_wifi.wifi.MP2PAPListener;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

//
// Network storage driver connected to FlashAir card
//
public class MP2PFlashAir
	extends AbstractEventExchanger
	implements NetworkStorageDriver, MP2PAPListener
{
	private static final String TAG = "MP2PFlashAir";

	private EventBus bus;

	private MP2PNetwork mMP2PNetwork;
	/**
	 * SSID prefixes that setSSIDbases can replace; notifyConnectedToAP needs the SSID to start
	 * with the first and the remainder to start with the second.
	 */
	private String mp2pBase = "mp2pap_";
	private String flashairBase = "flashair_";
	/**
	 * The one card peer, null while no matching access point is connected; every file operation
	 * throws IOException while it is null.
	 */
	private Peer flashAirPeer;
	// Its own state, not the shared network's: the network may already run when start() is due.
	private volatile boolean started = false;

	// For temporary use
	private String filesDir = null;
	private final String tmpName = "tmp.bin";
    
	/**
	 * Registers as the AP listener at once, so connect callbacks may set flashAirPeer before
	 * start() is called.
	 */
	public MP2PFlashAir(MP2PNetwork mp2pNetwork, String appFileDir)
	{
		bus = new EventBus();
		mMP2PNetwork = mp2pNetwork;
		mMP2PNetwork.setMP2PAPListener(this);
		filesDir = appFileDir;
		flashAirPeer = null;
	}
	
	public void setSSIDbases(final String mp2pBase, final String flashairBase)
	{
		DEBUG("setSSIDbases(): mp2pBase = " + mp2pBase +
				", flashairBase = " + flashairBase);
		this.mp2pBase = mp2pBase;
		this.flashairBase = flashairBase;
	}
	
	@Override
	public void start()
	{
		DEBUG("start()");
		// The bus is registered and attached before the network starts, so the network's started
		// event reaches notifyNetworkIsStarted.
		bus.register(this);
		mMP2PNetwork.addEventBus(bus);
		mMP2PNetwork.start();
		started = true;
	}

	@Override
	public void stop()
	{
		DEBUG("stop()");
		// Undoes start() in reverse order, stopping the network while the bus is still attached
		// and this object still registered.
		mMP2PNetwork.stop();
		mMP2PNetwork.removeEventBus(bus);
		bus.unregister(this);
		started = false;
	}
	
	@Override
	public boolean isStarted()
	{
		DEBUG("isStarted()");
        return started;
	}

	@Override
	public Collection<Peer> getStoragePeers()
	{
		// Returns a fresh list holding zero or one peer.
		ArrayList<Peer> peers = new ArrayList<Peer>();
		if(flashAirPeer == null){
			DEBUG("getStoragePeers(): return = no peer");
		}
		else{
			DEBUG("getStoragePeers(): return = " +
					flashAirPeer.toString());
			peers.add(flashAirPeer);
		}
		return peers;
	}

	@Override
	public Collection<String> listFiles(Peer peer) throws IOException
	{
	   DEBUG("listFiles(): peer = " + peer.toString());
	   if(flashAirPeer == null){
		   throw new IOException("No peer");
	   }
	   // Identity comparison: only the exact Peer instance created on the last connect passes, not
	   // an equal one, and a reconnect makes earlier instances fail here.
	   if(peer != flashAirPeer){
		   throw new IOException("Peer is not connected for getting file list");
	   }
	   String result = FlashAirAccess.getString("http://flashair/command.cgi?op=100&DIR=/");
	   // The reply is split on commas and newlines into one flat token array, and the loop takes
	   // tokens 2, 8, 14 and so on. It keeps only those containing a dot, so a token without one
	   // is skipped and a reply with fewer than three tokens gives an empty list.
	   String results[] = result.split("([,\n])");
	   ArrayList<String> files = new ArrayList<String>();
	   for(int i = 2; i < results.length; i += 6){
		   if(results[i].contains(".")){
	           files.add(results[i]);
		   }
	   }
	   DEBUG("listFiles(): return = "+ files.toString());
	   return files;
	}

	@Override
	public InputStream getFile(Peer peer, String name)
			throws FileNotFoundException, IOException
	{
		DEBUG("getFile(): peer = " + peer.toString() +
				", name = " + name);
		if(flashAirPeer == null){
			   throw new IOException("No peer");
		   }
		if(peer != flashAirPeer){
			   throw new IOException("Peer is not connected for getting file " + name);
		}
		// The name is appended to the card's root URL as given, with no encoding.
		return FlashAirAccess.getFile("http://flashair/" + name);
	}

	@Override
	public synchronized void putFile(Peer peer, String name, InputStream data)
			throws IOException
	{
	    DEBUG("putFile(): peer = " + peer.toString() + ", name = " + name);
		if(flashAirPeer == null){
			throw new IOException("No peer");
		}
		if(peer != flashAirPeer){
			throw new IOException("Peer is not connected for putting " + name);
		}
		// Every upload is staged in the same file under filesDir, overwritten on each call, so
		// uploads run one at a time.
		OutputStream fos =
				new FileOutputStream(filesDir + "/" + tmpName);
		try {
			byte[] buf = new byte[1024];
			// Copies until read returns -1; data is closed only when the copy finishes, while the
			// staging file is closed even on error.
			for(;;){
				int len = data.read(buf);
				if(len == -1){
					break;
				}
				fos.write(buf, 0, len);
			}
			data.close();
		} finally {
			fos.close();
		}
		// Set FTIME (FAT date/time layout)
	    Calendar cal = Calendar.getInstance();
	    // The FAT date packs years since 1980 from bit 9 upward, the month in bits 5 to 8 and the
	    // day in bits 0 to 4.
	    int year = cal.get(Calendar.YEAR) - 1980;
	    int month = cal.get(Calendar.MONTH) + 1; // Calendar.MONTH is zero-based
	    int date = cal.get(Calendar.DATE);
	    int hours = cal.get(Calendar.HOUR_OF_DAY);
	    int minutes = cal.get(Calendar.MINUTE);
	    // Seconds are stored halved, giving two-second resolution: 59 becomes 29.
	    int seconds = cal.get(Calendar.SECOND) / 2;
	    int fdate = year << 9;
	    fdate += month << 5;
	    fdate += date;
	    // Example: 13:45:30 gives 13<<11 = 26624, 45<<5 = 1440 and 30/2 = 15, so ftime = 28079 =
	    // 0x6daf.
	    int ftime = hours << 11;
	    ftime += minutes << 5;
	    ftime += seconds;
	    // fdate fills the first four hex digits and ftime the last four, so the time above makes
	    // the string end in 6daf.
	    String ftimestr = String.format("0x%04x%04x", fdate, ftime);
		String result = FlashAirAccess.getString("http://flashair/upload.cgi?FTIME="
				+ ftimestr);
		// The timestamp must be accepted before anything is uploaded; otherwise nothing is sent
		// and the IOException names the FTIME step. A false from FlashAirAccess.putFile is turned
		// into an IOException.
		if(result.contains("SUCCESS")){
			boolean ok = FlashAirAccess.putFile("http://flashair/upload.cgi",
					filesDir, tmpName, name);
			if(!ok){
				throw new IOException("Failed in putting " + name);
			}
		}
		else{
			throw new IOException("Failed in setting FTIME " + name);
		}
	}

	@Override
	public void deleteFile(Peer peer, String name)
			throws FileNotFoundException, IOException
	{
		DEBUG("deleteFile(): peer = " + peer.toString() +
				", name = " + name);
		if(flashAirPeer == null){
			throw new IOException("No peer");
		}
		if(peer != flashAirPeer){
			throw new IOException("Peer is not connected for deleting " + name);
		}
		// The name is taken as a path under the card root; any reply without SUCCESS becomes an
		// IOException.
		String result =
		   FlashAirAccess.getString("http://flashair/upload.cgi?DEL=/" + name);
		if(!result.contains("SUCCESS")){
			throw new IOException("Failed in deleting " + name);
		}
	}
	
    @Subscribe
    public void notifyNetworkIsStarted(NetworkStartedEvent event) 
    {
    	DEBUG("nofityNetworkIsStarted()");
    	// Relays the network's start as a storage start through sendEvent.
    	sendEvent(new NetworkStorageStartedEvent());
	}

    @Subscribe
    public void notifyNetworkIsStopped(NetworkStoppedEvent event) 
    {
    	DEBUG("notifyNetworkIsStopped()");
    	sendEvent(new NetworkStorageStoppedEvent());
    }

	@Override
	public void notifyConnectedToAP(final String ssid)
	{
		DEBUG("nofityConnectedToAP()");
		// Example with the defaults: SSID mp2pap_flashair_X gives peer id flashair_X and a new
		// peer. An SSID that fails either prefix leaves flashAirPeer as it was.
		if(ssid.startsWith(mp2pBase)){
   		   String peerId = ssid.substring(mp2pBase.length());
		   if(peerId.startsWith(flashairBase)){
			   // Each matching connect makes a new Peer object and replaces any earlier one
			   // without sending a lost event for it.
			   flashAirPeer = new Peer(peerId);
			   sendEvent(new NewStoragePeerEvent(flashAirPeer));
		   }
		}
	}

	@Override
	public void notifyDisconnectedFromAP()
	{
		DEBUG("nofityDisconnectedFromAP()");
		// Announces a loss only when a peer exists, so repeated disconnects send at most one
		// LostStoragePeerEvent.
		if(flashAirPeer != null){
			sendEvent(new LostStoragePeerEvent(flashAirPeer));
			flashAirPeer = null;
		}
	}

	private void DEBUG(final String str)
	{
	   Log.d(TAG, str);
	}
}
