// Stand-in for Umeng feedback's com.umeng.fb.model.Reply: one feedback message.
package com.umeng.fb.model;

/**
 * One message of a feedback conversation: its text, time (ms) and who wrote it (TYPE_DEV_REPLY
 * from the developer, TYPE_USER_REPLY from the user).
 */
public class Reply {
    public static final String TYPE_DEV_REPLY = "dev_reply";
    public static final String TYPE_USER_REPLY = "user_reply";

    public String content;
    public String type;
    public long created_at;

    public Reply(String content, String type, long createdAt) {
        this.content = content;
        this.type = type;
        this.created_at = createdAt;
    }
}
