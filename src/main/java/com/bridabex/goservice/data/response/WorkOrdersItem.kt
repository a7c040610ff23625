/*
 * Holds one work order as the server sends it, mapped from JSON keys by the Gson field
 * annotations, and carries it between Android components as a Parcelable. The status helpers read
 * the server's action list (`workOrderActions`), the quote requests and the user's role from
 * SharedPreferences to decide what the user can do next. `isAwaitingAction(prefs)` combines the
 * acceptance, confirmation and review checks. Parcelling writes every field in one fixed order and
 * reads them back in that order through a secondary constructor. The order in both must match the
 * primary constructor's parameter order.
 */
package com.bridabex.goservice.data.response

import android.content.SharedPreferences
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.bridabex.goservice.data.enums.WorkOrderAction
import com.bridabex.goservice.data.enums.WorkOrderType
import com.bridabex.goservice.utils.UserUtils

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor. Non-obvious
 * defaults include `workOrderId` -1, `currency` "$", `internalTrackingNumber` "NA", `displayText`
 * "WO" and a repair `workOrderType`. Only `status`, the action and attachment lists,
 * `statusMessage`, `equipmentModelDescription` and `ratingDescription` are `var`. Every other
 * field is fixed after construction.
 */
data class WorkOrdersItem(

	@field:SerializedName("isUrgent")
	val isUrgent: Boolean = false,

	@field:SerializedName("storeNumber")
	val storeNumber: String? = null,

	@field:SerializedName("serviceProviderName")
	val serviceProviderName: String? = null,

	@field:SerializedName("serviceProviderStreet")
	val serviceProviderStreet: String? = null,

	@field:SerializedName("serviceProviderState")
	val serviceProviderState: String? = null,

	@field:SerializedName("serviceProviderCity")
	val serviceProviderCity: String? = null,

	@field:SerializedName("serviceProviderPhone")
	val serviceProviderPhone: String? = null,

	@field:SerializedName("serviceProviderEmail")
	val serviceProviderEmail: String? = null,

	@field:SerializedName("serviceProviderLogoPath")
	val serviceProviderLogoPath: String? = null,

	@field:SerializedName("currency")
	val currency: String = "$",

	@field:SerializedName("canCancelWorkOrder")
	val canCancelWorkOrder: Boolean = false,

	@field:SerializedName("isAwaitingAction")
	val isAwaitingAction: Boolean? = null,

	@field:SerializedName("manufacturerName")
	val manufacturerName: String? = null,

	@field:SerializedName("statusName")
	val statusName: String? = null,

	@field:SerializedName("description")
	val description: String? = null,

	@field:SerializedName("source")
    val source: Int? = null,

	@field:SerializedName("title")
	val title: String? = null,

	@field:SerializedName("rating")
	val rating: Int = 0,

	@field:SerializedName("address1")
	val address1: String? = null,

	@field:SerializedName("city")
	val city: String? = "",

	@field:SerializedName("stateCode")
	val stateCode: String? = "",

	@field:SerializedName("stateName")
	val stateName: String? = "",

	@field:SerializedName("phone")
	val phone: String? = null,

	@field:SerializedName("zip")
	val zip: String? = "",

	@field:SerializedName("country")
	val country: String? = null,

	@field:SerializedName("facilityName")
	val facilityName: String? = null,

	@field:SerializedName("lastActionTime")
	val lastActionTime: String? = null,

	@field:SerializedName("latitude")
    val latitude: Double? = null,

	@field:SerializedName("longitude")
    val longitude: Double? = null,

	@field:SerializedName("complaintTypeName")
	val complaintTypeName: String? = null,

	@field:SerializedName("storeEquipmentId")
    val storeEquipmentId: Int? = null,

	@field:SerializedName("warrantyExpirationDate")
	val warrantyExpirationDate: String? = null,

	@field:SerializedName("warrantyActiveDate")
	val warrantyActiveDate: String? = null,

	@field:SerializedName("satelliteNumber")
    val satelliteNumber: Int? = null,

	@field:SerializedName("contactNumber")
    val contactNumber: String? = null,

	@field:SerializedName("equipmentModelName")
	val equipmentModelName: String? = null,

	@field:SerializedName("scheduleFrom")
	val scheduleFrom: String? = null,

	@field:SerializedName("amount")
    val amount: Double = 0.0,

	@field:SerializedName("latestAdditionalQuote")
    val latestAdditionalQuote: Double = 0.0,

	@field:SerializedName("latestLaborCost")
    val latestLaborCost: Double = 0.0,

	@field:SerializedName("latestPartsCost")
    val latestPartsCost: Double = 0.0,

	@field:SerializedName("latestTravelCost")
    val latestTravelCost: Double = 0.0,

	@field:SerializedName("equipmentTypeName")
	val equipmentTypeName: String? = null,

	@field:SerializedName("serialNumber")
    val serialNumber: String? = null,

	@field:SerializedName("contactEmail")
    val contactEmail: String? = null,

	@field:SerializedName("additionalQuote")
    val additionalQuote: Double? = null,

	@field:SerializedName("latestAdditionalQuoteCommission")
    val latestAdditionalQuoteCommission: Double = 0.0,

	@field:SerializedName("latestAdditionalQuoteGross")
    val latestAdditionalQuoteGross: Double = 0.0,

	@field:SerializedName("latestTaxes")
    val latestTaxes: Double = 0.0,

	@field:SerializedName("diagnosticFeeCommissionPct")
    val diagnosticFeeCommissionPct: Double = 0.0,

	@field:SerializedName("contactName")
    val contactName: String? = null,

	@field:SerializedName("creationDate")
    val creationDate: String? = null,

	@field:SerializedName("leftFilter")
    val leftFilter: Int? = null,

	@field:SerializedName("storeId")
    val storeId: Int? = null,

	@field:SerializedName("complaintTypeId")
    val complaintTypeId: Int? = null,

	@field:SerializedName("equipmentTypeId")
    val equipmentTypeId: Int? = null,

	@field:SerializedName("modifiedDate")
    val modifiedDate: String? = null,

	@field:SerializedName("actionNote")
	val actionNote: String? = null,

	@field:SerializedName("workOrderId")
    val workOrderId: Int = -1,

	@field:SerializedName("actions")
	val actions: List<Int?>? = null,

	@field:SerializedName("scheduleTo")
    val scheduleTo: String? = null,

	@field:SerializedName("internalTrackingNumber")
	val internalTrackingNumber: String? = "NA",

	@field:SerializedName("equipmentModelPath")
	val equipmentModelPath: String? = null,

	@field:SerializedName("status")
	var status: Int? = null,

	@field:SerializedName("workOrderActions")
	var workOrderActions: List<WorkOrderActionResponse>? = null,

	@field:SerializedName("withWorkOrderAttachments")
	var withWorkOrderAttachments: List<WorkOrderAttachmentsItem>? = null,

	@field:SerializedName("statusMessage")
	var statusMessage: String? = null,

	@field:SerializedName("equipmentModelDescription")
    var equipmentModelDescription: String? = null,

	@field:SerializedName("ratingDescription")
    var ratingDescription: String? = null,

	@field:SerializedName("quoteRequests")
    val quoteRequests: ArrayList<QuoteRequestModel?>? = null,

	@field:SerializedName("hasOpenRequests")
    val hasOpenRequests: Boolean = false,

	@field:SerializedName("workOrderType")
    val workOrderType: Int = WorkOrderType.RepairWO.value,

	@field:SerializedName("displayText")
	val displayText: String? = "WO",

	@field:SerializedName("assignedTechnicians")
    val assignedTechnicians: List<TechnicianResponse?>? = null,

	@field:SerializedName("pmEquipmentTypes")
    val pmEquipmentTypes: ArrayList<PMEquipmentTypesItem>? = null,

	@field:SerializedName("numOfCompletedTasks")
    val numOfCompletedTasks: Int = 0,

	@field:SerializedName("canEditWorkLog")
    val canEditWorkLog: Boolean = false,

	@field:SerializedName("poSettings")
    val poSettings: Boolean = false,

	@field:SerializedName("poPermissionDenied")
    val poPermissionDenied: Boolean = false


) : Parcelable {
    // The server flag alone is not enough: a null or false `isAwaitingAction` short-circuits to
    // false. For example, with the flag true, no quote requests, and both Satisfied and
    // Unsatisfied actions present, the second branch makes this true.
    fun isAwaitingAction(prefs: SharedPreferences): Boolean =
        isAwaitingAction == true && when {
            isAwaitingAcceptance() -> true
            isAwaitingConfirmation() -> true
            // Only users for whom `canEditSettings` holds reach true here. Other users with the
            // same Accept/Reject actions fall to false.
            isAwaitingReview(prefs) -> true
            else -> false
        }

    // A null list counts as zero requests. Null entries inside the list still count toward the
    // size.
    fun isAwaitingAcceptance(): Boolean {
        val requests = quoteRequests?.size ?: 0
        return requests > 0
    }

    // Both the Satisfied and Unsatisfied action ids must be present. Either one alone gives false.
    fun isAwaitingConfirmation() =
        containsAction(WorkOrderAction.Satisfied) &&
                containsAction(WorkOrderAction.Unsatisfied)

    // The server's `canCancelWorkOrder` field is not consulted. Cancelling is allowed either by an
    // explicit Cancel action or by a review that the current user cannot perform themselves.
    fun canCancel(prefs: SharedPreferences) =
        containsAction(WorkOrderAction.Cancel) || isPendingReview(prefs)

    // Needs the Accept and Reject actions together and a user who can edit settings. Feeds
    // `isAwaitingAction`.
    fun isAwaitingReview(prefs: SharedPreferences) = containsAction(WorkOrderAction.Accept)
            && containsAction(WorkOrderAction.Reject) && UserUtils.canEditSettings(prefs)

    // Same action pair as `isAwaitingReview` but with the role test negated. For any given prefs,
    // at most one of the two is true, and exactly one is true when both actions are present.
    fun isPendingReview(prefs: SharedPreferences) = containsAction(WorkOrderAction.Accept)
            && containsAction(WorkOrderAction.Reject) && !UserUtils.canEditSettings(prefs)

    // Partners never need owner approval. For everyone else, the result is exactly the server's
    // `poPermissionDenied` flag.
    fun ownerMustApprovePo(prefs: SharedPreferences) = if (UserUtils.isPartner(prefs)) false
    else poPermissionDenied == true

    // Helper function to check if a specific action is available
    private fun containsAction(action: WorkOrderAction): Boolean {
        // Compares each response's `actionId` with the enum's numeric value. A null action list
        // and an empty list both give false.
        return this.workOrderActions?.any { it.actionId == action.value } ?: false
    }

    // A rating of 0 counts as no rating, so a description without a non-zero rating is not
    // feedback.
    fun hasFeedback(): Boolean = ratingDescription != null && rating != 0

    fun hasRetry(): Boolean {
        // Same test as `containsAction(WorkOrderAction.Retry)`, written inline.
        return this.workOrderActions?.any { it.actionId == WorkOrderAction.Retry.value} ?: false
    }

    fun getPMEquipmentTypes(): String?{
        // Joins the type names with a comma and space, so two types named A and B give "A, B". A
        // null list gives null, and an empty list gives an empty string.
        return this.pmEquipmentTypes?.map { it.name }?.joinToString(", ")
    }

    fun getTotalNbOfTasks(): Int{
        // Counts the store equipment entries across all PM equipment types, treating a null
        // equipment list as zero. Types holding 3 entries and null give 3. A null
        // `pmEquipmentTypes` gives 0.
        return this.pmEquipmentTypes?.sumOf{ it.storeEquipment?.size ?: 0 } ?: 0
    }

    fun getRelatedEquipment(): List<StoreEquipmentItem?>?{
        // Flattens every type's equipment into one list, skipping null equipment lists. Unlike the
        // count, this returns null when `pmEquipmentTypes` itself is null.
        return this.pmEquipmentTypes?.flatMap { it.storeEquipment ?: emptyList() }
    }

    // Arguments are positional, so each read must line up with both the matching write in
    // `writeToParcel` and the primary constructor's parameter order. Inserting, removing or
    // reordering a field in one place without the other two shifts every later value. The non-null
    // casts such as `as Double` hold only because the matching fields are non-null and so are
    // never written as null. `currency` falls back to "$" when the parcel holds null. `actions` is
    // always rebuilt into a fresh non-null ArrayList.
    constructor(source: Parcel) : this(
        1 == source.readInt(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString() ?: "$",
        source.readValue(Boolean::class.java.classLoader) as Boolean,
        source.readValue(Boolean::class.java.classLoader) as Boolean?,
        source.readString(),
        source.readString(),
        source.readString(),
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readString(),
        source.readInt(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readValue(Double::class.java.classLoader) as Double?,
        source.readValue(Double::class.java.classLoader) as Double?,
        source.readString(),
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readString(),
        source.readString(),
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readString(),
        source.readString(),
        source.readString(),
        source.readValue(Double::class.java.classLoader) as Double,
        source.readValue(Double::class.java.classLoader) as Double,
        source.readValue(Double::class.java.classLoader) as Double,
        source.readValue(Double::class.java.classLoader) as Double,
        source.readValue(Double::class.java.classLoader) as Double,
        source.readString(),
        source.readString(),
        source.readString(),
        source.readValue(Double::class.java.classLoader) as Double?,
        source.readValue(Double::class.java.classLoader) as Double,
        source.readValue(Double::class.java.classLoader) as Double,
        source.readValue(Double::class.java.classLoader) as Double,
        source.readValue(Double::class.java.classLoader) as Double,
        source.readString(),
        source.readString(),
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readString(),
        source.readString(),
        source.readValue(Int::class.java.classLoader) as Int,
        ArrayList<Int?>().apply { @Suppress("UNCHECKED_CAST") source.readList(this as MutableList<Any?>, Int::class.java.classLoader) },
        source.readString(),
        source.readString(),
        source.readString(),
        source.readValue(Int::class.java.classLoader) as Int?,
        source.createTypedArrayList(WorkOrderActionResponse.CREATOR),
        source.createTypedArrayList(WorkOrderAttachmentsItem.CREATOR),
        source.readString(),
        source.readString(),
        source.readString(),
        source.createTypedArrayList(QuoteRequestModel.CREATOR),
        source.readValue(Boolean::class.java.classLoader) as Boolean,
        source.readValue(Int::class.java.classLoader) as Int,
        source.readString(),
        source.createTypedArrayList(TechnicianResponse.CREATOR),
        source.createTypedArrayList(PMEquipmentTypesItem.CREATOR),
        source.readInt(),
        source.readValue(Boolean::class.java.classLoader) as Boolean,
        source.readValue(Boolean::class.java.classLoader) as Boolean,
        source.readValue(Boolean::class.java.classLoader) as Boolean
    )

    // Zero means the parcel carries no special objects such as file descriptors.
    override fun describeContents() = 0

    // Every field is written here in the same order the Parcel constructor reads it. Nullable
    // primitives use `writeValue`, which stores a type tag so null survives the round trip.
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        // Encoded as 1 or 0, matching the `1 == source.readInt()` read.
        writeInt((if (isUrgent) 1 else 0))
        writeString(storeNumber)
        writeString(serviceProviderName)
        writeString(serviceProviderStreet)
        writeString(serviceProviderState)
        writeString(serviceProviderCity)
        writeString(serviceProviderPhone)
        writeString(serviceProviderEmail)
        writeString(serviceProviderLogoPath)
        // May be written as null only if something constructs the item with a null value. The
        // reader then substitutes "$".
        writeString(currency)
        writeValue(canCancelWorkOrder)
        writeValue(isAwaitingAction)
        writeString(manufacturerName)
        writeString(statusName)
        writeString(description)
        writeValue(source)
        writeString(title)
        // A plain `writeInt`, paired with `readInt`, because `rating` is non-null.
        writeInt(rating)
        writeString(address1)
        writeString(city)
        writeString(stateCode)
        writeString(stateName)
        writeString(phone)
        writeString(zip)
        writeString(country)
        writeString(facilityName)
        writeString(lastActionTime)
        writeValue(latitude)
        writeValue(longitude)
        writeString(complaintTypeName)
        writeValue(storeEquipmentId)
        writeString(warrantyExpirationDate)
        writeString(warrantyActiveDate)
        writeValue(satelliteNumber)
        writeString(contactNumber)
        writeString(equipmentModelName)
        writeString(scheduleFrom)
        writeValue(amount)
        writeValue(latestAdditionalQuote)
        writeValue(latestLaborCost)
        writeValue(latestPartsCost)
        writeValue(latestTravelCost)
        writeString(equipmentTypeName)
        writeString(serialNumber)
        writeString(contactEmail)
        writeValue(additionalQuote)
        writeValue(latestAdditionalQuoteCommission)
        writeValue(latestAdditionalQuoteGross)
        writeValue(latestTaxes)
        writeValue(diagnosticFeeCommissionPct)
        writeString(contactName)
        writeString(creationDate)
        writeValue(leftFilter)
        writeValue(storeId)
        writeValue(complaintTypeId)
        writeValue(equipmentTypeId)
        writeString(modifiedDate)
        writeString(actionNote)
        // Written with `writeValue` although non-null, so the reader must use `readValue` with an
        // Int cast rather than `readInt`.
        writeValue(workOrderId)
        // Written as a generic list, paired with `readList` into the new ArrayList on the read
        // side.
        writeList(actions)
        writeString(scheduleTo)
        writeString(internalTrackingNumber)
        writeString(equipmentModelPath)
        writeValue(status)
        // Typed lists are paired with `createTypedArrayList`, using each element type's CREATOR on
        // the read side.
        writeTypedList(workOrderActions)
        writeTypedList(withWorkOrderAttachments)
        writeString(statusMessage)
        writeString(equipmentModelDescription)
        writeString(ratingDescription)
        writeTypedList(quoteRequests)
        writeValue(hasOpenRequests)
        writeValue(workOrderType)
        writeString(displayText)
        writeTypedList(assignedTechnicians)
        writeTypedList(pmEquipmentTypes)
        // Plain int, read back with `readInt`, matching the non-null field.
        writeInt(numOfCompletedTasks)
        writeValue(canEditWorkLog)
        writeValue(poSettings)
        // Last field written. Any new field must be appended or inserted at the same position in
        // the Parcel constructor and the primary constructor.
        writeValue(poPermissionDenied)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WorkOrdersItem> =
            object : Parcelable.Creator<WorkOrdersItem> {
                // Delegates to the Parcel constructor, so read order is defined in one place.
                override fun createFromParcel(source: Parcel): WorkOrdersItem =
                    WorkOrdersItem(source)

                // Returns an array of nulls of the requested size, for the framework to fill.
                override fun newArray(size: Int): Array<WorkOrdersItem?> = arrayOfNulls(size)
            }
    }
}
