/*
 * Holds one equipment record that Gson fills from JSON and that Android can pass between
 * components inside a Parcel. Each property's @field:SerializedName puts the annotation on the
 * backing field, which is what Gson reads to match a JSON key. writeToParcel and the Parcel
 * constructor handle the properties in the same fixed order, so the two must be changed together.
 * The CREATOR companion is the entry point the framework uses to rebuild instances and arrays.
 */
package com.bridabex.goservice.data.response

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable and defaults to null, so a key missing from the JSON leaves that
 * property null. Because every parameter has a default, Kotlin also generates a no-argument
 * constructor. Callers must handle null on every field.
 */
data class StoreEquipmentItem(

	@field:SerializedName("pmExecutionTask")
	val pmExecutionTask: String? = null,

	@field:SerializedName("manufacturerName")
	val manufacturerName: String? = null,

	@field:SerializedName("executionDate")
	val executionDate: String? = null,

	@field:SerializedName("remainingExpiryDays")
	val remainingExpiryDays: Int? = null,

	@field:SerializedName("source")
	val source: Int? = null,

	@field:SerializedName("rightFilter")
	val rightFilter: Int? = null,

	@field:SerializedName("storeEquipmentId")
	val storeEquipmentId: Int? = null,

	@field:SerializedName("warrantyExpirationDate")
	val warrantyExpirationDate: String? = null,

	@field:SerializedName("pmExecutionNote")
	val pmExecutionNote: String? = null,

	@field:SerializedName("warrantyActiveDate")
	val warrantyActiveDate: String? = null,

	@field:SerializedName("pmExecutionDate")
	val pmExecutionDate: String? = null,

	@field:SerializedName("satelliteNumber")
	val satelliteNumber: Int? = null,

	@field:SerializedName("cannotRequestServiceReason")
	val cannotRequestServiceReason: String? = null,

	@field:SerializedName("warrantyExpired")
	val warrantyExpired: Boolean? = null,

	@field:SerializedName("equipmentModelName")
	val equipmentModelName: String? = null,

	@field:SerializedName("poPermissionDenied")
	val poPermissionDenied: Boolean? = null,

	@field:SerializedName("pmServiceRequired")
	val pmServiceRequired: Boolean? = null,

	@field:SerializedName("hasOpenWorkOrder")
	val hasOpenWorkOrder: Boolean? = null,

	@field:SerializedName("pmExecutionStatus")
	val pmExecutionStatus: Int? = null,

	@field:SerializedName("serialNumber")
	val serialNumber: String? = null,

	@field:SerializedName("equipmentTypeName")
	val equipmentTypeName: String? = null,

	@field:SerializedName("manufacturerId")
	val manufacturerId: Int? = null,

	@field:SerializedName("poSettings")
	val poSettings: Boolean? = null,

	@field:SerializedName("hasRecentClosedWorkOrder")
	val hasRecentClosedWorkOrder: Boolean? = null,

	@field:SerializedName("equipmentModelId")
	val equipmentModelId: Int? = null,

	@field:SerializedName("leftFilter")
	val leftFilter: Int? = null,

	@field:SerializedName("previousValue")
	val previousValue: Int? = null,

	@field:SerializedName("equipmentTypeId")
	val equipmentTypeId: Int? = null,

	@field:SerializedName("canRequestService")
	val canRequestService: Boolean? = null,

	@field:SerializedName("pmTaskId")
	val pmTaskId: Int? = null,

	@field:SerializedName("workOrderId")
	val workOrderId: Int? = null,

	@field:SerializedName("sourceName")
	val sourceName: String? = null,

	@field:SerializedName("equipmentModelLogo")
	val equipmentModelLogo: String? = null,

	@field:SerializedName("equipmentModelPath")
	val equipmentModelPath: String? = null,

	@field:SerializedName("nextValue")
	val nextValue: Int? = null
) : Parcelable {
	// Reads the 35 values by position, in exactly the order writeToParcel writes them, because a
	// Parcel carries no field names. For example, the fourth read must be remainingExpiryDays
	// because it is the fourth write. Any shift in order makes every later value land in the wrong
	// property. The `as? Int` and `as? Boolean` casts turn a null value, or a value of another
	// type, into null instead of throwing.
	constructor(parcel: Parcel) : this(
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readValue(Int::class.java.classLoader) as? Int,
		parcel.readValue(Int::class.java.classLoader) as? Int,
		parcel.readValue(Int::class.java.classLoader) as? Int,
		parcel.readValue(Int::class.java.classLoader) as? Int,
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readValue(Int::class.java.classLoader) as? Int,
		parcel.readString(),
		parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
		parcel.readString(),
		parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
		parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
		parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
		parcel.readValue(Int::class.java.classLoader) as? Int,
		parcel.readString(),
		parcel.readString(),
		parcel.readValue(Int::class.java.classLoader) as? Int,
		parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
		parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
		parcel.readValue(Int::class.java.classLoader) as? Int,
		parcel.readValue(Int::class.java.classLoader) as? Int,
		parcel.readValue(Int::class.java.classLoader) as? Int,
		parcel.readValue(Int::class.java.classLoader) as? Int,
		parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
		parcel.readValue(Int::class.java.classLoader) as? Int,
		parcel.readValue(Int::class.java.classLoader) as? Int,
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readValue(Int::class.java.classLoader) as? Int
	) {
	}

	// Nullable Int and Boolean properties go through writeValue, which writes a type tag before
	// the value, so a null is stored as a null tag and read back as null. Strings go through
	// writeString, which also records null. A new property must be appended here and read at the
	// same position in the Parcel constructor.
	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(pmExecutionTask)
		parcel.writeString(manufacturerName)
		parcel.writeString(executionDate)
		parcel.writeValue(remainingExpiryDays)
		parcel.writeValue(source)
		parcel.writeValue(rightFilter)
		parcel.writeValue(storeEquipmentId)
		parcel.writeString(warrantyExpirationDate)
		parcel.writeString(pmExecutionNote)
		parcel.writeString(warrantyActiveDate)
		parcel.writeString(pmExecutionDate)
		parcel.writeValue(satelliteNumber)
		parcel.writeString(cannotRequestServiceReason)
		parcel.writeValue(warrantyExpired)
		parcel.writeString(equipmentModelName)
		parcel.writeValue(poPermissionDenied)
		parcel.writeValue(pmServiceRequired)
		parcel.writeValue(hasOpenWorkOrder)
		parcel.writeValue(pmExecutionStatus)
		parcel.writeString(serialNumber)
		parcel.writeString(equipmentTypeName)
		parcel.writeValue(manufacturerId)
		parcel.writeValue(poSettings)
		parcel.writeValue(hasRecentClosedWorkOrder)
		parcel.writeValue(equipmentModelId)
		parcel.writeValue(leftFilter)
		parcel.writeValue(previousValue)
		parcel.writeValue(equipmentTypeId)
		parcel.writeValue(canRequestService)
		parcel.writeValue(pmTaskId)
		parcel.writeValue(workOrderId)
		parcel.writeString(sourceName)
		parcel.writeString(equipmentModelLogo)
		parcel.writeString(equipmentModelPath)
		parcel.writeValue(nextValue)
	}

	// Returning 0 reports that the parcel holds no file descriptors.
	override fun describeContents(): Int {
		return 0
	}

	// The companion is named CREATOR because Android looks up a static field with that name to
	// unparcel this type. createFromParcel passes the Parcel to the secondary constructor, whose
	// read order must match writeToParcel.
	companion object CREATOR : Parcelable.Creator<StoreEquipmentItem> {
		override fun createFromParcel(parcel: Parcel): StoreEquipmentItem {
			return StoreEquipmentItem(parcel)
		}

		/**
		 * The framework fills the array returned here. Every slot starts as null until then.
		 */
		override fun newArray(size: Int): Array<StoreEquipmentItem?> {
			return arrayOfNulls(size)
		}
	}
}
