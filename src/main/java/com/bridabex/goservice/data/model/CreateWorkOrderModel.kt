/*
 * Collects the fields of a new work order and implements Parcelable so it can travel in an Android
 * Parcel. A Parcel is read back by position, so writeToParcel and the secondary constructor must
 * handle all thirteen properties in the same order. Nullable Ints go through writeValue and
 * readValue, which keep null, where writeInt could not. CREATOR rebuilds instances through that
 * constructor.
 */
package com.bridabex.goservice.data.model

import android.os.Parcel
import android.os.Parcelable

data class CreateWorkOrderModel (
val satelliteNumber: Int? = null,
val complaintTypeId: Int? = null,
val description: String? = null,
var storeEquipmentId: Int? = null,
val storeNumber: String? = null,
val title: String? = null,
val contactNumber: String? = null,
val contactEmail: String? = null,
var scheduleFrom: String? = null,
var scheduleTo: String? = null,
val contactName: String? = null,
    val isUrgent: Boolean=false,
    val createdWithMissingField:Int=0
):Parcelable
{
    // The last two casts are to non-null types, so those values must have been written as
    // non-null. writeToParcel ensures this because isUrgent and createdWithMissingField are
    // non-nullable.
    constructor(parcel: Parcel) : this(
        parcel.readValue(Int::class.java.classLoader) as Int?,
        parcel.readValue(Int::class.java.classLoader) as Int?,
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as Int?,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Boolean::class.java.classLoader) as Boolean,
        parcel.readValue(Int::class.java.classLoader) as Int) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(satelliteNumber)
        parcel.writeValue(complaintTypeId)
        parcel.writeString(description)
        parcel.writeValue(storeEquipmentId)
        parcel.writeString(storeNumber)
        parcel.writeString(title)
        parcel.writeString(contactNumber)
        parcel.writeString(contactEmail)
        parcel.writeString(scheduleFrom)
        parcel.writeString(scheduleTo)
        parcel.writeString(contactName)
        parcel.writeValue(isUrgent)
        parcel.writeValue(createdWithMissingField)
    }

    // Returns 0 because no file descriptors are written to the Parcel.
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CreateWorkOrderModel> = object : Parcelable.Creator<CreateWorkOrderModel> {
            override fun createFromParcel(source: Parcel): CreateWorkOrderModel {
                return CreateWorkOrderModel(source)
            }

            override fun newArray(size: Int): Array<CreateWorkOrderModel?> {
                return arrayOfNulls(size)
            }
        }
    }
}
