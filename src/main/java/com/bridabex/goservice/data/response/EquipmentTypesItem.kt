/*
 * Describes one equipment type in the listing, with its store equipment, logo, name, service
 * availability and tasks, and makes it Parcelable. A Parcel is read by position, so writeToParcel
 * and the Parcel constructor must handle the eight fields in the same order. A new field has to be
 * added at the same place in both. CREATOR builds items through the Parcel constructor, and
 * EquipmentListResponse uses it for its equipmentTypes list.
 */
package com.bridabex.goservice.data.response

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class EquipmentTypesItem(val equipmentTypeId: Int? = null,
                              val numOfStoreEquipment: Int? = 0,
                              @SerializedName("storeEquipment")
                              val storeEquipment: List<EquipmentItem>? = null,
                              val logoPath: String? = null,
                              val name: String = "",
                              val canRequestService: Boolean = false,
                              val cannotRequestServiceReason: String = "",
                              val tasks: List<String>? = null
                              ) : Parcelable {
    /**
     * Nullable ints go through readValue, so a null written by writeValue comes back as null. Null
     * name or reason strings become "".
     */
    constructor(source: Parcel) : this(
            source.readValue(Int::class.java.classLoader) as Int?,
            source.readValue(Int::class.java.classLoader) as Int?,
            source.createTypedArrayList(EquipmentItem.CREATOR),
            source.readString(),
            source.readString() ?: "",
            source.readValue(Boolean::class.java.classLoader) as Boolean,
            source.readString() ?: "",
            source.createStringArrayList()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeValue(equipmentTypeId)
        writeValue(numOfStoreEquipment)
        writeTypedList(storeEquipment)
        writeString(logoPath)
        writeString(name)
        writeValue(canRequestService)
        writeString(cannotRequestServiceReason)
        writeStringList(tasks)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EquipmentTypesItem> = object : Parcelable.Creator<EquipmentTypesItem> {
            override fun createFromParcel(source: Parcel): EquipmentTypesItem = EquipmentTypesItem(source)
            override fun newArray(size: Int): Array<EquipmentTypesItem?> = arrayOfNulls(size)
        }
    }
}
