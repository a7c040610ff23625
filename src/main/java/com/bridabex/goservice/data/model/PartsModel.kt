/*
 * A Parcelable part with a name and a price, which Gson fills from the Description and Value keys
 * in either capitalisation.
 */
package com.bridabex.goservice.data.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class PartsModel(
    @SerializedName(value = "Description", alternate = ["description"])
    var name: String?,
    @SerializedName(value = "Value", alternate = ["value"])
    var price: Double?) : Parcelable {

    /**
     * Reads the name and then the price in write order, and the safe cast leaves the price null
     * when a null was written.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readValue(Double::class.java.classLoader) as? Double) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeValue(price)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR makes it the static creator field that Android looks up.
     */
    companion object CREATOR : Parcelable.Creator<PartsModel> {
        override fun createFromParcel(parcel: Parcel): PartsModel {
            return PartsModel(parcel)
        }

        override fun newArray(size: Int): Array<PartsModel?> {
            return arrayOfNulls(size)
        }
    }
}
