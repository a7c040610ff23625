/*
 * Merges a work order's notes and picture batches into one list, tagging each item with its type
 * and parsing its inserted date into sortingDate so the combined list can be ordered by
 * NotesAndPicturesItem.compareTo. Items are changed in place, so the merged list holds the same
 * objects as the source lists.
 */
package com.bridabex.goservice.data.response

import com.bridabex.goservice.utils.DateHelper
import com.bridabex.goservice.utils.NOTE_TYPE
import com.bridabex.goservice.utils.PICTURE_TYPE

data class NotesAndPicturesResponse (
    val workOrderNotes: ArrayList<NotesAndPicturesItem>? = null,
    val workOrderBatchAttachments: ArrayList<NotesAndPicturesItem>? = null

) {
    /**
     * Returns notes first, then attachments, unsorted; a null or empty source list adds nothing.
     */
    fun getMergedLists() : ArrayList<NotesAndPicturesItem> {
        val mergedList: ArrayList<NotesAndPicturesItem> = ArrayList()

        if (workOrderNotes != null && workOrderNotes.size > 0) {
            for (notesAndPicturesItem in workOrderNotes) {
                notesAndPicturesItem?.let { mergedList.add(addTypeAndDate(NOTE_TYPE, it)) }
            }
        }
        if (workOrderBatchAttachments != null && workOrderBatchAttachments.size > 0) {
            for (notesAndPicturesItem in workOrderBatchAttachments) {
                notesAndPicturesItem?.let { mergedList.add(addTypeAndDate(PICTURE_TYPE, it)) }
            }
        }

        return mergedList
    }

    private fun addTypeAndDate(type: Int, notesAndPicturesItem: NotesAndPicturesItem): NotesAndPicturesItem {
        notesAndPicturesItem.itemType = type
        notesAndPicturesItem.sortingDate = DateHelper.dateFromISO8601String(notesAndPicturesItem.insertedDate)
        return notesAndPicturesItem
    }
}
