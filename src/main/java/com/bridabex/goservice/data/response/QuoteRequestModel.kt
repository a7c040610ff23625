/*
 * Models a quote request with its cost breakdown, commission, currency, parts, note and status.
 * Gson maps it to JSON keys, and it can pass between Android components as a Parcelable.
 * writeToParcel writes the eighteen fields in constructor order. The Parcel constructor, reached
 * through CREATOR, reads them back in that same order, so the two sequences must change together.
 */
package com.bridabex.goservice.data.response

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.bridabex.goservice.data.model.PartsModel

/**
 * The money fields default to 0.0 and partsQuote to null, while quoteCurrency, the text fields,
 * the ids and canCancel must be passed explicitly.
 */
class QuoteRequestModel(
    @SerializedName("laborCost")
    var laborCost: Double = 0.00,
    @SerializedName("partsCost")
    var partsCost: Double = 0.00,
    @SerializedName("travelCost")
    var travelCost: Double = 0.00,
    @SerializedName("taxes")
    var taxes: Double = 0.00,
    @SerializedName("quoteGross")
    var quoteGross: Double = 0.00,
    @SerializedName("quoteCommissionPct")
    var quoteCommissionPct: Double = 0.00,
    @SerializedName("quoteCurrency")
    var quoteCurrency: String?,
    @SerializedName("quoteCommission")
    var quoteCommission: Double = 0.00,
    @SerializedName("quoteNet")
    var quoteNet: Double = 0.00,
    @SerializedName("partsQuote")
    var partsQuote: ArrayList<PartsModel>? = null,
    @SerializedName("note")
    var note: String,
    @SerializedName("status")
    var status: Int,
    @SerializedName("statusName")
    var statusName: String,
    @SerializedName("quoteRequestId")
    var quoteRequestId: Int,
    @SerializedName("createdBy")
    var createdBy: Int,
    @SerializedName("creationDate")
    var creationDate: String,
    @SerializedName("lastUpdated")
    var lastUpdated: String,
    @SerializedName("canCancel")
    var canCancel: Boolean
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readValue(Double::class.java.classLoader) as Double,
        parcel.readValue(Double::class.java.classLoader) as Double,
        parcel.readValue(Double::class.java.classLoader) as Double,
        parcel.readValue(Double::class.java.classLoader) as Double,
        parcel.readValue(Double::class.java.classLoader) as Double,
        parcel.readValue(Double::class.java.classLoader) as Double,
        parcel.readString(),
        parcel.readValue(Double::class.java.classLoader) as Double,
        parcel.readValue(Double::class.java.classLoader) as Double,
        parcel.createTypedArrayList(PartsModel.CREATOR),
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        1 == parcel.readInt()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(laborCost)
        dest.writeValue(partsCost)
        dest.writeValue(travelCost)
        dest.writeValue(taxes)
        dest.writeValue(quoteGross)
        dest.writeValue(quoteCommissionPct)
        dest.writeString(quoteCurrency)
        dest.writeValue(quoteCommission)
        dest.writeValue(quoteNet)
        dest.writeTypedList(partsQuote)
        dest.writeString(note)
        dest.writeInt(status)
        dest.writeString(statusName)
        dest.writeInt(quoteRequestId)
        dest.writeInt(createdBy)
        dest.writeString(creationDate)
        dest.writeString(lastUpdated)
        dest.writeInt(if (canCancel) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is where Android looks it up to
         * rebuild instances.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<QuoteRequestModel> = object : Parcelable.Creator<QuoteRequestModel> {
            override fun createFromParcel(parcel: Parcel): QuoteRequestModel {
                return QuoteRequestModel(parcel)
            }

            override fun newArray(size: Int): Array<QuoteRequestModel?> {
                return arrayOfNulls(size)
            }
        }
    }
}
