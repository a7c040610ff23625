/*
 * Holds one equipment model whose name Gson maps from the JSON key "name", and makes it Parcelable
 * with matching read and write order.
 */
package com.bridabex.goservice.data.response

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class EquipmentModelResponse(@SerializedName("name") val modelName: String = "", val id: Int = -1) : Parcelable {
    /**
     * A null name read back becomes "", and the id is cast to a non-null Int, which matches
     * writeValue of the non-null id field.
     */
    constructor(source: Parcel) : this(
            source.readString() ?: "",
            source.readValue(Int::class.java.classLoader) as Int
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(modelName)
        writeValue(id)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EquipmentModelResponse> = object : Parcelable.Creator<EquipmentModelResponse> {
            override fun createFromParcel(source: Parcel): EquipmentModelResponse = EquipmentModelResponse(source)
            override fun newArray(size: Int): Array<EquipmentModelResponse?> = arrayOfNulls(size)
        }
    }
}
