/*
 * Declares the view-model operation for loading a work order's notes.
 */
package com.bridabex.goservice.ui.notesAndPictures

interface NotesAndPicturesContract {
    interface ViewModel {
        fun getNotesAndPictures(workOrderId : Int)
    }
}
