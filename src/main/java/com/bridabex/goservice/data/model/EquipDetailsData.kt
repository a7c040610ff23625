/*
 * Carries a store number, a satellite number and a store equipment id as one Parcelable value, so
 * the three can be put in a Bundle or Intent and rebuilt on the other side.
 */
package com.bridabex.goservice.data.model

import android.os.Parcel
import android.os.Parcelable

class EquipDetailsData(
    var storeNumber: String?,
    var satelliteNumber: Int?,
    var storeEquipmentId: Int?
) : Parcelable {

    /**
     * Reads the fields in the same order writeToParcel writes them, and readValue gives back null
     * where a null Int was written, so a change to one order must be mirrored in the other.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readValue(Int::class.java.classLoader) as Int?
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(storeNumber)
        dest.writeValue(satelliteNumber)
        dest.writeValue(storeEquipmentId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EquipDetailsData> = object : Parcelable.Creator<EquipDetailsData> {
            override fun createFromParcel(source: Parcel): EquipDetailsData {
                return EquipDetailsData(source)
            }

            override fun newArray(size: Int): Array<EquipDetailsData?> {
                return arrayOfNulls(size)
            }
        }
    }

}
