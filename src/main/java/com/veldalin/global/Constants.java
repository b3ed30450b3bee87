/*
 * Shared constants: broadcast action and extra keys for IM connection and messages, event codes,
 * chat type codes, and message send states, where SUCCESS marks messages that arrived by push.
 */
package com.veldalin.global;

/**
 * 常量类
 */

public final class Constants {

    public static final String IM_CONNECTION = "connection.change";

    public static final String MESSAGE_ACTION = "action.message";

    public static final String MESSAGE_LEFT = "message_left";

    public static final String MESSAGE_KEY = "message_content";

    public static final String CONNECTION_STATUS = "ConnectionStatus";

    public final static int NEW_SQUARE = 0x01;

    public final static int NEW_MSG = 0x02;

    public static final String WX_APP_ID = "YOUR_WX_APP_ID";

    public static final String CHAT_ROOM = "chat_room";

    public static final int SQUARECHAT = 0;

    public static final int SINGLECHAT = 1;

    public static final int SUCCESS  = 0;

    public static final int SENDING  = 1;

    public static final int ERROR  = 2;
}
