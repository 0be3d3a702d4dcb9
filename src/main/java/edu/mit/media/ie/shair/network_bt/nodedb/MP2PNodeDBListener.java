/*
 * Called on MP2PNodeDB's notify thread when a node becomes valid or invalid.
 */
package edu.mit.media.ie.shair.network_bt.nodedb;

public interface MP2PNodeDBListener {
    public void nodeDBNotifyNewNode(MP2PNode node);

    public void nodeDBNotifyLostNode(MP2PNode node);
}
