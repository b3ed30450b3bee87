// Part of the stand-in for RongCloud IMLib (io.rong.imlib): the in-process transport.
package io.rong.imlib;

import android.net.Uri;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

/**
 * Relays messages between the users connected in this process. A token names its user: the token
 * string is the user id (any non-empty token is accepted). Messages for a user who is not connected
 * wait until that user connects. Images stay where they are, so the remote address is the local
 * one. Nobody is on a blacklist here.
 */
class InMemoryTransport implements Transport {

    /**
     * Messages a chat room keeps for members who join later.
     */
    private static final int ROOM_HISTORY = 50;

    private final Map<String, Receiver> connected = new HashMap<>();
    private final Map<String, List<Message>> waiting = new HashMap<>();
    private final Map<String, Set<String>> roomMembers = new HashMap<>();
    private final Map<String, List<Message>> roomHistory = new HashMap<>();

    @Override
    public synchronized String connect(String token, Receiver receiver) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        connected.put(token, receiver);
        List<Message> pending = waiting.remove(token);
        if (pending != null) {
            receiver.onReceived(pending);
        }
        return token;
    }

    @Override
    public synchronized void disconnect(String userId) {
        connected.remove(userId);
        for (Set<String> members : roomMembers.values()) {
            members.remove(userId);
        }
    }

    @Override
    public synchronized RongIMClient.ErrorCode send(Message message) {
        if (message.getConversationType() == Conversation.ConversationType.CHATROOM) {
            String room = message.getTargetId();
            List<Message> history = roomHistory.get(room);
            if (history == null) {
                history = new ArrayList<>();
                roomHistory.put(room, history);
            }
            history.add(copyFor(message, room));
            if (history.size() > ROOM_HISTORY) {
                history.remove(0);
            }
            Set<String> members = roomMembers.get(room);
            if (members != null) {
                for (String member : members) {
                    if (!member.equals(message.getSenderUserId())) {
                        deliver(member, copyFor(message, room));
                    }
                }
            }
        } else {
            // The receiver sees a private message under the sender's id.
            deliver(message.getTargetId(), copyFor(message, message.getSenderUserId()));
        }
        return null;
    }

    private void deliver(String userId, Message message) {
        List<Message> one = new ArrayList<>();
        one.add(message);
        Receiver receiver = connected.get(userId);
        if (receiver != null) {
            receiver.onReceived(one);
        } else {
            List<Message> pending = waiting.get(userId);
            if (pending == null) {
                waiting.put(userId, one);
            } else {
                pending.add(message);
            }
        }
    }

    /**
     * The receiver's own copy of a message (content copied through a Parcel), seen under targetId.
     */
    private static Message copyFor(Message message, String targetId) {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(message.getContent(), 0);
        parcel.setDataPosition(0);
        MessageContent content = parcel.readParcelable(Message.class.getClassLoader());
        parcel.recycle();
        Message copy = new Message(message.getConversationType(), targetId, message.getSenderUserId(), content);
        copy.setUId(message.getUId());
        copy.setSentTime(message.getSentTime());
        return copy;
    }

    @Override
    public Uri upload(Uri localUri) {
        return localUri;
    }

    @Override
    public synchronized List<Message> joinChatRoom(String userId, String roomId, int count) {
        Set<String> members = roomMembers.get(roomId);
        if (members == null) {
            members = new HashSet<>();
            roomMembers.put(roomId, members);
        }
        members.add(userId);
        List<Message> result = new ArrayList<>();
        List<Message> history = roomHistory.get(roomId);
        if (history != null && count > 0) {
            for (Message m : history.subList(Math.max(0, history.size() - count), history.size())) {
                result.add(copyFor(m, roomId));
            }
        }
        return result;
    }

    @Override
    public synchronized void quitChatRoom(String userId, String roomId) {
        Set<String> members = roomMembers.get(roomId);
        if (members != null) {
            members.remove(userId);
        }
    }

    @Override
    public boolean isBlacklisted(String userId, String otherId) {
        return false;
    }
}
