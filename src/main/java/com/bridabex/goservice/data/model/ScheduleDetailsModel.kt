/*
 * Holds one schedule record mapped by Gson. Each property is read from the key in its
 * @SerializedName, which targets the backing field, so a key missing from the payload leaves the
 * property null.
 */
package com.bridabex.goservice.data.model

import com.google.gson.annotations.SerializedName
import com.bridabex.goservice.data.response.EquipmentTypesItem

/**
 * Every parameter defaults to null, so Kotlin also generates a no-argument constructor.
 * nextOccurrence is bound to the key spelled nextOcurrence, and that string must keep matching the
 * JSON.
 */
data class ScheduleDetailsModel(
    @field:SerializedName("scheduleName")
    var scheduleName: String? = null,

    @field:SerializedName("serviceProviderId")
    var serviceProviderId: Int? = null,

    @field:SerializedName("statusId")
    var statusId: Int? = null,

    @field:SerializedName("storeScheduleId")
    var storeScheduleId: Int? = null,

    @field:SerializedName("satelliteNumber")
    var satelliteNumber: Int? = null,

    @field:SerializedName("equipmentTypes")
    var equipmentTypes: List<EquipmentTypesItem?>? = null,

    @field:SerializedName("storeId")
    var storeId: Int? = null,

    @field:SerializedName("serviceProviderName")
    var serviceProviderName: String? = null,

    @field:SerializedName("scheduleId")
    var scheduleId: Int? = null,

    @field:SerializedName("storeScheduleName")
    var storeScheduleName: String? = null,

    @field:SerializedName("lastWorkOrder")
    var lastWorkOrder: Int? = null,

    @field:SerializedName("status")
    var status: String? = null,

    @field:SerializedName("nextOcurrence")
    var nextOccurrence: String? = null
)
