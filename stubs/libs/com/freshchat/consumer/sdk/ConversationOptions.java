/*
 * Stand-in for the Freshchat Android SDK (com.freshchat.consumer.sdk). The SDK is served only
 * from its vendor's own repository, which this build cannot reach, so this file provides just the
 * members the app calls, written from those calls. No chat backend is contacted.
 */
package com.freshchat.consumer.sdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Which conversations to show: those carrying one of the tags.
 */
public class ConversationOptions {

    private final List<String> tags = new ArrayList<>();

    public List<String> getTags() {
        return tags;
    }

    /**
     * Replaces any earlier filter. The title, which may be null, is not kept.
     */
    public ConversationOptions filterByTags(Collection<String> tags, String filteredViewTitle) {
        this.tags.clear();
        if (tags != null) {
            this.tags.addAll(tags);
        }
        return this;
    }
}
