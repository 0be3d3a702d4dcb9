/*
 * Holds the two keywords exchanged in the peer notice handshake.
 */
package edu.mit.media.ie.shair.network_bt.bt.pm;

public class MP2PPMPeerNoticeCommon extends Thread {

	// messages
	public final static String PEER_NOTICE = "PEER_NOTICE";
	public final static String PEER_NOTICEACK = "PEER_NOTICEACK";

}
