// Stand-in for Umeng feedback's com.umeng.fb.model.Conversation: the feedback thread with the developer.
package com.umeng.fb.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.umeng.fb.SyncListener;
import com.umeng.message.UmengRegistrar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The install's feedback thread, kept in preferences and on the feedback server (the server
 * stand-in at {@link #HOST}, keyed by the install's push device token). getReplyList is the live
 * list; sync sends the new user replies, reads the whole thread back (developer replies
 * included) into the live list and reports on the main thread.
 */
public class Conversation {
    static final String PREFS = "umeng_fb";
    static final String HOST = "http://feedback.stub.example";
    private static final String KEY_REPLIES = "replies";
    /** Syncs run one after another, so their answers come in the order they were asked for. */
    private static final ExecutorService SYNC = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "feedback-sync");
        t.setDaemon(true);
        return t;
    });

    private final Context context;
    private final SharedPreferences prefs;
    private final List<Reply> replies = new ArrayList<>();
    private final List<Reply> unsent = new ArrayList<>();

    public Conversation(Context context) {
        this.context = context.getApplicationContext();
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            JSONArray array = new JSONArray(prefs.getString(KEY_REPLIES, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                replies.add(new Reply(o.getString("content"), o.getString("type"), o.getLong("created_at")));
            }
        } catch (JSONException e) {
            replies.clear();
        }
    }

    public List<Reply> getReplyList() {
        return replies;
    }

    public void addUserReply(String content) {
        Reply reply = new Reply(content, Reply.TYPE_USER_REPLY, System.currentTimeMillis());
        replies.add(reply);
        unsent.add(reply);
        save();
    }

    /**
     * Sends the unsent user replies and reads the thread back on the sync thread. On failure
     * the replies stay unsent and both lists reported are empty.
     */
    public void sync(final SyncListener listener) {
        save();
        final List<Reply> sent = new ArrayList<>(unsent);
        unsent.clear();
        final String device = UmengRegistrar.getRegistrationId(context);
        final Handler main = new Handler(Looper.getMainLooper());
        SYNC.execute(() -> {
            List<Reply> fetched = null;
            try {
                fetched = exchange(device, sent);
            } catch (IOException | JSONException ignored) {
                // Reported below as nothing sent.
            }
            final List<Reply> answer = fetched;
            main.post(() -> {
                List<Reply> devReplies = new ArrayList<>();
                if (answer == null) {
                    unsent.addAll(0, sent);
                    sent.clear();
                } else {
                    for (Reply reply : answer) {
                        if (Reply.TYPE_DEV_REPLY.equals(reply.type) && !known(reply)) devReplies.add(reply);
                    }
                    replies.clear();
                    replies.addAll(answer);
                    replies.addAll(unsent);
                    save();
                }
                listener.onReceiveDevReply(devReplies);
                listener.onSendUserReply(sent);
            });
        });
    }

    private boolean known(Reply reply) {
        for (Reply r : replies) {
            if (r.type.equals(reply.type) && r.content.equals(reply.content) && r.created_at == reply.created_at) return true;
        }
        return false;
    }

    /**
     * POSTs the user replies ([{content, created_at}]) to /sync?device=...; the answer is the
     * whole thread, {"replies": [{content, type, created_at}]}.
     */
    private static List<Reply> exchange(String device, List<Reply> sent) throws IOException, JSONException {
        JSONArray body = new JSONArray();
        for (Reply reply : sent) {
            body.put(new JSONObject().put("content", reply.content).put("created_at", reply.created_at));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(HOST + "/sync?device="
                + URLEncoder.encode(device, "UTF-8")).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != 200) {
                throw new IOException("feedback server answered " + connection.getResponseCode());
            }
            JSONArray array;
            try (InputStream in = connection.getInputStream()) {
                array = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("replies");
            }
            List<Reply> result = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                result.add(new Reply(o.getString("content"), o.getString("type"), o.getLong("created_at")));
            }
            return result;
        } finally {
            connection.disconnect();
        }
    }

    private void save() {
        JSONArray array = new JSONArray();
        try {
            for (Reply reply : replies) {
                array.put(new JSONObject().put("content", reply.content).put("type", reply.type)
                        .put("created_at", reply.created_at));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        prefs.edit().putString(KEY_REPLIES, array.toString()).apply();
    }
}
