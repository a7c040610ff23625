/*
 * Pairs a status name with an optional numeric id, read from JSON keys, and can be passed between
 * Android components as a Parcel.
 */
package com.bridabex.goservice.data.response

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class AllStatusesItem(

	@SerializedName("name")
	val name: String? = null,

	@SerializedName("id")
	val id: Int? = null
): Parcelable {

	/**
	 * Reads in the same order that writeToParcel writes: the name first, then the id as a boxed
	 * value so that a null id survives the round trip.
	 */
	constructor(source: Parcel) : this(
		source.readString(),
		source.readValue(Int::class.java.classLoader) as Int?
	)

	override fun describeContents() = 0

	override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
		writeString(name)
		writeValue(id)
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<AllStatusesItem> = object : Parcelable.Creator<AllStatusesItem> {
			override fun createFromParcel(source: Parcel): AllStatusesItem = AllStatusesItem(source)
			override fun newArray(size: Int): Array<AllStatusesItem?> = arrayOfNulls(size)
		}
	}
}
