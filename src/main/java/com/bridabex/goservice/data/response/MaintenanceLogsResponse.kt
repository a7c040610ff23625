package com.bridabex.goservice.data.response

import com.google.gson.annotations.SerializedName

/**
 * One maintenance log: the schedule's name and the link to its PDF report.
 */
data class MaintenanceLogsResponse(
    @SerializedName("scheduleName")
    val scheduleName: String? = null,

    @SerializedName("reportLink")
    val reportLink: String? = null
)
