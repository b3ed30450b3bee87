/*
 * Event carrying one integer message type; the constants give the values 1 and 2.
 */
package com.veldalin.global.event;

public class MsgTypeEvent {

    public static final int NEW_SQUARE = 1; // 新的发布
    public static final int NEW_MSG = 2; // 新的消息

    private int msgType;

    public MsgTypeEvent(int msgType) {
        this.msgType = msgType;
    }

    public int getMsgType() {
        return msgType;
    }
}
