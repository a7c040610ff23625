/*
 * Holds the details of one work-order attachment; every field is nullable and defaults to null.
 */
package com.bridabex.goservice.data.response

data class AddAttachmentsResponse(

	val path: String? = null,

	val fileName: String? = null,

	val workOrderAttachmentId: Int? = null,

	val fileSize: Int? = null,

	val physicalFileName: String? = null,

	val mimeType: String? = null
)
