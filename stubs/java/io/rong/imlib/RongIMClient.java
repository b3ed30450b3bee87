// Stand-in for RongCloud IMLib's io.rong.imlib.RongIMClient (the 2.x API this app calls): the IM client.
package io.rong.imlib;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;

/**
 * The IM client, one per app instance. It keeps each user's messages and conversations in memory,
 * as the real client keeps them in its local database (message ids grow, so history pages by id),
 * and reaches other users through the IM server ({@link Transport}), polling it while connected.
 * All work runs in order on one worker thread; every callback and listener runs on the main thread.
 */
public class RongIMClient {

    private static volatile RongIMClient sInstance = new RongIMClient();
    private static Context sContext;
    private static OnReceiveMessageListener sReceiveListener;
    private static ConnectionStatusListener sStatusListener;
    private static int sNextMessageId = 1;

    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "im-client");
        t.setDaemon(true);
        return t;
    });
    private Handler mainHandler;
    private volatile ConnectionStatusListener.ConnectionStatus status = ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
    private String token;
    /**
     * The connected user, read and written on the worker only.
     */
    private String userId;
    private final Map<String, Store> stores = new HashMap<>();
    private final Transport transport = new Transport();

    /**
     * One user's messages (oldest first) and conversations keyed by type and target.
     */
    private static class Store {
        final List<Message> messages = new ArrayList<>();
        final Map<String, Conversation> conversations = new LinkedHashMap<>();
    }

    /**
     * A new application (a new app instance) gets a new client: the previous one stops polling and
     * its store and listeners are dropped.
     */
    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        if (app == sContext) {
            return;
        }
        sContext = app;
        sInstance.transport.close();
        sInstance.worker.shutdownNow();
        sInstance = new RongIMClient();
        sReceiveListener = null;
        sStatusListener = null;
    }

    public static RongIMClient getInstance() {
        return sInstance;
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        sReceiveListener = listener;
    }

    public static void setConnectionStatusListener(ConnectionStatusListener listener) {
        sStatusListener = listener;
    }

    /**
     * Connects the user the token stands for; the callback follows on the main thread.
     */
    public static RongIMClient connect(String token, ConnectCallback callback) {
        RongIMClient client = sInstance;
        client.token = token;
        client.doConnect(token, callback);
        return client;
    }

    /**
     * Connects again with the last token.
     */
    public void reconnect(ConnectCallback callback) {
        doConnect(token, callback);
    }

    private void doConnect(String token, ConnectCallback callback) {
        setStatus(ConnectionStatusListener.ConnectionStatus.CONNECTING);
        worker.execute(() -> {
            userId = null;
            String id;
            try {
                id = transport.connect(token, this::onIncoming);
            } catch (IOException e) {
                setStatus(ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE);
                post(() -> {
                    if (callback != null) callback.onError(ErrorCode.NETWORK_UNAVAILABLE);
                });
                return;
            }
            if (id == null) {
                setStatus(ConnectionStatusListener.ConnectionStatus.TOKEN_INCORRECT);
                post(() -> {
                    if (callback != null) callback.onTokenIncorrect();
                });
                return;
            }
            userId = id;
            setStatus(ConnectionStatusListener.ConnectionStatus.CONNECTED);
            post(() -> {
                if (callback != null) callback.onSuccess(id);
            });
        });
    }

    public void logout() {
        worker.execute(() -> {
            try {
                if (userId != null) transport.disconnect();
            } catch (IOException ignored) {
                // Polling has stopped all the same.
            }
            transport.close();
            userId = null;
            setStatus(ConnectionStatusListener.ConnectionStatus.DISCONNECTED);
        });
    }

    public ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return status;
    }

    /**
     * pushContent and pushData are ignored here, and sendImageMessage ignores them too.
     * RongCloud's client uses them for the remote push notification that reaches a receiver who is
     * offline.
     */
    public void sendMessage(Conversation.ConversationType type, String targetId, MessageContent content,
                            String pushContent, String pushData, SendMessageCallback callback,
                            ResultCallback<Message> resultCallback) {
        worker.execute(() -> {
            Message message = newOutgoing(type, targetId, content);
            ErrorCode error = message.getMessageId() == 0 ? ErrorCode.NOT_CONNECTED : deliver(message);
            post(() -> {
                message.setSentStatus(error == null ? Message.SentStatus.SENT : Message.SentStatus.FAILED);
                if (resultCallback != null) resultCallback.onSuccess(message);
                if (callback != null) {
                    if (error == null) callback.onSuccess(message.getMessageId());
                    else callback.onError(message.getMessageId(), error);
                }
            });
        });
    }

    /**
     * Stores the message (onAttached), uploads the image and sets its remote address (onProgress),
     * then delivers it (onSuccess or onError).
     */
    public void sendImageMessage(Conversation.ConversationType type, String targetId, MessageContent content,
                                 String pushContent, String pushData, SendImageMessageCallback callback) {
        worker.execute(() -> {
            Message message = newOutgoing(type, targetId, content);
            if (message.getMessageId() == 0) {
                post(() -> {
                    message.setSentStatus(Message.SentStatus.FAILED);
                    callback.onError(message, ErrorCode.NOT_CONNECTED);
                });
                return;
            }
            post(() -> callback.onAttached(message));
            ErrorCode error;
            try {
                ImageMessage image = (ImageMessage) content;
                image.setRemoteUri(transport.upload(image.getLocalUri()));
                // Progress is reported once, as 100, after the whole upload has finished;
                // RongCloud's client reports it in steps while the upload runs.
                post(() -> callback.onProgress(message, 100));
                error = deliver(message);
            } catch (IOException e) {
                error = ErrorCode.NETWORK_UNAVAILABLE;
            }
            ErrorCode result = error;
            post(() -> {
                message.setSentStatus(result == null ? Message.SentStatus.SENT : Message.SentStatus.FAILED);
                if (result == null) callback.onSuccess(message);
                else callback.onError(message, result);
            });
        });
    }

    /**
     * A new outgoing message, stored under a fresh id; id 0 and not stored when nobody is connected.
     */
    private Message newOutgoing(Conversation.ConversationType type, String targetId, MessageContent content) {
        Message message = new Message(type, targetId, userId, content);
        message.setUId(UUID.randomUUID().toString());
        message.setSentTime(System.currentTimeMillis());
        message.setSentStatus(Message.SentStatus.SENDING);
        if (userId != null) {
            store(message);
            Conversation c = conversation(type, targetId, true);
            if (c != null) {
                c.setSentTime(message.getSentTime());
            }
        }
        return message;
    }

    private ErrorCode deliver(Message message) {
        try {
            return transport.send(message);
        } catch (IOException e) {
            return ErrorCode.NETWORK_UNAVAILABLE;
        }
    }

    /**
     * Messages from the transport: stored for the connected user (a private one counts as unread in
     * its conversation), then handed to the listener with the number still to come.
     */
    private void onIncoming(List<Message> messages) {
        worker.execute(() -> {
            if (userId == null) {
                return;
            }
            for (Message message : messages) {
                store(message);
                if (message.getConversationType() == Conversation.ConversationType.PRIVATE) {
                    Conversation c = conversation(message.getConversationType(), message.getTargetId(), true);
                    c.setUnreadMessageCount(c.getUnreadMessageCount() + 1);
                    c.setReceivedTime(System.currentTimeMillis());
                }
            }
            post(() -> {
                for (int i = 0; i < messages.size(); i++) {
                    if (sReceiveListener != null) {
                        sReceiveListener.onReceived(messages.get(i), messages.size() - 1 - i);
                    }
                }
            });
        });
    }

    private void store(Message message) {
        synchronized (RongIMClient.class) {
            message.setMessageId(sNextMessageId++);
        }
        store().messages.add(message);
        Conversation c = conversation(message.getConversationType(), message.getTargetId(),
                message.getConversationType() == Conversation.ConversationType.PRIVATE);
        if (c != null) {
            c.setLatestMessage(message.getContent());
        }
    }

    private Store store() {
        Store store = stores.get(userId);
        if (store == null) {
            store = new Store();
            stores.put(userId, store);
        }
        return store;
    }

    /**
     * The stored conversation, made when create is set; chat rooms get none.
     */
    private Conversation conversation(Conversation.ConversationType type, String targetId, boolean create) {
        if (type == Conversation.ConversationType.CHATROOM) {
            return null;
        }
        String key = type + ":" + targetId;
        Conversation c = store().conversations.get(key);
        if (c == null && create) {
            c = Conversation.obtain(type, targetId, null);
            store().conversations.put(key, c);
        }
        return c;
    }

    /**
     * Runs a store operation for the connected user; without one the callback gets NOT_CONNECTED.
     */
    private <T> void local(ResultCallback<T> callback, Operation<T> operation) {
        worker.execute(() -> {
            if (userId == null) {
                post(() -> {
                    if (callback != null) callback.onError(ErrorCode.NOT_CONNECTED);
                });
                return;
            }
            T result;
            try {
                result = operation.run();
            } catch (IOException e) {
                post(() -> {
                    if (callback != null) callback.onError(ErrorCode.NETWORK_UNAVAILABLE);
                });
                return;
            }
            post(() -> {
                if (callback != null) callback.onSuccess(result);
            });
        });
    }

    private interface Operation<T> {
        T run() throws IOException;
    }

    /**
     * Up to count messages of a conversation older than oldestMessageId (-1: the newest), newest
     * first; null when there are none.
     */
    public void getHistoryMessages(Conversation.ConversationType type, String targetId, int oldestMessageId,
                                   int count, ResultCallback<List<Message>> callback) {
        local(callback, () -> {
            List<Message> result = new ArrayList<>();
            List<Message> all = store().messages;
            for (int i = all.size() - 1; i >= 0 && result.size() < count; i--) {
                Message m = all.get(i);
                if (m.getConversationType() == type && m.getTargetId().equals(targetId)
                        && (oldestMessageId == -1 || m.getMessageId() < oldestMessageId)) {
                    result.add(m);
                }
            }
            return result.isEmpty() ? null : result;
        });
    }

    public void deleteMessages(int[] messageIds, ResultCallback<Boolean> callback) {
        local(callback, () -> {
            Iterator<Message> it = store().messages.iterator();
            while (it.hasNext()) {
                int id = it.next().getMessageId();
                for (int messageId : messageIds) {
                    if (id == messageId) {
                        it.remove();
                        break;
                    }
                }
            }
            return true;
        });
    }

    public void clearMessages(Conversation.ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        local(callback, () -> {
            Iterator<Message> it = store().messages.iterator();
            while (it.hasNext()) {
                Message m = it.next();
                if (m.getConversationType() == type && m.getTargetId().equals(targetId)) {
                    it.remove();
                }
            }
            Conversation c = conversation(type, targetId, false);
            if (c != null) {
                c.setLatestMessage(null);
                c.setUnreadMessageCount(0);
            }
            return true;
        });
    }

    public void clearMessagesUnreadStatus(Conversation.ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        local(callback, () -> {
            Conversation c = conversation(type, targetId, false);
            if (c != null) {
                c.setUnreadMessageCount(0);
            }
            return true;
        });
    }

    public void removeConversation(Conversation.ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        local(callback, () -> store().conversations.remove(type + ":" + targetId) != null);
    }

    /**
     * Copies of the conversations of the given types, latest first.
     */
    public void getConversationList(ResultCallback<List<Conversation>> callback, Conversation.ConversationType... types) {
        local(callback, () -> {
            List<Conversation.ConversationType> wanted = Arrays.asList(types);
            List<Conversation> result = new ArrayList<>();
            for (Conversation c : store().conversations.values()) {
                if (wanted.contains(c.getConversationType())) {
                    result.add(c.copy());
                }
            }
            Collections.sort(result, (a, b) -> Long.compare(latest(b), latest(a)));
            return result;
        });
    }

    private static long latest(Conversation c) {
        return Math.max(c.getSentTime(), c.getReceivedTime());
    }

    public void getBlacklistStatus(String userId, ResultCallback<BlacklistStatus> callback) {
        local(callback, () -> transport.isBlacklisted(userId)
                ? BlacklistStatus.IN_BLACK_LIST : BlacklistStatus.NOT_IN_BLACK_LIST);
    }

    /**
     * Joins a room; up to defMessageCount of its latest messages (none for -1) then arrive through
     * the receive listener.
     */
    public void joinChatRoom(String roomId, int defMessageCount, OperationCallback callback) {
        local(operation(callback), () -> {
            List<Message> history = transport.joinChatRoom(roomId, defMessageCount);
            if (!history.isEmpty()) {
                onIncoming(history);
            }
            return true;
        });
    }

    public void quitChatRoom(String roomId, OperationCallback callback) {
        local(operation(callback), () -> {
            transport.quitChatRoom(roomId);
            return true;
        });
    }

    private static ResultCallback<Boolean> operation(OperationCallback callback) {
        return new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean ok) {
                if (callback != null) callback.onSuccess();
            }

            @Override
            public void onError(ErrorCode errorCode) {
                if (callback != null) callback.onError(errorCode);
            }
        };
    }

    private void setStatus(ConnectionStatusListener.ConnectionStatus newStatus) {
        if (status == newStatus) {
            return;
        }
        status = newStatus;
        post(() -> {
            if (sStatusListener != null) sStatusListener.onChanged(newStatus);
        });
    }

    private void post(Runnable runnable) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        // A client that a new app instance replaced stays silent.
        mainHandler.post(() -> {
            if (this == sInstance) runnable.run();
        });
    }

    /**
     * Only three codes exist here, unlike RongCloud's ErrorCode, which defines many more.
     */
    public enum ErrorCode {
        NOT_CONNECTED(1, "not connected"),
        NETWORK_UNAVAILABLE(2, "network unavailable"),
        REJECTED_BY_BLACKLIST(3, "rejected by blacklist");

        private final int value;
        private final String message;

        ErrorCode(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public int getValue() {
            return value;
        }

        public String getMessage() {
            return message;
        }
    }

    public enum BlacklistStatus {
        IN_BLACK_LIST, NOT_IN_BLACK_LIST
    }

    public static abstract class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    public static abstract class ConnectCallback {
        public abstract void onTokenIncorrect();

        public abstract void onSuccess(String userId);

        public abstract void onError(ErrorCode errorCode);
    }

    public static abstract class OperationCallback {
        public abstract void onSuccess();

        public abstract void onError(ErrorCode errorCode);
    }

    public static abstract class SendMessageCallback {
        public abstract void onSuccess(Integer messageId);

        public abstract void onError(Integer messageId, ErrorCode errorCode);
    }

    public static abstract class SendImageMessageCallback {
        public abstract void onAttached(Message message);

        public abstract void onSuccess(Message message);

        public abstract void onProgress(Message message, int progress);

        public abstract void onError(Message message, ErrorCode errorCode);
    }

    public interface OnReceiveMessageListener {
        /**
         * @param left how many of this batch are still to come
         */
        boolean onReceived(Message message, int left);
    }

    public interface ConnectionStatusListener {
        void onChanged(ConnectionStatus status);

        enum ConnectionStatus {
            CONNECTING, CONNECTED, DISCONNECTED, NETWORK_UNAVAILABLE, KICKED_OFFLINE_BY_OTHER_CLIENT, TOKEN_INCORRECT
        }
    }
}
