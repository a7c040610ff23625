/*
 * Holds one equipment record with its store, service provider, warranty, work orders, diagnostic
 * fees and purchase-order flags, and makes it Parcelable so it can be passed between Android
 * components. writeToParcel writes the fields in declaration order, and the Parcel constructor
 * reads them back in that same order with matching read calls, so the two lists must stay aligned
 * position by position. Reading starts from CREATOR, which calls the Parcel constructor.
 * ownerMustApprovePo combines the poPermissionDenied flag with a role check on SharedPreferences.
 */
package com.bridabex.goservice.data.response

import android.content.SharedPreferences
import android.os.Parcel
import android.os.Parcelable
import com.bridabex.goservice.utils.UserUtils

/**
 * Most fields are nullable and default to null. Non-null flags default to false, counts and fees
 * to 0 or 0.0, and equipmentTypeId to -1. storeEquipmentId, serialNumber and canRequestService are
 * var, so they can be changed after construction.
 */
data class EquipmentDetailsResponse(

	val storeNumber: String? = null,

	val storeCityName : String? = null,

	val serviceProviderId : Int? = null,

	val supportState: String? = null,

	val manufacturerName: String? = null,

	val supportPhone: String? = null,

	val remainingExpiryDays: Int = 0,

	val isUrgentService : Boolean = false,

	val isActive : Boolean = false,

	val hasRecentClosedWorkOrder : Boolean = false,

	val hasOpenWorkOrder : Boolean = false,

	val serviceProviderName: String? = null,

	val rightFilter: Int? = null,

	var storeEquipmentId: Int? = null,

	val warrantyExpirationDate: String? = null,

	val warrantyActiveDate: String? = null,

	val serviceProviderLogoPath : String? = null,

	val warrantyExpired : Boolean = false,

	val equipmentModelName: String? = null,

	val equipmentModelDescription: String? = null,

	val supportName: String? = null,

	val isRecentlyServiced: Boolean? = null,

	var serialNumber: String? = null,

	val equipmentTypeName: String? = null,

	val serviceProviderPhone : String? = null,

	val serviceProviderEmail : String? = null,

	val serviceProviderCity: String? = null,

	val storeStateName: String? = null,

	val manufacturerId: Int? = null,

	val serviceProviderLogo : String? = null,

	val equipmentModelId: Int? = null,

	val storeId: Int? = null,

	val leftFilter: Int? = null,

	val serviceProviderState: String? = null,

	val equipmentTypeId: Int = -1,

	val supportEmail: String? = null,

	val assignedWorkOrders: List<WorkOrdersItem>? = null,

	var canRequestService: Boolean = false,

	val storeAddress: String? = null,

	val serviceProviderStreet: String? = null,

	val isCritical: Boolean = false,

	val isRetired: Boolean = false,

	val supportCity: String? = null,

	val equipmentModelLogo : String? = null,

	val equipmentModelPath : String? = null,

	val diagnosticFeeUS : Double = 0.0,

	val diagnosticFeeCAN : Double = 0.0,

	val diagnosticFeeToUse : Double = 0.0,

	val diagnosticFeeTotal : Double = 0.0,

	val diagnosticFeeCommission : Double = 0.0,

	val diagnosticFeeCommissionPct : Double = 0.0,

	val currency : String? = "$",
	val cannotRequestServiceReason : String? = "",

	val hasRecentClosedWorkOrderMessage : String? = "",

	val hasOpenWorkOrderMessage : String? = "",

	val qrCodePath : String? = null,

	val qrCodePDFPath : String? = null,

	val poSettings : Boolean = false,

	val poPermissionDenied : Boolean = false

):Parcelable{
	// Each read matches the write at the same position in writeToParcel. Booleans stored as 1/0
	// come back by comparing with 1: a true hasOpenWorkOrder is written as 1, and readInt() == 1
	// gives true again. Nullable Ints use readValue so a written null stays null instead of
	// becoming 0.
	constructor(parcel: Parcel) : this(
		parcel.readString(),
		parcel.readString(),
		parcel.readValue(Int::class.java.classLoader) as Int?,
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readInt(),
		parcel.readValue(Boolean::class.java.classLoader) as Boolean,
		parcel.readInt() == 1,
		parcel.readInt() == 1,
		parcel.readInt() == 1,
		parcel.readString(),
		parcel.readValue(Int::class.java.classLoader) as Int?,
		parcel.readValue(Int::class.java.classLoader) as Int?,
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readInt() == 1,
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readValue(Boolean::class.java.classLoader) as Boolean?,
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readValue(Int::class.java.classLoader) as Int?,
		parcel.readString(),
		parcel.readValue(Int::class.java.classLoader) as Int?,
		parcel.readValue(Int::class.java.classLoader) as Int?,
		parcel.readValue(Int::class.java.classLoader) as Int?,
		parcel.readString(),
		parcel.readValue(Int::class.java.classLoader) as Int,
		parcel.readString(),
		parcel.createTypedArrayList(WorkOrdersItem.CREATOR),
		parcel.readInt() == 1,
		parcel.readString(),
		parcel.readString(),
		parcel.readInt() == 1,
		parcel.readInt() == 1,
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readDouble(),
		parcel.readDouble(),
		parcel.readDouble(),
		parcel.readDouble(),
		parcel.readDouble(),
		parcel.readDouble(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readString(),
		parcel.readInt() == 1,
		parcel.readInt() == 1
	) {
	}

	// flags is not used. Adding, removing or reordering a write without the same change in the
	// Parcel constructor shifts every later read onto the wrong field.
	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(storeNumber)
		parcel.writeString(storeCityName)
		parcel.writeValue(serviceProviderId)
		parcel.writeString(supportState)
		parcel.writeString(manufacturerName)
		parcel.writeString(supportPhone)
		parcel.writeInt(remainingExpiryDays)
		// isUrgentService is written with writeValue, a tagged boxed value, unlike the 1/0 ints
		// used for the other flags. The constructor uses readValue here to match.
		parcel.writeValue(isUrgentService)
		parcel.writeInt(if (isActive) 1 else 0)
		parcel.writeInt(if (hasRecentClosedWorkOrder) 1 else 0)
		parcel.writeInt(if (hasOpenWorkOrder) 1 else 0)
		parcel.writeString(serviceProviderName)
		// writeValue keeps the difference between null and 0 for nullable Ints, which writeInt
		// cannot.
		parcel.writeValue(rightFilter)
		parcel.writeValue(storeEquipmentId)
		parcel.writeString(warrantyExpirationDate)
		parcel.writeString(warrantyActiveDate)
		parcel.writeString(serviceProviderLogoPath)
		parcel.writeInt(if (warrantyExpired) 1 else 0)
		parcel.writeString(equipmentModelName)
		parcel.writeString(equipmentModelDescription)
		parcel.writeString(supportName)
		// isRecentlyServiced is a nullable Boolean, so writeValue is used to keep a null value.
		parcel.writeValue(isRecentlyServiced)
		parcel.writeString(serialNumber)
		parcel.writeString(equipmentTypeName)
		parcel.writeString(serviceProviderPhone)
		parcel.writeString(serviceProviderEmail)
		parcel.writeString(serviceProviderCity)
		parcel.writeString(storeStateName)
		parcel.writeValue(manufacturerId)
		parcel.writeString(serviceProviderLogo)
		parcel.writeValue(equipmentModelId)
		parcel.writeValue(storeId)
		parcel.writeValue(leftFilter)
		parcel.writeString(serviceProviderState)
		// equipmentTypeId is non-null but written with writeValue, so the constructor must read it
		// with readValue and cast it to Int.
		parcel.writeValue(equipmentTypeId)
		parcel.writeString(supportEmail)
		// Each WorkOrdersItem is written by its own writeToParcel. The constructor rebuilds the
		// list with WorkOrdersItem.CREATOR, and a null list comes back as null.
		parcel.writeTypedList(assignedWorkOrders)
		parcel.writeInt(if (canRequestService) 1 else 0)
		parcel.writeString(storeAddress)
		parcel.writeString(serviceProviderStreet)
		parcel.writeInt(if (isCritical) 1 else 0)
		parcel.writeInt(if (isRetired) 1 else 0)
		parcel.writeString(supportCity)
		parcel.writeString(equipmentModelLogo)
		parcel.writeString(equipmentModelPath)
		parcel.writeDouble(diagnosticFeeUS)
		parcel.writeDouble(diagnosticFeeCAN)
		parcel.writeDouble(diagnosticFeeToUse)
		parcel.writeDouble(diagnosticFeeTotal)
		parcel.writeDouble(diagnosticFeeCommission)
		parcel.writeDouble(diagnosticFeeCommissionPct)
		parcel.writeString(currency)
		parcel.writeString(cannotRequestServiceReason)
		parcel.writeString(hasRecentClosedWorkOrderMessage)
		parcel.writeString(hasOpenWorkOrderMessage)
		parcel.writeString(qrCodePath)
		parcel.writeString(qrCodePDFPath)
		parcel.writeInt(if (poSettings) 1 else 0)
		parcel.writeInt(if (poPermissionDenied) 1 else 0)
	}

	// Partners never need owner approval. For any other user the result is just
	// poPermissionDenied: a non-partner with poPermissionDenied true gets true.
	fun ownerMustApprovePo(prefs: SharedPreferences): Boolean {
		return if (UserUtils.isPartner(prefs)) false else poPermissionDenied
	}

	// Returning 0 declares that the parcel contents hold no file descriptors.
	override fun describeContents(): Int {
		return 0
	}

	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<EquipmentDetailsResponse> = object : Parcelable.Creator<EquipmentDetailsResponse> {
			override fun createFromParcel(source: Parcel): EquipmentDetailsResponse {
				return EquipmentDetailsResponse(source)
			}

			// Gives an array of the requested size with every slot null, for the framework to
			// fill.
			override fun newArray(size: Int): Array<EquipmentDetailsResponse?> {
				return arrayOfNulls(size)
			}
		}
	}
}
