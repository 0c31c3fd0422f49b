package com.pelrerel.cast.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.pelrerel.cast.R;
import com.pelrerel.cast.SetApplication;
import com.pelrerel.cast.api.ChatDetails;
import com.pelrerel.cast.api.ChatMessage;
import com.pelrerel.cast.api.YouTubeLiveManager;
import com.pelrerel.cast.live.FacebookLiveManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import common.util.log.Logger;

/**
 * Base of the cast service: the foreground notification while casting, the stop and
 * stream-failed broadcasts (both stop the cast), and the live chat feed (YouTube messages or
 * Facebook comments) that fills messages, the list the overlay's chat popup shows.
 */
public abstract class CastService extends Service {
    public static final String stopAction = "com.pelrerel.cast.action.STOP_CAST";
    public static final String ACTION_STREAM_FAILED = "com.pelrerel.cast.action.STREAM_FAILED";
    static final int NOTIFICATION_ID = 7001;
    static final String CHANNEL_ID = "cast";

    protected PopupLayout overlay;
    protected String url;
    protected final ArrayList<ChatMessage> messages = new ArrayList<>();
    /**
     * The chat feed of the current cast; feeds whose connection was replaced or cleared are
     * ignored.
     */
    protected ChatConnection chatConnection;

    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.log("cast", "stop by " + intent.getAction());
            stopCasting();
        }
    };

    /**
     * Started (not only bound) so the cast outlives the screen that began it.
     */
    public static void launchService(Context context, Intent intent) {
        context.startService(intent);
    }

    public abstract void stopCasting();

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction(stopAction);
        filter.addAction(ACTION_STREAM_FAILED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(stopReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(stopReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(stopReceiver);
        } catch (Exception e) {
        }
        stopCasting();
        super.onDestroy();
    }

    protected void showNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.mipmap.ic_launcher_round)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.casting_now))
                .setOngoing(true);
        startForeground(NOTIFICATION_ID, builder.build());
    }

    protected void hideNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
    }

    /**
     * YouTube: polls the live chat of the session the manager holds (details is that session).
     */
    public void setChatDetails(ChatDetails details) {
        chatConnection = new ChatConnection();
        YouTubeLiveManager manager = YouTubeLiveManager.getInstance();
        if (manager != null && details != null) {
            manager.startChatPolling(chatConnection);
        }
    }

    /**
     * Facebook: polls the comments of the live video.
     */
    public void setFacebookLiveManager(FacebookLiveManager manager) {
        chatConnection = new ChatConnection();
        if (manager != null) {
            manager.startCommentPolling(chatConnection);
        }
    }

    /**
     * Adds on the main thread and refreshes an open chat popup.
     */
    void addMessages(final ChatConnection from, final ArrayList<ChatMessage> added) {
        SetApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (from != chatConnection || added.isEmpty()) {
                    return;
                }
                messages.addAll(added);
                if (overlay != null) {
                    overlay.hideChat();
                }
            }
        });
    }

    protected class ChatConnection implements YouTubeLiveManager.ChatListener, FacebookLiveManager.CommentCallback {

        @Override
        public void onChatMessage(ChatMessage message) {
            ArrayList<ChatMessage> added = new ArrayList<>();
            added.add(message);
            addMessages(this, added);
        }

        @Override
        public void onViewCount(long totalViews, long currentViews) {
            Logger.log("cast", "views " + totalViews + " / live " + currentViews);
        }

        /**
         * Graph comments: message, from.name, created_time, as the message, its nickname and its
         * time.
         */
        @Override
        public void onComments(JSONArray comments) {
            ArrayList<ChatMessage> added = new ArrayList<>();
            for (int i = 0; comments != null && i < comments.length(); i++) {
                JSONObject comment = comments.optJSONObject(i);
                if (comment == null) {
                    continue;
                }
                ChatMessage message = new ChatMessage();
                message.setMessage(comment.optString("message"));
                JSONObject from = comment.optJSONObject("from");
                message.setNickname(from == null ? "" : from.optString("name"));
                message.setAvatarUrl("");
                long time = System.currentTimeMillis();
                try {
                    time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(comment.optString("created_time")).getTime();
                } catch (Exception e) {
                }
                message.setTimestamp(time);
                added.add(message);
            }
            addMessages(this, added);
        }

        @Override
        public void onError(String message) {
            Logger.log("cast", "comments: " + message);
        }
    }
}
