/*
 * Holds one equipment model entry that Gson fills from JSON, with every field optional and null
 * when missing, and lets it pass between Android components as a Parcelable. The Parcel
 * constructor and writeToParcel must handle the fields in the same order, and CREATOR rebuilds
 * instances through that constructor. ownerMustApprovePo combines the model's poPermissionDenied
 * flag with the user's partner status read from SharedPreferences.
 */
package com.bridabex.goservice.data.response

import android.content.SharedPreferences
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.bridabex.goservice.utils.UserUtils

data class RequestServicingEquipmentModelsItem(
    @SerializedName("equipmentTypeId") val equipmentTypeId: Int? = null,
    @SerializedName("equipmentModelId") val equipmentModelId: Int? = null,
    @SerializedName("equipmentModelName") val equipmentModelName: String? = null,
    @SerializedName("equipmentModelLogo") val equipmentModelLogo: String? = null,
    @SerializedName("equipmentModelPath") val equipmentModelPath: String? = null,
    @SerializedName("manufacturerId") val manufacturerId: Int? = null,
    @SerializedName("manufacturerName") val manufacturerName: String? = null,
    @SerializedName("hasRecentClosedWorkOrder") val hasRecentClosedWorkOrder: Boolean? = null,
    @SerializedName("hasOpenWorkOrder") val hasOpenWorkOrder: Boolean? = null,
    @SerializedName("poSettings") val poSettings: Boolean? = null,
    @SerializedName("poPermissionDenied") val poPermissionDenied: Boolean? = null,
    @SerializedName("storeEquipment") val storeEquipment: List<EquipmentDetailsResponse>? = null
) : Parcelable {
    /**
     * Reads values in exactly the order writeToParcel writes them. readValue keeps nulls for the
     * boxed Int and Boolean fields, and as? turns a value of the wrong type into null instead of
     * throwing.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString(),
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.createTypedArrayList(EquipmentDetailsResponse.CREATOR)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(equipmentTypeId)
        parcel.writeValue(equipmentModelId)
        parcel.writeString(equipmentModelName)
        parcel.writeString(equipmentModelLogo)
        parcel.writeString(equipmentModelPath)
        parcel.writeValue(manufacturerId)
        parcel.writeString(manufacturerName)
        parcel.writeValue(hasRecentClosedWorkOrder)
        parcel.writeValue(hasOpenWorkOrder)
        parcel.writeValue(poSettings)
        parcel.writeValue(poPermissionDenied)
        // A null list is written as a negative length, which createTypedArrayList reads back as
        // null.
        parcel.writeTypedList(storeEquipment)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RequestServicingEquipmentModelsItem> {
        override fun createFromParcel(parcel: Parcel): RequestServicingEquipmentModelsItem {
            return RequestServicingEquipmentModelsItem(parcel)
        }

        override fun newArray(size: Int): Array<RequestServicingEquipmentModelsItem?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Returns true only for a non-partner whose poPermissionDenied is true. For example, a
     * non-partner with poPermissionDenied null gets false, and a partner always gets false.
     */
    fun ownerMustApprovePo(prefs: SharedPreferences): Boolean {
        // Null counts like false here, so only an explicit true denies.
        val modelSettingsAllowPo = poPermissionDenied != true
        val isPartner = UserUtils.isPartner(prefs)
        return !isPartner && !modelSettingsAllowPo
    }

}
