/*
 * Holds a billing address as seven nullable strings, reading snake_case keys for the phone number
 * and zip code, and flattens it into a Parcel for passing between Android components.
 */
package com.bridabex.goservice.data.response

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class BillingAddress(

	val country: String? = null,

	val city: String? = null,

	val street: String? = null,

	@SerializedName("phone_number")
	val phoneNumber: String? = null,

	val state: String? = null,

	val email: String? = null,

	@SerializedName("zip_code")
	val zipCode: String? = null
) : Parcelable {

	/**
	 * Reads by position in the exact order that writeToParcel writes; reordering either side would
	 * silently move values into the wrong fields, so that city could land in country.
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

	override fun describeContents() = 0

	override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
		writeString(country)
		writeString(city)
		writeString(street)
		writeString(phoneNumber)
		writeString(state)
		writeString(email)
		writeString(zipCode)
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<BillingAddress> = object : Parcelable.Creator<BillingAddress> {
			override fun createFromParcel(source: Parcel): BillingAddress = BillingAddress(source)
			override fun newArray(size: Int): Array<BillingAddress?> = arrayOfNulls(size)
		}
	}
}
