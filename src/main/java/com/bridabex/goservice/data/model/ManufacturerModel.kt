/*
 * A Parcelable manufacturer name and id that Gson can fill from JSON where the name key is either
 * manufacturerName or companyName; the constructor defaults are an empty name and id -1.
 */
package com.bridabex.goservice.data.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class ManufacturerModel(
    @SerializedName(value = "manufacturerName", alternate = ["companyName"])
    val manufacturerName :String="",
    val manufacturerId :Int =-1): Parcelable {
    /**
     * A null name read back becomes an empty string, while the id is cast to a non-null Int
     * because writeToParcel writes the non-null manufacturerId.
     */
    constructor(source: Parcel) : this(
        source.readString() ?: "",
        source.readValue(Int::class.java.classLoader) as Int
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(manufacturerName)
        writeValue(manufacturerId)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ManufacturerModel> = object : Parcelable.Creator<ManufacturerModel> {
            override fun createFromParcel(source: Parcel): ManufacturerModel = ManufacturerModel(source)
            override fun newArray(size: Int): Array<ManufacturerModel?> = arrayOfNulls(size)
        }
    }

}
