/*
 * Represents one filter option with a name, an id and a mutable selected flag. It is Parcelable so
 * that filter lists can travel inside EquipmentListResponse.
 */
package com.bridabex.goservice.data.response

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class FilterModel(@SerializedName("name") val name: String? = null,
                  @SerializedName("id") val id: Int? = null,
                  var selected: Boolean = false) : Parcelable {
    /**
     * The selected flag is stored as an int. A 1 reads back as true, and the 0 written for false
     * reads back as false. The id goes through readValue so that a null id stays null.
     */
    constructor(source: Parcel) : this(
            source.readString(),
            source.readValue(Int::class.java.classLoader) as Int?,
            1 == source.readInt()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(name)
        writeValue(id)
        writeInt((if (selected) 1 else 0))
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FilterModel> = object : Parcelable.Creator<FilterModel> {
            override fun createFromParcel(source: Parcel): FilterModel = FilterModel(source)
            override fun newArray(size: Int): Array<FilterModel?> = arrayOfNulls(size)
        }
    }
}
