/*
 * Holds a Message together with a long time value in a mutable pair; the no-argument constructor
 * leaves the message null and the time 0 until the setters fill them.
 */
package com.veldalin.message.modle;

import io.rong.imlib.model.Message;

public class TimeMessage {

    private Message mMessage;
    private long time;

    public TimeMessage() {
    }

    public TimeMessage(Message message, long time) {
        mMessage = message;
        this.time = time;
    }

    public Message getMessage() {
        return mMessage;
    }

    public void setMessage(Message message) {
        mMessage = message;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
