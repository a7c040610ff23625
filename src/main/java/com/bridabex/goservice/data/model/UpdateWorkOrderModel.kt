/*
 * Carries an optional set of work-order fields, each defaulting to null so callers pass only what
 * they set.
 */
package com.bridabex.goservice.data.model

/**
 * Only the schedule pair is var, so they can change after construction.
 */
data class UpdateWorkOrderModel(
	val workOrderId: Int? = null,
	val title: String? = null,
	val description: String? = null,
	val storeNumber: String? = null,
	val satelliteNumber: Int? = null,
	val storeEquipmentId: Int? = null,
	val contactName: String? = null,
	val contactNumber: String? = null,
	val contactEmail: String? = null,
	val complaintTypeId: Int? = null,
	val isUrgent: Boolean? = null,
	var scheduleFrom: String? = null,
	var scheduleTo: String? = null
)
