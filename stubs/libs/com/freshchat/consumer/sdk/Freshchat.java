/*
 * Stand-in for the Freshchat Android SDK (com.freshchat.consumer.sdk). The SDK is served only
 * from its vendor's own repository, which this build cannot reach, so this file provides just the
 * members the app calls, written from those calls. No chat backend is contacted.
 */
package com.freshchat.consumer.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance per process. It keeps in memory what the app hands it: the user and user
 * properties, the messages sent and the conversation filters asked for. Nothing is sent anywhere,
 * so no reply can ever arrive and the unread count is always 0.
 */
public class Freshchat {

    private static Freshchat instance;

    private FreshchatUser user = new FreshchatUser();
    private final Map<String, String> userProperties = new HashMap<>();
    private final List<FreshchatMessage> sentMessages = new ArrayList<>();
    private ConversationOptions shownConversationOptions;

    private Freshchat() {
    }

    public static synchronized Freshchat getInstance(Context context) {
        if (instance == null) {
            instance = new Freshchat();
        }
        return instance;
    }

    public void init(FreshchatConfig config) {
    }

    /**
     * The current user; the same object stays current until setUser replaces it.
     */
    public FreshchatUser getUser() {
        return user;
    }

    public void setUser(FreshchatUser user) {
        if (user != null) {
            this.user = user;
        }
    }

    /**
     * Adds the properties to the ones already set; a key set again takes the new value.
     */
    public void setUserProperties(Map<String, String> properties) {
        if (properties != null) {
            userProperties.putAll(properties);
        }
    }

    public void setPushRegistrationToken(String token) {
    }

    /**
     * Answers at once on the calling thread: SUCCESS with 0, since no agent can reply here.
     */
    public void getUnreadCountAsync(UnreadCountCallback callback) {
        if (callback != null) {
            callback.onResult(FreshchatCallbackStatus.SUCCESS, 0);
        }
    }

    /**
     * Records the message, with its tag, as sent by the current user. A message without text is
     * ignored, as there is nothing to send.
     */
    public static void sendMessage(Context context, FreshchatMessage message) {
        if (message == null || message.getMessage() == null || message.getMessage().trim().isEmpty()) {
            return;
        }
        Freshchat freshchat = getInstance(context);
        synchronized (freshchat.sentMessages) {
            freshchat.sentMessages.add(message);
        }
    }

    /**
     * The real SDK opens its own conversation screens. They do not exist here, so this only
     * records which conversations were asked for and opens nothing.
     */
    public static void showConversations(Context context, ConversationOptions options) {
        getInstance(context).shownConversationOptions = options;
    }

    // What the stand-in holds, for a test to read.
    public Map<String, String> getUserProperties() {
        return userProperties;
    }

    public List<FreshchatMessage> getSentMessages() {
        synchronized (sentMessages) {
            return new ArrayList<>(sentMessages);
        }
    }

    /**
     * The conversations last shown, or null if none were.
     */
    public ConversationOptions getShownConversationOptions() {
        return shownConversationOptions;
    }
}
