package com.bridabex.goservice.ui.signIn

import com.bridabex.goservice.utils.permissions.SnackBarCallback

// SnackBarCallback used from onRequestPermissionsResult; neither action does anything.
internal class PermissionSnackBarCallback : SnackBarCallback {
    /**
     * Left empty on purpose, so tapping OK only closes the snackbar.
     */
    override fun onSnackBarOK() {

    }
    override fun onSnackBarDismissed() {
        // do nothing
    }
}
