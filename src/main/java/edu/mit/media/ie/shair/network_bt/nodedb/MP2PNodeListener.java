/*
 * Callback pair telling that a node appeared or was lost.
 */
package edu.mit.media.ie.shair.network_bt.nodedb;

public interface MP2PNodeListener {
    public void notifyNewNode(MP2PNode node);

    public void notifyLostNode(MP2PNode node);

}
