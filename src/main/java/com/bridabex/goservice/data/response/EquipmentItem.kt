package com.bridabex.goservice.data.response

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * One piece of store equipment inside an equipment type of the equipment list. Every parameter
 * has a default, so Gson can use the no-argument constructor and missing keys keep the defaults.
 */
data class EquipmentItem(

	@field:SerializedName("storeEquipmentId")
	val storeEquipmentId: Int? = null,

	@field:SerializedName("serialNumber")
	val serialNumber: String? = null,

	@field:SerializedName("manufacturerId")
	val manufacturerId: Int? = null,

	@field:SerializedName("manufacturerName")
	val manufacturerName: String? = null,

	@field:SerializedName("equipmentModelName")
	val equipmentModelName: String? = null,

	@field:SerializedName("equipmentTypeName")
	val equipmentTypeName: String? = null,

	@field:SerializedName("equipmentModelPath")
	val equipmentModelPath: String? = null,

	@field:SerializedName("leftFilter")
	val leftFilter: Int? = null,

	@field:SerializedName("rightFilter")
	val rightFilter: Int? = null,

	@field:SerializedName("remainingExpiryDays")
	val remainingExpiryDays: Int = 0,

	@field:SerializedName("warrantyExpired")
	val warrantyExpired: Boolean? = null,

	@field:SerializedName("isRecentlyServiced")
	val isRecentlyServiced: Boolean = false,

	// A var: the search screen marks an item retired locally after the details screen retires it.
	@field:SerializedName("isRetired")
	var isRetired: Boolean = false
) : Parcelable {
	// Reads must mirror writeToParcel one for one. Nullable values use readValue so null survives.
	constructor(parcel: Parcel) : this(
		parcel.readValue(Int::class.java.classLoader) as? Int,
		parcel.readString(),
		parcel.readValue(Int::class.java.classLoader) as? Int,
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readValue(Int::class.java.classLoader) as? Int,
		parcel.readValue(Int::class.java.classLoader) as? Int,
		parcel.readInt(),
		parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
		parcel.readInt() == 1,
		parcel.readInt() == 1
	)

	// Same order as the Parcel constructor reads them.
	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeValue(storeEquipmentId)
		parcel.writeString(serialNumber)
		parcel.writeValue(manufacturerId)
		parcel.writeString(manufacturerName)
		parcel.writeString(equipmentModelName)
		parcel.writeString(equipmentTypeName)
		parcel.writeString(equipmentModelPath)
		parcel.writeValue(leftFilter)
		parcel.writeValue(rightFilter)
		parcel.writeInt(remainingExpiryDays)
		parcel.writeValue(warrantyExpired)
		parcel.writeInt(if (isRecentlyServiced) 1 else 0)
		parcel.writeInt(if (isRetired) 1 else 0)
	}

	// No file descriptors are written.
	override fun describeContents(): Int {
		return 0
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<EquipmentItem> = object : Parcelable.Creator<EquipmentItem> {
			override fun createFromParcel(source: Parcel): EquipmentItem = EquipmentItem(source)

			override fun newArray(size: Int): Array<EquipmentItem?> = arrayOfNulls(size)
		}
	}
}
