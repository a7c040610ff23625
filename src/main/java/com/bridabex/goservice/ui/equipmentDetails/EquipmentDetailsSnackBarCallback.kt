/*
 * Implements SnackBarCallback with no behavior: snackbar OK and dismissal are both ignored.
 */
package com.bridabex.goservice.ui.equipmentDetails

import com.bridabex.goservice.utils.permissions.SnackBarCallback

class EquipmentDetailsSnackBarCallback : SnackBarCallback {
    override fun onSnackBarOK() {}

    override fun onSnackBarDismissed() {}
}
