package com.bridabex.goservice.data.response

import android.os.Parcel
import android.os.Parcelable

/**
 * A technician assigned to a work order. The app only carries the list along inside
 * WorkOrdersItem and reads none of its fields, so nothing is kept or parcelled.
 */
class TechnicianResponse() : Parcelable {
	@Suppress("UNUSED_PARAMETER")
	constructor(parcel: Parcel) : this()

	override fun writeToParcel(parcel: Parcel, flags: Int) {
	}

	// No file descriptors are written.
	override fun describeContents(): Int {
		return 0
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<TechnicianResponse> = object : Parcelable.Creator<TechnicianResponse> {
			override fun createFromParcel(source: Parcel): TechnicianResponse = TechnicianResponse(source)

			override fun newArray(size: Int): Array<TechnicianResponse?> = arrayOfNulls(size)
		}
	}
}
