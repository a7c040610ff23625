/*
 * Holds the display details of one payment card and lets the card pass between Android components
 * as a Parcelable. Gson fills the fields from JSON: annotated fields use snake_case keys, and the
 * others match their Kotlin names.
 */
package com.bridabex.goservice.data.response

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class CardInfo(
	@field:SerializedName("type_icon")
	val typeIcon: String? = null,
	val lastFourDigits: String? = null,
	val displayName: String? = null,
	val type: String? = null,
	@field:SerializedName("cardholder_name")
	val cardholderName: String? = null,
	@field:SerializedName("exp_date_month")
	val expDateMonth: String? = null,
	@field:SerializedName("exp_date_year")
	val expDateYear: String? = null) : Parcelable {
	/**
	 * Reads the seven strings in the order that writeToParcel writes them. Reordering either side
	 * would put values into the wrong fields.
	 */
	constructor(source: Parcel) : this(
			source.readString(),
			source.readString(),
			source.readString(),
			source.readString(),
			source.readString(),
			source.readString(),
			source.readString()
	)

	override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
		writeString(typeIcon)
		writeString(lastFourDigits)
		writeString(displayName)
		writeString(type)
		writeString(cardholderName)
		writeString(expDateMonth)
		writeString(expDateYear)
	}

	override fun describeContents() = 0

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<CardInfo> = object : Parcelable.Creator<CardInfo> {
			override fun createFromParcel(source: Parcel): CardInfo = CardInfo(source)
			override fun newArray(size: Int): Array<CardInfo?> = arrayOfNulls(size)
		}
	}
}
