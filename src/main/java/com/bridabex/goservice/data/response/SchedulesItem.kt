/*
 * Carries one schedule record that Gson fills from JSON keys and that can be passed between
 * Android components as a Parcelable. writeToParcel writes the fields in declaration order, and
 * the Parcel constructor reads them back in that same order, so both must change together.
 */
package com.bridabex.goservice.data.response

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class SchedulesItem(

	@field:SerializedName("scheduleName")
	val scheduleName: String? = null,

	@field:SerializedName("serviceProviderId")
	val serviceProviderId: Int? = null,

	@field:SerializedName("storeScheduleId")
	val storeScheduleId: Int? = null,

	@field:SerializedName("equipmentTypes")
	val equipmentTypes: List<EquipmentTypesItem>? = null,

	@field:SerializedName("storeId")
	val storeId: Int? = null,

	@field:SerializedName("serviceProviderName")
	val serviceProviderName: String? = null,

	@field:SerializedName("storeScheduleName")
	val storeScheduleName: String? = null,

	@field:SerializedName("lastWorkOrder")
	val lastWorkOrder: Int? = null,

	@field:SerializedName("nextOcurrence")
	val nextOcurrence: String? = null,

	@field:SerializedName("statusId")
	val statusId: Int? = null,

	@field:SerializedName("satelliteNumber")
	val satelliteNumber: Int? = null,

	@field:SerializedName("scheduleId")
	val scheduleId: Int? = null,

	@field:SerializedName("status")
	val status: String? = null
) : Parcelable {
	/**
	 * Each read matches the write at the same position in writeToParcel. Nullable Ints go through
	 * readValue, which returns null when null was written, and as? keeps that null instead of
	 * throwing.
	 */
	constructor(parcel: Parcel) : this(
		parcel.readString(),
		parcel.readValue(Int::class.java.classLoader) as? Int,
		parcel.readValue(Int::class.java.classLoader) as? Int,
		parcel.createTypedArrayList(EquipmentTypesItem.CREATOR),
		parcel.readValue(Int::class.java.classLoader) as? Int,
		parcel.readString(),
		parcel.readString(),
		parcel.readValue(Int::class.java.classLoader) as? Int,
		parcel.readString(),
		parcel.readValue(Int::class.java.classLoader) as? Int,
		parcel.readValue(Int::class.java.classLoader) as? Int,
		parcel.readValue(Int::class.java.classLoader) as? Int,
		parcel.readString()
	) {
	}

	/**
	 * writeValue and writeString accept null, so absent JSON fields survive the round trip as
	 * null.
	 */
	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(scheduleName)
		parcel.writeValue(serviceProviderId)
		parcel.writeValue(storeScheduleId)
		parcel.writeTypedList(equipmentTypes)
		parcel.writeValue(storeId)
		parcel.writeString(serviceProviderName)
		parcel.writeString(storeScheduleName)
		parcel.writeValue(lastWorkOrder)
		parcel.writeString(nextOcurrence)
		parcel.writeValue(statusId)
		parcel.writeValue(satelliteNumber)
		parcel.writeValue(scheduleId)
		parcel.writeString(status)
	}

	/**
	 * Zero means the parcel holds no file descriptors.
	 */
	override fun describeContents(): Int {
		return 0
	}

	/**
	 * Android finds this object through the CREATOR name. newArray returns an array of nulls that
	 * the caller fills.
	 */
	companion object CREATOR : Parcelable.Creator<SchedulesItem> {
		override fun createFromParcel(parcel: Parcel): SchedulesItem {
			return SchedulesItem(parcel)
		}

		override fun newArray(size: Int): Array<SchedulesItem?> {
			return arrayOfNulls(size)
		}
	}
}
