/*
 * Sends a help request or offer to a given host over UDP or TCP, with the protocol picked by the
 * app setting. sendRequest chooses the transport, originalProtocol builds one space-separated text
 * line, and sendViaUDP or sendViaTCP delivers it and reports success as a boolean, logging every
 * error instead of throwing. isNetworkConnected is a separate check on the device's active
 * network.
 */
package edu.mit.media.ie.shair.emergency_app.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import edu.mit.media.ie.shair.emergency_app.ShAirApplication;
import edu.mit.media.ie.shair.emergency_app.activity.SettingsActivity;
import edu.mit.media.ie.shair.emergency_app.object.Location;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class NetworkUtil {
	private static final String TAG = "NetworkUtil";
	
	private static final String separator = " ";
	
	/**
	 * Only checks that an active network exists; it does not ask whether that network is
	 * connected.
	 */
	public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) ShAirApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return (info != null);
    }
	
	/**
	 * The protocol comes from the app setting: 0 sends over UDP and 1 over TCP. 2 and any other
	 * value log an error and return false. The port is parsed from the string; one that is not a
	 * number or out of range also logs an error and returns false.
	 */
	public static boolean sendRequest(String ip_address, String port, int type, Location location, boolean need_or_have, int item_type, int unit, int urgency) {
		Log.i(TAG, "ip_address = " + ip_address + ", port = " + port);
		boolean is_sent = false;

		// Both old protocols send the same text; only the transport differs.
		switch (ShAirApplication.getInstance().getProtocol()) {
		case SettingsActivity.PROTOCOL_OLD_UDP: // original protocol over UDP
			{
				String message = originalProtocol(location, need_or_have, item_type, unit, urgency);
				is_sent = sendViaUDP(ip_address, port, message);
			}
			break;
			
		case SettingsActivity.PROTOCOL_OLD_TCP: // original protocol over TCP
			{
				String message = originalProtocol(location, need_or_have, item_type, unit, urgency);
				is_sent = sendViaTCP(ip_address, port, message);
			}
			break;
			
		case SettingsActivity.PROTOCOL_NEW_TCP: // new protocol
			Log.e(TAG, "new protocol not implemented yet");
			break;
			
		default:
			Log.e(TAG, "undefined protocol");
			break;
		}
		
		return is_sent;
	}
	
	/**
	 * Field order is latitude, longitude, 1 for need or 2 for have, item type, unit and urgency,
	 * ended by a newline; for example need_or_have true, item 3, unit 2, urgency 1 ends with "1 3
	 * 2 1" and a newline.
	 */
	private static String originalProtocol(Location location, boolean need_or_have, int item_type, int unit, int urgency) {
		String mess = "";
		mess += location.latitude + separator;
		mess += location.longitude + separator;

		mess += (need_or_have ? "1" : "2") + separator;	// 1: request, 2: offer
		
		mess += item_type + separator;
		mess += unit + separator;
		mess += urgency + "\n";
		
		Log.i(TAG, "message = " + mess);
		
		return mess;
	}
	
	private static boolean sendViaUDP(String ip_address, String port, String message) {
		boolean is_sent = false;
		
		try {
			DatagramSocket client_socket = new DatagramSocket();
			try {
				InetAddress ipAddress = InetAddress.getByName(ip_address);
				// The packet length is the character count, which matches the byte array only
				// while each character encodes to one byte.
				DatagramPacket packet = new DatagramPacket(message.getBytes(), message.length(), ipAddress, Integer.parseInt(port));
				
				client_socket.send(packet);
			} finally {
				// Closing in finally frees the socket even when send throws; is_sent then stays
				// false.
				client_socket.close();
			}
			
			is_sent = true;
		}
		catch (SocketException ex) {
			Log.e(TAG, "socket exception: " + ex.toString());
		}
		catch (UnknownHostException ex) {
			Log.e(TAG, "unknown host: " + ex.toString());
		}
		catch (IOException ex) {
			Log.e(TAG, "failed to send UDP packet: " + ex.toString());
		}
		catch (IllegalArgumentException ex) {
			Log.e(TAG, "bad port: " + ex.toString());
		}
		
		return is_sent;
	}
	
	private static boolean sendViaTCP(String ip_address, String port, String message) {
		boolean is_sent = false;
		
		try {
			// The constructor resolves the host and connects, so an unreachable host fails here
			// before any bytes are written.
			Socket client_socket = new Socket(ip_address, Integer.parseInt(port));
			try {
				OutputStream out = client_socket.getOutputStream();
				out.write(message.getBytes());
				
				// Closing a socket's output stream also closes the socket; the close in finally
				// covers the case where writing throws.
				out.close();
			} finally {
				client_socket.close();
			}
			
			is_sent = true;
		}
		catch (SocketException ex) {
			Log.e(TAG, "socket exception: " + ex.toString());
		}
		catch (UnknownHostException ex) {
			Log.e(TAG, "unknown host: " + ex.toString());
		}
		catch (IOException ex) {
			Log.e(TAG, "failed to send UDP packet: " + ex.toString());
		}
		catch (IllegalArgumentException ex) {
			Log.e(TAG, "bad port: " + ex.toString());
		}
		
		return is_sent;
	}
}
