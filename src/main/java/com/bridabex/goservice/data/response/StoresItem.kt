package com.bridabex.goservice.data.response

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * A store (or satellite) the signed-in account can work with. Every parameter has a default, so
 * Kotlin also emits the no-argument constructor Gson uses, and callers can build a row from named
 * arguments only. It is saved to and restored from the prefs through Gson ("chosen_store",
 * "stores_list") and passed to StoreDetailsActivity as a Parcelable.
 */
data class StoresItem(

	@field:SerializedName("storeKey")
	val storeKey: String? = null,

	@field:SerializedName("storeNumber")
	val storeNumber: String = "",

	@field:SerializedName("satelliteNumber")
	val satelliteNumber: Int = 0,

	@field:SerializedName("storeId")
	val storeId: Int = 0,

	@field:SerializedName("accessCode")
	var accessCode: Int? = null,

	@field:SerializedName("masterAccessCode")
	val masterAccessCode: Int? = null,

	@field:SerializedName("editGoServiceSettings")
	val editGoServiceSettings: Boolean = false,

	@field:SerializedName("goServiceEnabled")
	val goServiceEnabled: Boolean? = null,

	@field:SerializedName("canRetire")
	val canRetire: Boolean? = null,

	@field:SerializedName("posSoftware")
	val posSoftware: String? = null,

	@field:SerializedName("dcName")
	val dcName: String? = null,

	@field:SerializedName("dcCode")
	val dcCode: String? = null,

	@field:SerializedName("timeZone")
	val timeZone: String? = null,

	@field:SerializedName("email")
	val email: String? = null,

	@field:SerializedName("phone")
	val phone: String? = null,

	@field:SerializedName("firstName")
	val firstName: String? = null,

	@field:SerializedName("lastName")
	val lastName: String? = null,

	// Set on the store the user picks in the list; kept when the store is saved to the prefs.
	@field:SerializedName("selected")
	var selected: Boolean = false
) : Parcelable {
	// Reads must mirror writeToParcel one for one. Nullable Int and Boolean values go through
	// readValue so null survives; non-null ones use readInt.
	constructor(parcel: Parcel) : this(
		parcel.readString(),
		parcel.readString() ?: "",
		parcel.readInt(),
		parcel.readInt(),
		parcel.readValue(Int::class.java.classLoader) as? Int,
		parcel.readValue(Int::class.java.classLoader) as? Int,
		parcel.readInt() == 1,
		parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
		parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readInt() == 1
	)

	// Same order as the Parcel constructor reads them.
	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(storeKey)
		parcel.writeString(storeNumber)
		parcel.writeInt(satelliteNumber)
		parcel.writeInt(storeId)
		parcel.writeValue(accessCode)
		parcel.writeValue(masterAccessCode)
		parcel.writeInt(if (editGoServiceSettings) 1 else 0)
		parcel.writeValue(goServiceEnabled)
		parcel.writeValue(canRetire)
		parcel.writeString(posSoftware)
		parcel.writeString(dcName)
		parcel.writeString(dcCode)
		parcel.writeString(timeZone)
		parcel.writeString(email)
		parcel.writeString(phone)
		parcel.writeString(firstName)
		parcel.writeString(lastName)
		parcel.writeInt(if (selected) 1 else 0)
	}

	// No file descriptors are written.
	override fun describeContents(): Int {
		return 0
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<StoresItem> = object : Parcelable.Creator<StoresItem> {
			override fun createFromParcel(source: Parcel): StoresItem = StoresItem(source)

			override fun newArray(size: Int): Array<StoresItem?> = arrayOfNulls(size)
		}
	}
}
