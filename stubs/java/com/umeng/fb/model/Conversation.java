// Stand-in for Umeng feedback's com.umeng.fb.model.Conversation: the feedback thread with the developer.
package com.umeng.fb.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.umeng.fb.SyncListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The install's feedback thread, kept in preferences. getReplyList is the live list; sync saves
 * it and reports on the main thread (no developer replies arrive here yet: that is the feedback
 * service's part).
 */
public class Conversation {
    static final String PREFS = "umeng_fb";
    private static final String KEY_REPLIES = "replies";

    private final SharedPreferences prefs;
    private final List<Reply> replies = new ArrayList<>();
    private final List<Reply> unsent = new ArrayList<>();

    public Conversation(Context context) {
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

    public void sync(final SyncListener listener) {
        save();
        final List<Reply> sent = new ArrayList<>(unsent);
        unsent.clear();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onReceiveDevReply(new ArrayList<Reply>());
                listener.onSendUserReply(sent);
            }
        });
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
