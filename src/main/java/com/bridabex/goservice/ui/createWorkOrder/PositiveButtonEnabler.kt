/*
 * When the dialog is shown, its positive button is enabled only if the problem-type field holds
 * non-blank text, matching ProblemTypeTextChangeHandler's later updates.
 */
package com.bridabex.goservice.ui.createWorkOrder

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText

class PositiveButtonEnabler(private val dialog: AlertDialog, private val problemTypeEditText: EditText) : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface?) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = problemTypeEditText.text.isNotBlank()
    }


}
