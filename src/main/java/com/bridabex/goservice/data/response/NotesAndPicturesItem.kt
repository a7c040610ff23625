package com.bridabex.goservice.data.response

import java.util.Date

data class NotesAndPicturesItem(
    val workOrderAttachments: List<WorkOrderAttachmentsItem>? = null,
    val insertedDate: String? = null,
    val workOrderId: Int? = null,
    val batchId: Int? = null,
    val insertedByName: String? = null,
    val insertedByRole: Int? = null,
    val note: String? = null,
    val workOrderNoteId: Int? = null,
    var itemType: Int? = null, // 0 - note, 1 - picture
    var sortingDate: Date? = null // Needed for sorting after merge of both lists
) : Comparable<NotesAndPicturesItem> {

    /**
     * Orders by sortingDate only. A null (missing or unparsed) date sorts before every date, so
     * the order stays consistent and unparsed dates never throw here.
     */
    override fun compareTo(other: NotesAndPicturesItem) : Int {
        return compareValues(sortingDate, other.sortingDate)
    }

}
