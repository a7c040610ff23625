/*
 * Carries one equipment type, read by Gson from JSON keys named in the annotations, and implements
 * Parcelable so it can travel in an Android Parcel. Every field is nullable and defaults to null.
 * The secondary constructor rebuilds the object from a Parcel that writeToParcel filled, so both
 * must handle the fields in the same order.
 */
package com.bridabex.goservice.data.response

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class PMEquipmentTypesItem(

	@SerializedName("isUrgent")
	val isUrgent: Boolean? = null,

	@SerializedName("isActive")
	val isActive: Boolean? = null,

	@SerializedName("previousValue")
	val previousValue: Int? = null,

	@SerializedName("activeManufacturerCount")
	val activeManufacturerCount: Int? = null,

	@SerializedName("equipmentTypeId")
	val equipmentTypeId: Int? = null,

	@SerializedName("canRequestService")
	val canRequestService: Boolean? = null,

	@SerializedName("numOfStoreEquipment")
	val numOfStoreEquipment: Int? = null,

	@SerializedName("cannotRequestServiceReason")
	val cannotRequestServiceReason: String? = null,

	@SerializedName("name")
	val name: String? = null,

	@SerializedName("isCritical")
	val isCritical: Boolean? = null,

	@SerializedName("rowIndex")
	val rowIndex: Int? = null,

	@SerializedName("nextValue")
	val nextValue: Int? = null,

	@SerializedName("retiredManufacturerCount")
	val retiredManufacturerCount: Int? = null,

	@SerializedName("storeEquipment")
	val storeEquipment: List<StoreEquipmentItem?>? = null
): Parcelable {
	/**
	 * Reads fields in exactly the order writeToParcel writes them; a mismatch would put values
	 * into the wrong fields, where the as? casts quietly turn them to null.
	 */
	constructor(parcel: Parcel) : this(
		parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
		parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
		parcel.readValue(Int::class.java.classLoader) as? Int,
		parcel.readValue(Int::class.java.classLoader) as? Int,
		parcel.readValue(Int::class.java.classLoader) as? Int,
		parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
		parcel.readValue(Int::class.java.classLoader) as? Int,
		parcel.readString(),
		parcel.readString(),
		parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
		parcel.readValue(Int::class.java.classLoader) as? Int,
		parcel.readValue(Int::class.java.classLoader) as? Int,
		parcel.readValue(Int::class.java.classLoader) as? Int,
		parcel.createTypedArrayList(StoreEquipmentItem)) {
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		// writeValue stores a type tag with each value, so null Booleans and Ints come back as
		// null rather than false or 0.
		parcel.writeValue(isUrgent)
		parcel.writeValue(isActive)
		parcel.writeValue(previousValue)
		parcel.writeValue(activeManufacturerCount)
		parcel.writeValue(equipmentTypeId)
		parcel.writeValue(canRequestService)
		parcel.writeValue(numOfStoreEquipment)
		parcel.writeString(cannotRequestServiceReason)
		parcel.writeString(name)
		parcel.writeValue(isCritical)
		parcel.writeValue(rowIndex)
		parcel.writeValue(nextValue)
		parcel.writeValue(retiredManufacturerCount)
		// Each element goes through StoreEquipmentItem's own Parcelable code; a null list comes
		// back as null from createTypedArrayList.
		parcel.writeTypedList(storeEquipment)
	}

	override fun describeContents(): Int {
		return 0
	}

	/**
	 * Android looks up the Parcelable creator through the static field named CREATOR, which this
	 * companion name provides.
	 */
	companion object CREATOR : Parcelable.Creator<PMEquipmentTypesItem> {
		override fun createFromParcel(parcel: Parcel): PMEquipmentTypesItem {
			return PMEquipmentTypesItem(parcel)
		}

		override fun newArray(size: Int): Array<PMEquipmentTypesItem?> {
			return arrayOfNulls(size)
		}
	}
}
