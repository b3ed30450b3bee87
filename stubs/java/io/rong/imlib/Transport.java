// Part of the stand-in for RongCloud IMLib (io.rong.imlib): the client's link to the IM server.
package io.rong.imlib;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;

/**
 * Talks HTTP to the IM server (the server stand-in at {@link #HOST}) under the connected user's
 * token: connect, send, image upload, chat room membership and blacklist status, and a poll loop
 * (a daemon thread, every {@link #POLL_MS} ms) that hands the messages arriving for the user to a
 * receiver. A message travels as JSON {id, type, sender, target, text | image, extra, time}.
 * RongIMClient calls it on its worker thread, so calls block.
 */
class Transport {
    static final String HOST = "http://im.stub.example";
    static final long POLL_MS = 400;

    private volatile String token;
    private volatile Thread poller;

    /**
     * Starts polling for the token's user.
     *
     * @return the user id the token stands for, or null when the server does not know the token
     */
    String connect(String token, Consumer<List<Message>> receiver) throws IOException {
        close();
        this.token = token;
        JSONObject answer = call(token, "/connect", "", null);
        if (answer == null) {
            return null;
        }
        Thread thread = new Thread(() -> poll(token, receiver), "im-poll");
        thread.setDaemon(true);
        poller = thread;
        thread.start();
        return answer.optString("user_id");
    }

    private void poll(String token, Consumer<List<Message>> receiver) {
        Thread me = Thread.currentThread();
        while (poller == me) {
            try {
                JSONObject answer = call(token, "/poll", "", null);
                if (answer == null) {
                    return;
                }
                List<Message> messages = messages(answer);
                if (!messages.isEmpty() && poller == me) {
                    receiver.accept(messages);
                }
            } catch (IOException ignored) {
                // The server is out of reach for now: try again next round.
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Stops polling, without telling the server.
     */
    void close() {
        Thread thread = poller;
        poller = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Stops polling and leaves the server (and so every chat room).
     */
    void disconnect() throws IOException {
        close();
        require(call(token, "/disconnect", "", new byte[0]));
    }

    /**
     * @return null when delivered, else why not
     */
    RongIMClient.ErrorCode send(Message message) throws IOException {
        JSONObject o = new JSONObject();
        try {
            o.put("type", message.getConversationType().name()).put("target", message.getTargetId())
                    .put("time", message.getSentTime());
            if (message.getContent() instanceof ImageMessage) {
                ImageMessage image = (ImageMessage) message.getContent();
                o.put("image", String.valueOf(image.getRemoteUri())).put("extra", image.getExtra());
            } else {
                o.put("text", ((TextMessage) message.getContent()).getContent());
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        JSONObject answer = require(call(token, "/send", "", o.toString().getBytes(StandardCharsets.UTF_8)));
        return answer.isNull("error") ? null : RongIMClient.ErrorCode.valueOf(answer.optString("error"));
    }

    /**
     * Uploads a local (file:) image.
     *
     * @return the image's remote address
     */
    Uri upload(Uri localUri) throws IOException {
        byte[] bytes;
        try (InputStream in = new FileInputStream(localUri.getPath())) {
            bytes = read(in);
        }
        return Uri.parse(require(call(token, "/upload", "", bytes)).optString("url"));
    }

    /**
     * @return up to count of the room's latest messages, oldest first
     */
    List<Message> joinChatRoom(String roomId, int count) throws IOException {
        return messages(require(call(token, "/join", "&room=" + encode(roomId) + "&count=" + count, new byte[0])));
    }

    void quitChatRoom(String roomId) throws IOException {
        require(call(token, "/quit", "&room=" + encode(roomId), new byte[0]));
    }

    /**
     * @return whether the connected user has put otherId on its blacklist
     */
    boolean isBlacklisted(String otherId) throws IOException {
        return require(call(token, "/blacklist", "&user=" + encode(otherId), null)).optBoolean("blocked");
    }

    /**
     * The received messages of an answer's "messages": a private one is seen under its sender, a
     * room one under the room; an image's thumbnail is its remote address.
     */
    private static List<Message> messages(JSONObject answer) throws IOException {
        List<Message> result = new ArrayList<>();
        try {
            JSONArray array = answer.getJSONArray("messages");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                Conversation.ConversationType type = Conversation.ConversationType.valueOf(o.getString("type"));
                String sender = o.getString("sender");
                MessageContent content;
                if (o.has("image")) {
                    Uri remote = Uri.parse(o.getString("image"));
                    ImageMessage image = ImageMessage.obtain(remote, null, false);
                    image.setRemoteUri(remote);
                    image.setExtra(o.isNull("extra") ? null : o.getString("extra"));
                    content = image;
                } else {
                    content = TextMessage.obtain(o.optString("text"));
                }
                Message message = new Message(type,
                        type == Conversation.ConversationType.PRIVATE ? sender : o.getString("target"), sender, content);
                message.setUId(o.getString("id"));
                message.setSentTime(o.getLong("time"));
                result.add(message);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return result;
    }

    /**
     * One call to the IM server: a POST when there is a body, else a GET.
     *
     * @return the JSON answer, or null when the server does not know the token
     */
    private static JSONObject call(String token, String path, String query, byte[] body) throws IOException {
        URL url = new URL(HOST + path + "?token=" + encode(token) + query);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = connection.getResponseCode();
            if (code == 401) {
                return null;
            }
            if (code != 200) {
                throw new IOException("IM server answered " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new String(read(in), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static JSONObject require(JSONObject answer) throws IOException {
        if (answer == null) {
            throw new IOException("token not accepted");
        }
        return answer;
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
