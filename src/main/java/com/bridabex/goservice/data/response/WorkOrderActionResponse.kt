package com.bridabex.goservice.data.response

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * An action the user may take on a work order; actionId holds a WorkOrderAction value.
 */
data class WorkOrderActionResponse(

	@field:SerializedName("actionId")
	val actionId: Int = 0
) : Parcelable {
	constructor(parcel: Parcel) : this(
		parcel.readInt()
	)

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeInt(actionId)
	}

	// No file descriptors are written.
	override fun describeContents(): Int {
		return 0
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<WorkOrderActionResponse> = object : Parcelable.Creator<WorkOrderActionResponse> {
			override fun createFromParcel(source: Parcel): WorkOrderActionResponse = WorkOrderActionResponse(source)

			override fun newArray(size: Int): Array<WorkOrderActionResponse?> = arrayOfNulls(size)
		}
	}
}
