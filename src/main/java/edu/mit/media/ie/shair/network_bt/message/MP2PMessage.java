/*
 * Serializable pair of a header and a RawMessage payload that together form one message; the
 * shorter constructors leave either part null, to be set later.
 */
package edu.mit.media.ie.shair.network_bt.message;

import edu.mit.media.ie.shair.middleware.common.RawMessage;

import java.io.Serializable;

public class MP2PMessage implements Serializable {

    /**
     * Fixed so that serialized messages stay readable by builds of this class that keep the same
     * fields.
     */
    private static final long serialVersionUID = -5111161953519960869L;
    private MP2PMessageHeader header;
    private RawMessage payload;

    public MP2PMessage() {
        this(null, null);
    }

    public MP2PMessage(MP2PMessageHeader header) {
        this(header, null);
    }

    public MP2PMessage(RawMessage payload) {
        this(null, payload);
    }

    public MP2PMessage(MP2PMessageHeader header, RawMessage payload) {
        this.header = header;
        this.payload = payload;
    }

    public void setHeader(MP2PMessageHeader header) {
        this.header = header;
    }

    public MP2PMessageHeader getHeader() {
        return header;
    }

    public void setPayload(RawMessage payload) {
        this.payload = payload;
    }

    public RawMessage getPayload() {
        return payload;
    }

}
