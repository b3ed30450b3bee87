// Stand-in for Umeng push's com.umeng.message.entity.UMessage: one push message.
package com.umeng.message.entity;

/**
 * A push message; custom holds the payload of a custom (silent) message.
 */
public class UMessage {
    public String custom;
}
