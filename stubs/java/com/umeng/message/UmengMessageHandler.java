// Stand-in for Umeng push's com.umeng.message.UmengMessageHandler: receives push messages.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

/**
 * Handed each custom message that reaches the device; apps override dealWithCustomMessage.
 */
public class UmengMessageHandler {

    public void dealWithCustomMessage(Context context, UMessage msg) {
    }
}
