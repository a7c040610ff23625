package com.bridabex.goservice.data.response

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * A picture attached to a work order. It is Parcelable so it can be passed to the full screen
 * image viewer and inside WorkOrdersItem.
 */
data class WorkOrderAttachmentsItem(

	@field:SerializedName("path")
	val path: String? = null
) : Parcelable {
	constructor(parcel: Parcel) : this(
		parcel.readString()
	)

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(path)
	}

	// No file descriptors are written.
	override fun describeContents(): Int {
		return 0
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<WorkOrderAttachmentsItem> = object : Parcelable.Creator<WorkOrderAttachmentsItem> {
			override fun createFromParcel(source: Parcel): WorkOrderAttachmentsItem = WorkOrderAttachmentsItem(source)

			override fun newArray(size: Int): Array<WorkOrderAttachmentsItem?> = arrayOfNulls(size)
		}
	}
}
