/*
 * One manual or video entry: its display text, link and document type id.
 */
package com.bridabex.goservice.data.response

data class ManualsVideosItem(
    val displayText: String? = null,
    val link: String? = null,
    val equipmentDocumentTypeId: Int? = null
)
