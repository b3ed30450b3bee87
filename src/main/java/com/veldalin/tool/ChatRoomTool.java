/*
 * Lazily created singleton that measures time spent in a chat room. startTime records the current
 * epoch milliseconds, and endTime turns the elapsed whole seconds into a message with hours,
 * minutes and seconds.
 */
package com.veldalin.tool;

import java.util.Date;

public class ChatRoomTool {
    private static ChatRoomTool sInstance;
    private Long startTime;

    public static ChatRoomTool getInstance() {
        if (sInstance == null) {
            synchronized (ChatRoomTool.class) {
                if (sInstance == null) {
                    sInstance = new ChatRoomTool();
                }
            }
        }
        return sInstance;
    }

    public  void startTime() {
        startTime = new Date().getTime();
    }

    /**
     * startTime must run first, since unboxing a null field throws. For example, 3725 seconds
     * gives 1 hour, 2 minutes and 5 seconds, and 125 seconds gives 2 minutes and 5 seconds.
     */
    public String endTime() {
        StringBuffer inCharRoomTime = new StringBuffer("我来了");
        Long nowTime = new Date().getTime();
        int inTime = (int) ((nowTime - startTime) / 1000);
        if (inTime / 3600 > 0) {
            inCharRoomTime.append(inTime / 3600 + "小时" + (inTime % 3600) / 60 + "分钟" + (inTime % 3600) % 60 + "秒");
        } else if (inTime / 60 > 0) {
            inCharRoomTime.append(inTime / 60 + "分钟" + inTime % 60 + "秒");
        } else {
            inCharRoomTime.append(inTime + "秒");
        }
        return inCharRoomTime.toString();
    }

}
