/*
 * Stand-in for Fabric (io.fabric.sdk.android), the host of the old Crashlytics kit. Fabric was
 * served only from its own retired repository, which this build cannot reach. Kit is the type
 * Fabric.with takes; Crashlytics is one.
 */
package io.fabric.sdk.android;

/**
 * A feature started through Fabric.with.
 */
public abstract class Kit {
}
