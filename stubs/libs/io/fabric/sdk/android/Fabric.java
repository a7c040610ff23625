/*
 * Stand-in for Fabric (io.fabric.sdk.android), the host of the old Crashlytics kit. Fabric was
 * served only from its own retired repository, which this build cannot reach, so this file
 * provides just what the app calls: Fabric.with(context, kits). Nothing is reported anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the kits it was started with and does nothing else.
 */
public class Fabric {

    private static Fabric singleton;

    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = kits;
    }

    /**
     * The first call sets up the instance with its kits; later calls return that same instance.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            List<Kit> list = kits == null ? new ArrayList<Kit>() : new ArrayList<>(Arrays.asList(kits));
            singleton = new Fabric(Collections.unmodifiableList(list));
        }
        return singleton;
    }
}
