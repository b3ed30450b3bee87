// Stand-in for Umeng feedback's com.umeng.fb.SyncListener: told when a conversation has synced.
package com.umeng.fb;

import com.umeng.fb.model.Reply;

import java.util.List;

/**
 * Told the outcome of Conversation.sync: the developer replies that came in, then the user
 * replies that went out.
 */
public interface SyncListener {
    void onReceiveDevReply(List<Reply> replies);

    void onSendUserReply(List<Reply> replies);
}
