/*
 * Carries the work order list payload mapped by Gson, with the left and right filter options and
 * all statuses, and makes it Parcelable so it can pass between Android components. The Parcel
 * constructor must read the four lists in exactly the order writeToParcel writes them.
 */
package com.bridabex.goservice.data.response

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class WorkOrdersListResponse(

	@field:SerializedName("workOrders")
	val workOrders: List<WorkOrdersItem>? = null,

	@field:SerializedName("leftFilterOptions")
	val leftFilterOptions: ArrayList<FilterModel>? = null,

	@field:SerializedName("rightFilterOptions")
	val rightFilterOptions: ArrayList<FilterModel>? = null,

	@field:SerializedName("allStatuses")
	val allStatuses: List<AllStatusesItem>? = null

) : Parcelable {
	/**
	 * A list written as null comes back as null, so missing fields stay missing after the round
	 * trip.
	 */
	constructor(source: Parcel) : this(
		source.createTypedArrayList(WorkOrdersItem.CREATOR),
		source.createTypedArrayList(FilterModel.CREATOR),
		source.createTypedArrayList(FilterModel.CREATOR),
		source.createTypedArrayList(AllStatusesItem.CREATOR)
	)

	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest.writeTypedList(workOrders)
		dest.writeTypedList(leftFilterOptions)
		dest.writeTypedList(rightFilterOptions)
		dest.writeTypedList(allStatuses)
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object {
		/**
		 * Exposed as a static field because Android looks up CREATOR by that name.
		 */
		@JvmField
		val CREATOR: Parcelable.Creator<WorkOrdersListResponse> = object : Parcelable.Creator<WorkOrdersListResponse> {
			override fun createFromParcel(source: Parcel): WorkOrdersListResponse {
				return WorkOrdersListResponse(source)
			}

			override fun newArray(size: Int): Array<WorkOrdersListResponse?> {
				return arrayOfNulls(size)
			}
		}
	}
}
