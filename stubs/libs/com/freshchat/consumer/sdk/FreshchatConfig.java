/*
 * Stand-in for the Freshchat Android SDK (com.freshchat.consumer.sdk). The SDK is served only
 * from its vendor's own repository, which this build cannot reach, so this file provides just the
 * members the app calls, written from those calls. No chat backend is contacted.
 */
package com.freshchat.consumer.sdk;

/**
 * The feature switches BaseApp sets; the app id and key are taken and not kept. The switches are plain
 * getter/setter pairs so that Kotlin can assign them as properties.
 */
public class FreshchatConfig {

    private boolean gallerySelectionEnabled;
    private boolean cameraCaptureEnabled;
    private boolean teamMemberInfoVisible;

    public FreshchatConfig(String appId, String appKey) {
    }

    public boolean isGallerySelectionEnabled() {
        return gallerySelectionEnabled;
    }

    public void setGallerySelectionEnabled(boolean enabled) {
        this.gallerySelectionEnabled = enabled;
    }

    public boolean isCameraCaptureEnabled() {
        return cameraCaptureEnabled;
    }

    public void setCameraCaptureEnabled(boolean enabled) {
        this.cameraCaptureEnabled = enabled;
    }

    public boolean isTeamMemberInfoVisible() {
        return teamMemberInfoVisible;
    }

    public void setTeamMemberInfoVisible(boolean visible) {
        this.teamMemberInfoVisible = visible;
    }
}
