/*
 * Receives the Snackbar action tap and its dismissal from PermissionUtils.showSnackBar.
 */
package com.bridabex.goservice.utils.permissions;

public interface SnackBarCallback {

    void onSnackBarOK();

    void onSnackBarDismissed();
}
