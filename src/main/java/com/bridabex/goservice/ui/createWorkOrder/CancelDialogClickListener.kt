/*
 * Dialog button listener that cancels the clicked dialog, whatever button was pressed.
 */
package com.bridabex.goservice.ui.createWorkOrder

import android.content.DialogInterface

object CancelDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, id: Int) {
        dialog.cancel()
    }
}
