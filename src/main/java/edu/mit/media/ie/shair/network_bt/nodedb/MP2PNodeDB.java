/*
 * Keeps known nodes by ID and reports when one becomes valid (has a path) or loses all paths. Path
 * changes push NEW or LOST events into a shared queue. A background thread, started by
 * setMP2PNodeDBListener, takes events from that queue and passes them to the listener in queue
 * order, off the caller's thread. A node must be registered before paths can be added to it.
 */
package edu.mit.media.ie.shair.network_bt.nodedb;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class MP2PNodeDB {
    /**
     * Wildcard type for getValidNodes that matches every valid node whatever its path types.
     */
    public static final String MP2PNodePathAny = "*";
    private static final String TAG = "MP2PNodeDB";

    private class NodeNotify {
        public final static int NOTIFY_NEW = 0;
        public final static int NOTIFY_LOST = 1;

        public MP2PNode node;
        public int type;

        public NodeNotify(MP2PNode node, int type) {
            this.node = node;
            this.type = type;
        }
    }

    /**
     * Holds the queue lock only to poll or wait, and calls the listener outside it, so producers
     * are not blocked during a callback.
     */
    private class NodeNotifyProcessor implements Runnable {

        private final static String TAG = "MP2PNodeDB::NodeNotifyProcessor";
        private final MP2PNodeDBListener nodeDBListener;
        boolean running;
        private Queue<NodeNotify> notifyQueue;

        public NodeNotifyProcessor(MP2PNodeDBListener nodeDBListener,
                                   Queue<NodeNotify> notifyQueue) {
            this.nodeDBListener = nodeDBListener;
            this.notifyQueue = notifyQueue;
            running = true;
        }

        @Override
        public void run() {
            while (running) {
                NodeNotify notify = null;
                // The consumer polls and waits under the lock that producers push under. An event
                // pushed before the wait is found by this poll, and one pushed later is followed
                // by notifyAll.
                synchronized (notifyQueue) {
                    notify = notifyQueue.poll();
                    if (notify == null) {
                        try {
                            notifyQueue.wait();
                        } catch (InterruptedException e) {
                            DEBUG("thread has awaked by interruption: " + e);
                        }
                        DEBUG("wake up");
                    }
                }
                // With a null listener, events are taken off the queue and dropped.
                if (notify != null && nodeDBListener != null) {
                    if (notify.type == NodeNotify.NOTIFY_NEW) {
                        nodeDBListener.nodeDBNotifyNewNode(notify.node);
                        DEBUG("new node");
                    } else if (notify.type == NodeNotify.NOTIFY_LOST) {
                        nodeDBListener.nodeDBNotifyLostNode(notify.node);
                        DEBUG("lost node");
                    }
                }
            }
        }

        private void DEBUG(String msg) {
            Log.d(TAG, msg);
        }
    }

    private HashMap<String, MP2PNode> nodeMap = new HashMap<String, MP2PNode>();
    private Queue<NodeNotify> notifyQueue = new LinkedList<NodeNotify>();
    private Thread nodeNotifyProcessorThread;

    /**
     * Each call starts another consumer thread on the same queue; before any call, events only
     * pile up.
     */
    public void setMP2PNodeDBListener(MP2PNodeDBListener nodeDBListener) {
        NodeNotifyProcessor nodeNotifyProc = new NodeNotifyProcessor(nodeDBListener, notifyQueue);
        nodeNotifyProcessorThread = new Thread(nodeNotifyProc);
        nodeNotifyProcessorThread.start();
    }

    public void register(MP2PNode node) {
        nodeMap.put(node.getID(), node);
    }

    public MP2PNode getNode(String id) {
        return nodeMap.get(id);
    }

    public boolean checkNode(String id) {
        MP2PNode node = getNode(id);
        return (node != null);
    }

    /**
     * Returns false only for an unregistered ID. Example: a node with no paths gets a path of type
     * A, turns valid and NOTIFY_NEW is queued; adding type B later queues nothing.
     */
    public boolean addNodePath(String id, MP2PNodePath nodePath) {
        MP2PNode node = getNode(id);
        if (node == null) {
            ERROR("cannot find node " + id + " in DB");
            return false;
        }
        if (addNodePath(node, nodePath)) {
            NodeNotify notify = new NodeNotify(node, NodeNotify.NOTIFY_NEW);
            notifyQueuePush(notify);
            notifyQueueFlush();
        }
        return true;
    }

    public MP2PNodePath getNodePath(String id, String type) {
        MP2PNode node = getNode(id);
        if (node == null) {
            ERROR("cannot find node " + id + " in DB");
            return null;
        }
        return node.getPath(type);
    }

    /**
     * Queues NOTIFY_LOST for every listed node left with no paths, including one that had none
     * before, and wakes the consumer once. Example: a node with types A and B that loses A stays
     * valid and is not reported.
     */
    public void removeNodeListPath(List<MP2PNode> nodeList, String type) {
        List<MP2PNode> disabledNodeList = new ArrayList<MP2PNode>();
        for (MP2PNode node : nodeList) {
            boolean nodeDisabled = removeNodePath(node, type);
            if (nodeDisabled) {
                disabledNodeList.add(node);
            }
        }

        for (MP2PNode node : disabledNodeList) {
            NodeNotify notify = new NodeNotify(node, NodeNotify.NOTIFY_LOST);
            notifyQueuePush(notify);
        }
        notifyQueueFlush();
    }

    /**
     * Only nodes that had a path are cleared and reported, so nodes already invalid raise no LOST
     * event.
     */
    public void removeAllPath() {
        List<MP2PNode> invalidatedNodeList = new ArrayList<MP2PNode>();
        for (String id : nodeMap.keySet()) {
            MP2PNode node = getNode(id);
            if (node == null) {
                ERROR("cannot find node " + id + " in DB");
                continue;
            }
            if (node.getValid()) {
                node.removeAllPath();
                invalidatedNodeList.add(node);
            }
        }

        for (MP2PNode node : invalidatedNodeList) {
            NodeNotify notify = new NodeNotify(node, NodeNotify.NOTIFY_LOST);
            notifyQueuePush(notify);
        }
        notifyQueueFlush();
    }

    /**
     * type must not be null.
     */
    public List<MP2PNode> getValidNodes(String type) {
        List<MP2PNode> validNodes = new ArrayList<MP2PNode>();
        for (String id : nodeMap.keySet()) {
            MP2PNode node = getNode(id);
            if (node == null) {
                ERROR("cannot find node " + id + " in DB");
                continue;
            }
            if (node.getValid() && (type.equals(MP2PNodePathAny) || node.checkPathExistence(type))) {
                validNodes.add(node);
            }
        }
        return validNodes;
    }

    public List<MP2PNode> getValidNodesAny() {
        return getValidNodes(MP2PNodePathAny);
    }

    /**
     * Lists valid nodes only, each ID followed by its indented path dumps, in the HashMap's
     * unspecified order.
     */
    public String dumpDB() {
        String ret = "";
        for (String id : nodeMap.keySet()) {
            MP2PNode node = getNode(id);
            if (node == null) {
                ERROR("cannot find node " + id + " in DB");
                continue;
            }
            if (node.getValid()) {
                ret += node.getID() + "\n";
                List<MP2PNodePath> pathList = node.getPathList();
                for (MP2PNodePath path : pathList) {
                    ret += "   " + path.dump() + "\n";
                }
            }
        }
        return ret;
    }

    /**
     * Does not wake the consumer, so callers can queue several events and call notifyQueueFlush
     * once.
     */
    private void notifyQueuePush(NodeNotify notify) {
        synchronized (notifyQueue) {
            try {
                notifyQueue.add(notify);
            } catch (IllegalStateException e) {
                ERROR("queue is full: " + e);
            } catch (Exception e) {
                ERROR("queue push exception: " + e);
            }
        }
    }

    private void notifyQueueFlush() {
        synchronized (notifyQueue) {
            notifyQueue.notifyAll();
        }
    }

    /**
     * True only when the node goes from no paths to some; adding or replacing a path on a valid
     * node gives false.
     */
    private boolean addNodePath(MP2PNode node, MP2PNodePath nodePath) {
        boolean nodeEnabled = false;
        boolean nodeEnabledPrev = node.getValid();
        node.addPath(nodePath);
        if ((!nodeEnabledPrev)) {
            nodeEnabled = true;
        }
        return nodeEnabled;
    }

    /**
     * True whenever the node ends with no paths, even if it had none before.
     */
    private boolean removeNodePath(MP2PNode node, String type) {
        boolean nodeDisabled = false;
        node.removePath(type);
        if (!node.getValid()) {
            nodeDisabled = true;
        }
        return nodeDisabled;
    }

    private void ERROR(String msg) {
        Log.e(TAG, msg);
    }

}
