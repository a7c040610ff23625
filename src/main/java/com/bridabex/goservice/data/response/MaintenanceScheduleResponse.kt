/*
 * Carries one recurrence's maintenance schedules with its name and id, filled by Gson from the
 * JSON keys in the annotations and passed between Android components as a Parcelable. The parcel
 * constructor must read fields in the same order writeToParcel writes them: schedules,
 * recurrenceName, recurrenceId.
 */
package com.bridabex.goservice.data.response

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class MaintenanceScheduleResponse(
    @SerializedName("schedules")
    val schedules: List<SchedulesItem>? = null,
    @SerializedName("recurrenceName")
    val recurrenceName: String? = null,
    @SerializedName("recurrenceId")
    val recurrenceId: Int? = null
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.createTypedArrayList(SchedulesItem.CREATOR),
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? Int
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeTypedList(schedules)
        parcel.writeString(recurrenceName)
        // writeValue rather than writeInt, so a null id survives the round trip and reads back as
        // null through the safe cast.
        parcel.writeValue(recurrenceId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MaintenanceScheduleResponse> {
        override fun createFromParcel(parcel: Parcel): MaintenanceScheduleResponse {
            return MaintenanceScheduleResponse(parcel)
        }

        override fun newArray(size: Int): Array<MaintenanceScheduleResponse?> {
            return arrayOfNulls(size)
        }
    }
}
