/*
 * Stand-in for the Fabric Crashlytics kit (com.crashlytics.android). It was served only from
 * Fabric's own retired repository, which this build cannot reach, so this is a kit that does
 * nothing: no crash is collected or sent.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * The app only creates it to pass to Fabric.with.
 */
public class Crashlytics extends Kit {
}
