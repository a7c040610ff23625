/*
 * Declares the one operation for adding a note to a work order.
 */
package com.bridabex.goservice.ui.workOrderActions.actionFragments.addNoteAction

import com.bridabex.goservice.data.model.AddNoteModel

interface AddNoteContract {
    interface ViewModel {
        fun addNote(workOrderId: Int, addNoteModel: AddNoteModel)
    }
}
