// Stand-in for Umeng push's com.umeng.message.PushAgent: holds the app's push handlers and receives pushes.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * The app's push settings: the handlers for incoming messages and tapped notifications, and
 * whether push is enabled. Once enabled, a daemon thread asks the push server (the server
 * stand-in at {@link #HOST}) every {@link #POLL_MS} ms for the custom messages queued for this
 * install's device token and hands each to the message handler, on that thread. One agent per
 * application: a new application context gets a new agent, and the old one stops polling.
 */
public class PushAgent {
    static final String HOST = "http://push.stub.example";
    static final long POLL_MS = 400;

    private static PushAgent sInstance;

    final Context context;
    volatile UmengMessageHandler messageHandler;
    UmengNotificationClickHandler notificationClickHandler;
    boolean enabled;
    private volatile Thread poller;

    private PushAgent(Context context) {
        this.context = context;
    }

    public static synchronized PushAgent getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.context != app) {
            if (sInstance != null) {
                sInstance.stop();
            }
            sInstance = new PushAgent(app);
        }
        return sInstance;
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        messageHandler = handler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        notificationClickHandler = handler;
    }

    public synchronized void enable() {
        if (enabled) {
            return;
        }
        enabled = true;
        String device = UmengRegistrar.getRegistrationId(context);
        Thread thread = new Thread(() -> poll(device), "push-poll");
        thread.setDaemon(true);
        poller = thread;
        thread.start();
    }

    private synchronized void stop() {
        Thread thread = poller;
        poller = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    private void poll(String device) {
        Thread me = Thread.currentThread();
        while (poller == me) {
            try (InputStream in = new URL(HOST + "/push?device=" + URLEncoder.encode(device, "UTF-8")).openStream()) {
                JSONArray messages = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("messages");
                for (int i = 0; i < messages.length(); i++) {
                    UMessage message = new UMessage();
                    message.custom = messages.getString(i);
                    UmengMessageHandler handler = messageHandler;
                    if (handler != null && poller == me) {
                        handler.dealWithCustomMessage(context, message);
                    }
                }
            } catch (IOException | JSONException ignored) {
                // The server is out of reach for now: try again next round.
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
