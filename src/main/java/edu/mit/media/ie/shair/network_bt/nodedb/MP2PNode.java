/*
 * One peer, with a fixed ID and the paths it can be reached by. It counts as valid while it has
 * any path; MP2PNodeDB uses this to report new and lost nodes.
 */
package edu.mit.media.ie.shair.network_bt.nodedb;

import java.util.ArrayList;
import java.util.List;

public class MP2PNode {

    private final String id;
    private List<MP2PNodePath> pathList;

    public MP2PNode(String id) {
        this.id = id;
        pathList = new ArrayList<MP2PNodePath>();
    }

    public MP2PNode(String id, String name) {
        // the name is not kept: nothing reads it
        this(id);
    }

    public String getID() {
        return id;
    }

    public boolean getValid() {
        return pathList.size() > 0;
    }

    /**
     * Adding a path of a type already present drops the old path first.
     */
    public void addPath(MP2PNodePath path) {
        removePath(path.getType());
        pathList.add(path);
    }

    public void removePath(String type) {
        // The break right after remove stops the for-each from going on over the list it just
        // changed.
        for (MP2PNodePath path : pathList) {
            if (path.getType().equals(type)) {
                pathList.remove(path);
                break;
            }
        }
    }

    public void removeAllPath() {
        pathList.clear();
    }

    public MP2PNodePath getPath(String type) {
        for (MP2PNodePath path : pathList) {
            if (path.getType().equals(type)) {
                return path;
            }
        }
        return null;
    }

    /**
     * Returns the live list, so changes made through it skip the one-path-per-type replacement in
     * addPath.
     */
    public List<MP2PNodePath> getPathList() {
        return pathList;
    }

    public boolean checkPathExistence(String type) {
        for (MP2PNodePath path : pathList) {
            if (path.getType().equals(type)) {
                return true;
            }
        }
        return false;
    }

}
