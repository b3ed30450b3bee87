// Stand-in for Umeng feedback's com.umeng.fb.FeedbackAgent: entry point of in-app feedback.
package com.umeng.fb;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Gives the install's feedback conversation and keeps the user's contact details in preferences.
 */
public class FeedbackAgent {
    private static final String PREFS = "umeng_fb";
    private static final String KEY_CONTACT = "contact";

    private final Context context;
    private final SharedPreferences prefs;

    public FeedbackAgent(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public Conversation getDefaultConversation() {
        return new Conversation(context);
    }

    /**
     * @return the saved user info, null before any was set
     */
    public UserInfo getUserInfo() {
        String saved = prefs.getString(KEY_CONTACT, null);
        if (saved == null) {
            return null;
        }
        UserInfo info = new UserInfo();
        try {
            JSONObject o = new JSONObject(saved);
            Map<String, String> contact = new HashMap<>();
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                contact.put(key, o.getString(key));
            }
            info.setContact(contact);
        } catch (JSONException e) {
            return null;
        }
        return info;
    }

    public void setUserInfo(UserInfo info) {
        JSONObject o = new JSONObject(info.getContact() == null ? new HashMap<String, String>() : info.getContact());
        prefs.edit().putString(KEY_CONTACT, o.toString()).apply();
    }
}
