/*
 * Serializable message header holding only a type string; MSGTYPE_DATA is the one type defined
 * here.
 */
package edu.mit.media.ie.shair.network_bt.message;

import java.io.Serializable;

public class MP2PMessageHeader implements Serializable {
    public static final String MSGTYPE_DATA = "DATA";

    private static final long serialVersionUID = -4210806909289135687L;
    private String msgType;

    public MP2PMessageHeader(String msgType) {
        this.msgType = msgType;
    }

    public String getMsgType() {
        return msgType;
    }

}
