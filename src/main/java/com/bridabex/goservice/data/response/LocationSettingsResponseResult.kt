/*
 * Permission flags for location settings; each stays false unless the response sets it.
 */
package com.bridabex.goservice.data.response

data class LocationSettingsResponseResult(
    val ownerMustApprovePO: Boolean = false,
    val editStoreSettings: Boolean = false,
    val canRetire: Boolean = false,
)
