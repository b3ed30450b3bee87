// Part of the stand-in for RongCloud IMLib (io.rong.imlib): how the client reaches other users.
package io.rong.imlib;

import android.net.Uri;

import java.io.IOException;
import java.util.List;

import io.rong.imlib.model.Message;

/**
 * The client's link to other users. RongIMClient keeps the local store (ids, conversations,
 * unread counts, history) and calls this on its own worker thread, so an implementation may block.
 * The default, {@link InMemoryTransport}, relays between users within this process; a networked
 * one replaces it by setting {@link RongIMClient#sTransport}.
 */
public interface Transport {

    /**
     * Where a transport hands the messages that arrive for the connected user (any thread).
     */
    interface Receiver {
        void onReceived(List<Message> messages);
    }

    /**
     * @return the user id the token stands for, or null when the token is not accepted
     */
    String connect(String token, Receiver receiver) throws IOException;

    void disconnect(String userId);

    /**
     * Delivers a message whose sender, target and UId are set.
     *
     * @return null when delivered, else why not
     */
    RongIMClient.ErrorCode send(Message message) throws IOException;

    /**
     * Makes a local image reachable by the receivers.
     *
     * @return the image's remote address
     */
    Uri upload(Uri localUri) throws IOException;

    /**
     * @return up to count of the room's latest messages, oldest first (none when count is not positive)
     */
    List<Message> joinChatRoom(String userId, String roomId, int count) throws IOException;

    void quitChatRoom(String userId, String roomId) throws IOException;

    /**
     * @return whether userId has put otherId on its blacklist
     */
    boolean isBlacklisted(String userId, String otherId) throws IOException;
}
