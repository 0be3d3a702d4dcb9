/*
 * Path known only by its type string, which dump also returns as its text form.
 */
package edu.mit.media.ie.shair.network_bt.nodedb;

public class MP2PNodePath {
    private final String type;

    public MP2PNodePath(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String dump() {
        return type;
    }
}
