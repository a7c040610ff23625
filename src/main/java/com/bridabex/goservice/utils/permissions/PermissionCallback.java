/*
 * Notified by PermissionUtils.requestPermissions when every requested permission is already
 * granted.
 */
package com.bridabex.goservice.utils.permissions;

public interface PermissionCallback {
    void permissionsAlreadyGranted();
}
