/*
 * Stand-in for the Freshchat Android SDK (com.freshchat.consumer.sdk). The SDK is served only
 * from its vendor's own repository, which this build cannot reach, so this file provides just the
 * members the app calls, written from those calls. No chat backend is contacted.
 */
package com.freshchat.consumer.sdk;

/**
 * A message for the conversation named by its tag. The setters return the message so they can
 * be chained.
 */
public class FreshchatMessage {

    private String tag;
    private String message;

    public FreshchatMessage setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public FreshchatMessage setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public String getTag() {
        return tag;
    }
}
