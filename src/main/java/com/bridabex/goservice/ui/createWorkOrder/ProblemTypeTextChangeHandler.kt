/*
 * Text-change callback for the problem-type dialog that updates the remaining-character count and
 * enables the positive button only while the field is non-blank.
 */
package com.bridabex.goservice.ui.createWorkOrder

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView

class ProblemTypeTextChangeHandler(private val problemTypeCount: TextView, private val problemTypeEditText: EditText, private val dialog: AlertDialog) : (String) -> Unit {

    override fun invoke(input: String) {
        // Characters left out of the 30 allowed
        problemTypeCount.text = (30 - problemTypeEditText.text.length).toString()
        // getButton can return null before the dialog is shown, so the safe call skips the update
        // then.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.isEnabled = problemTypeEditText.text.isNotBlank()
    }


}
