/*
 * Pairs a card's resource id with its billing address and card details. Gson parses it from JSON,
 * and the nested objects parcel themselves inside it.
 */
package com.bridabex.goservice.data.response

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class CardsItem(
	@field:SerializedName("resource_id")
	val resourceId: Int? = null,

	@field:SerializedName("billing_address")
	val billingAddress: BillingAddress? = null,

	@field:SerializedName("card_info")
	val cardInfo: CardInfo? = null
) : Parcelable {
	/**
	 * readValue returns the boxed Int or null, so a missing id stays null. The nested reads use
	 * each class's own loader and must follow the order that writeToParcel writes in.
	 */
	constructor(source: Parcel) : this(
			source.readValue(Int::class.java.classLoader) as Int?,
			source.readParcelable<BillingAddress>(BillingAddress::class.java.classLoader),
			source.readParcelable<CardInfo>(CardInfo::class.java.classLoader)
	)

	override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
		writeValue(resourceId)
		// writeParcelable accepts null, and the matching readParcelable then returns null.
		writeParcelable(billingAddress, 0)
		writeParcelable(cardInfo, 0)
	}

	override fun describeContents() = 0

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<CardsItem> = object : Parcelable.Creator<CardsItem> {
			override fun createFromParcel(source: Parcel): CardsItem = CardsItem(source)
			override fun newArray(size: Int): Array<CardsItem?> = arrayOfNulls(size)
		}
	}
}
