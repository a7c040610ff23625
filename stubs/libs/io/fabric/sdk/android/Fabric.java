/*
 * Stand-in for Fabric (io.fabric.sdk.android), the host of the old Crashlytics kit. Fabric was
 * served only from its own retired repository, which this build cannot reach, so this file
 * provides just what the app calls: Fabric.with(context, kits). Nothing is reported anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Starts nothing: the app calls with() and uses no answer from it.
 */
public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
