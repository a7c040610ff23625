/*
 * Carries the equipment listing, made of two filter option lists and the equipment types, as a
 * Parcelable. The Parcel constructor reads the fields in the order writeToParcel writes them, and
 * CREATOR rebuilds instances through that constructor.
 */
package com.bridabex.goservice.data.response

import android.os.Parcel
import android.os.Parcelable

data class EquipmentListResponse(val leftFilterOptions: ArrayList<FilterModel>? = null, val rightFilterOptions: ArrayList<FilterModel>? = null,
                                 val equipmentTypes: List<EquipmentTypesItem>? = null) : Parcelable {
    constructor(source: Parcel) : this(
            source.createTypedArrayList(FilterModel.CREATOR),
            source.createTypedArrayList(FilterModel.CREATOR),
            source.createTypedArrayList(EquipmentTypesItem.CREATOR)
    )

    /**
     * The order must stay in step with the Parcel constructor. A null list is written as a null
     * marker and read back as null.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeTypedList(leftFilterOptions)
        writeTypedList(rightFilterOptions)
        writeTypedList(equipmentTypes)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EquipmentListResponse> = object : Parcelable.Creator<EquipmentListResponse> {
            override fun createFromParcel(source: Parcel): EquipmentListResponse = EquipmentListResponse(source)
            override fun newArray(size: Int): Array<EquipmentListResponse?> = arrayOfNulls(size)
        }
    }
}
