/*
 * Forwards each call to the matching AppService method and returns that method's result unchanged,
 * so parsing, threading and error handling are decided by AppService and its callers. Most methods
 * pass their arguments through in the same order. Login alone adds values of its own: appBrand and
 * DEVICE_TYPE_VALUE. A few methods forward to an AppService method with a different name, so
 * searching by the repository name alone will not find the endpoint. Store and satellite
 * identifiers are Strings in some methods and Ints in others, so callers must convert to whichever
 * form each method declares.
 */
package com.bridabex.goservice.data.network

import com.bridabex.goservice.data.model.AddNoteModel
import com.bridabex.goservice.data.model.CancelWorkOrderModel
import com.bridabex.goservice.data.model.CreateWorkOrderModel
import com.bridabex.goservice.data.model.CreditCardModel
import com.bridabex.goservice.data.model.DeleteQrModel
import com.bridabex.goservice.data.model.GenerateQrModel
import com.bridabex.goservice.data.model.ManufacturerModel
import com.bridabex.goservice.data.model.MoveEquipmentModel
import com.bridabex.goservice.data.model.NotificationTokenModel
import com.bridabex.goservice.data.model.ProposalActionModel
import com.bridabex.goservice.data.model.RejectWoModel
import com.bridabex.goservice.data.model.RetireEquipmentModel
import com.bridabex.goservice.data.model.SatisfactoryModel
import com.bridabex.goservice.data.model.ScheduleDetailsModel
import com.bridabex.goservice.data.model.UnsatisfactoryModel
import com.bridabex.goservice.data.model.UpdateWorkOrderModel
import com.bridabex.goservice.data.response.AddAttachmentsResponse
import com.bridabex.goservice.data.response.AddNoteResponse
import com.bridabex.goservice.data.response.ComplaintTypeResponse
import com.bridabex.goservice.data.response.CountriesResponse
import com.bridabex.goservice.data.response.EquipmentDetailsResponse
import com.bridabex.goservice.data.response.EquipmentHistoryResponse
import com.bridabex.goservice.data.response.EquipmentListResponse
import com.bridabex.goservice.data.response.EquipmentModelResponse
import com.bridabex.goservice.data.response.ListOfStoresOwnedResponse
import com.bridabex.goservice.data.response.LocationSettingsResponse
import com.bridabex.goservice.data.response.MaintenanceLogsResponse
import com.bridabex.goservice.data.response.MaintenanceScheduleResponse
import com.bridabex.goservice.data.response.ManualsAndVideosResponse
import com.bridabex.goservice.data.response.NotesAndPicturesResponse
import com.bridabex.goservice.data.response.NotificationResponse
import com.bridabex.goservice.data.response.PaymentDetailsResponse
import com.bridabex.goservice.data.response.PoSettingsResponse
import com.bridabex.goservice.data.response.RequestServicingEquipmentModelsItem
import com.bridabex.goservice.data.response.SignInResponse
import com.bridabex.goservice.data.response.SuccessAddEquipmentResponse
import com.bridabex.goservice.data.response.SuccessMaintenanceSchedule
import com.bridabex.goservice.data.response.SuccessResponse
import com.bridabex.goservice.data.response.SuccessWorkOrderActionResponse
import com.bridabex.goservice.data.response.WorkOrderHistoryResponse
import com.bridabex.goservice.data.response.WorkOrdersItem
import com.bridabex.goservice.data.response.WorkOrdersListResponse
import com.bridabex.goservice.utils.appBrand
import io.reactivex.Observable
import okhttp3.RequestBody

/**
 * Manages data from the network.
 */
class AppRepository(private val appService: AppService) {

    /**
     * Arguments go to AppService.login by position, with appBrand and DEVICE_TYPE_VALUE inserted
     * after tenantId. Most of them are Strings, so reordering here or in AppService still compiles
     * but sends values in the wrong fields.
     */
    fun login(
        client_id: String,
        client_secret: String,
        grant_type: String,
        scope: String,
        accountType: Int,
        username: String,
        password: String,
        storeKey: String,
        tenantId: String,
        appVersion: String,
        appBuild: String,
        deviceToken: String
    ) =
        appService.login(
            client_id,
            client_secret,
            grant_type,
            scope,
            accountType,
            username,
            password,
            storeKey,
            tenantId,
            appBrand,
            DEVICE_TYPE_VALUE,
            appVersion,
            appBuild,
            deviceToken
        )

    /**
     * The token is forwarded as given, with no prefix or trimming added here.
     */
    fun clearToken(token: String) =
        appService.clearToken(token)

    fun registerNotification(notificationTokenModel: NotificationTokenModel) =
        appService.registerNotification(notificationTokenModel)

    /**
     * satelliteNumber is a String here, while getEquipmentDetails, addStoreEquipment,
     * switchRetireSetting and getLocationSetting take it as an Int.
     */
    fun getWorkOrdersList(storeNumber: String, satelliteNumber: String) =
        appService.getWorkOrdersList(storeNumber, satelliteNumber)

    fun getWorkOrderById(workOrderId: Int) =
        appService.getWorkOrderById(workOrderId)

    /**
     * Reuses CancelWorkOrderModel as the request body, so a retry sends the same shape of payload
     * as a cancel.
     */
    fun retryWorkOrder(workOrderId: Int, retryWOModel: CancelWorkOrderModel) =
        appService.retryWorkOrder(workOrderId, retryWOModel)

    fun cancelWorkOrder(workOrderId: Int, cancelWorkOrderModel: CancelWorkOrderModel) =
        appService.cancelWorkOrder(workOrderId, cancelWorkOrderModel)

    fun rejectWorkOrder(workOrderId: Int, rejectWoModel: RejectWoModel) =
        appService.rejectWorkOrder(workOrderId, rejectWoModel)

    /**
     * checked is an Int flag passed through unchanged; no Boolean-to-Int mapping happens here.
     */
    fun canChangeSettings(storeNumber: String, satelliteNumber: String, checked: Int) =
        appService.canChangeSettings(storeNumber, satelliteNumber, checked)

    fun refuseAdditionalCost(workOrderId: Int, proposalActionModel: ProposalActionModel) =
        appService.refuseAdditionalCost(workOrderId, proposalActionModel)

    /**
     * workOrderId and quoteId are both Int and positional, so swapping them still compiles but
     * addresses the wrong quote or order.
     */
    fun acceptDeclineAdditionalCost(workOrderId:Int ,quoteId: Int, proposalActionModel: ProposalActionModel) =
        appService.acceptDeclineAdditionalCost(workOrderId, quoteId, proposalActionModel)

    /**
     * The two warranty dates default to null, so callers adding equipment without warranty data
     * may omit them. They are forwarded as Strings with no format check here. satelliteNumber is
     * an Int here, unlike in the list methods.
     */
    fun addStoreEquipment(
        fromWorkOrder: Boolean,
        equipmentModelId: Int,
        manufacturerId: Int,
        storeNumber: String,
        satelliteNumber: Int,
        serialNumber: String,
        warrantyActiveDate: String? = null,
        warrantyExpirationDate: String? = null
    ) =
        appService.addStoreEquipment(
            fromWorkOrder,
            equipmentModelId,
            manufacturerId,
            storeNumber,
            satelliteNumber,
            serialNumber,
            warrantyActiveDate,
            warrantyExpirationDate
        )

    /**
     * Forwards to AppService.getHistory, keyed by work order. Equipment history is the separate
     * getEquipmentHistory, keyed by storeEquipmentId.
     */
    fun getWoHistory(workOrderId: Int) =
        appService.getHistory(workOrderId)

    /**
     * All three identifiers are needed; storeEquipmentId alone is not enough for this call,
     * although getEquipmentHistory and getManualsAndVideos accept it alone.
     */
    fun getEquipmentDetails(storeNumber: String, satelliteNumber: Int, storeEquipmentId: Int) =
        appService.getEquipmentDetails(storeNumber, satelliteNumber, storeEquipmentId)

    fun getEquipmentHistory(storeEquipmentId: Int) =
        appService.getEquipmentHistory(storeEquipmentId)

    /**
     * Forwards to AppService.getEquipmentList; the repository name differs by one letter.
     */
    fun getEquipmentsList(storeNumber: String, satelliteNumber: String) =
        appService.getEquipmentList(storeNumber, satelliteNumber)

    /**
     * withNonExisting defaults to false, so callers that omit it request the default variant of
     * the list.
     */
    fun getAllEquipmentTypesList(storeNumber: String, satelliteNumber: String, withNonExisting: Boolean = false) =
        appService.getAllEquipmentTypesList(storeNumber, satelliteNumber, withNonExisting)

    fun getEquipmentTypeModelsList(storeNumber: String, satelliteNumber: String, equipTypeId: Int) =
        appService.getEquipmentTypeModelsList(storeNumber, satelliteNumber, equipTypeId)

    /**
     * This method and the two below each take an equipment type id. Manufacturers come from the
     * type, and models come from the type plus a chosen manufacturer id, so a caller must have the
     * manufacturer before asking for models.
     */
    fun getEquipmentsComplaintTypes(equipmentTypeId: Int) =
        appService.getEquipmentsComplaintTypes(equipmentTypeId)

    fun getManufacturersByEquipType(equipmentTypeId: Int) =
        appService.getManufacturersByEquipType(equipmentTypeId)

    fun getModelsByEquipTypeManufacturer(equipmentTypeId: Int, manufacturerId: Int) =
        appService.getModelsByEquipTypeManufacturer(equipmentTypeId, manufacturerId)

    fun getMaintenanceSchedule(storeNumber: String, satelliteNumber: String) =
        appService.getMaintenanceSchedule(storeNumber, satelliteNumber)

    /**
     * Store and satellite go as separate arguments alongside the schedule body rather than inside
     * it.
     */
    fun createMaintenanceSchedule(
        storeNumber: String,
        satelliteNumber: String,
        scheduleDetailsModel: ScheduleDetailsModel
    ) =
        appService.createMaintenanceSchedule(storeNumber, satelliteNumber, scheduleDetailsModel)

    fun getEquipmentLogs(storeNumber: String, satelliteNumber: String) =
        appService.getEquipmentLogs(storeNumber, satelliteNumber)

    fun getPaymentDetails(storeNumber: String, satelliteNumber: String) =
        appService.getPaymentDetails(storeNumber, satelliteNumber)

    /**
     * The attachment map is forwarded unchanged, so its keys and RequestBody values must be fully
     * built by the caller. withWorkOrder is passed as given.
     */
    fun addAttachments(workOrderId: Int, withWorkOrder: Boolean, attachments: Map<String, RequestBody>) =
        appService.addAttachments(workOrderId, withWorkOrder, attachments)

    /**
     * Only the model is sent; any work order or store identifiers must already be inside it.
     */
    fun createWorkOrder(model: CreateWorkOrderModel) =
        appService.createWorkOrder(model)

    /**
     * Like createWorkOrder, the update carries no separate id argument, so the model must hold
     * everything that identifies the work order.
     */
    fun updateWorkOrder(model: UpdateWorkOrderModel) =
        appService.updateWorkOrder(model)

    /**
     * Satisfactory and unsatisfactory ratings use distinct model types and separate AppService
     * calls for the same workOrderId.
     */
    fun rateSatisfactoryWO(workOrderId: Int, satisfactoryModel: SatisfactoryModel) =
        appService.rateSatisfactoryWO(workOrderId, satisfactoryModel)

    fun rateUnsatisfactoryWO(workOrderId: Int, unsatisfactoryModel: UnsatisfactoryModel) =
        appService.rateUnsatisfactoryWO(workOrderId, unsatisfactoryModel)

    fun getCountries() =
        appService.getCountries()

    fun addCreditCard(storeNumber: String, satelliteNumber: String, creditCardModel: CreditCardModel) =
        appService.addCreditCard(storeNumber, satelliteNumber, creditCardModel)

    /**
     * Forwards to AppService.getScannedQR with the raw scanned text, untouched here.
     */
    fun getQRInfo(storeNumber: String, satelliteNumber: String, qrText: String) =
        appService.getScannedQR(storeNumber, satelliteNumber, qrText)

    fun addNote(workOrderId: Int, noteModel: AddNoteModel) =
        appService.addNote(workOrderId, noteModel)

    /**
     * Generating and deleting a QR code take only a body model, with no store arguments alongside.
     */
    fun generateQR(body: GenerateQrModel) =
        appService.generateQR(body)

    fun deleteQR(body: DeleteQrModel) =
        appService.deleteQR(body)

    fun getNotesAndPictures(workOrderId: Int) =
        appService.getNotesAndPictures(workOrderId)

    fun getManualsAndVideos(storeEquipmentId: Int) =
        appService.getManualsAndVideos(storeEquipmentId)

    /**
     * model and logs share the same map type and are positional, so swapping them compiles but
     * sends each map in the other's place.
     */
    fun sendLogs(
        storeNumber: String,
        model: Map<String, RequestBody>,
        logs: Map<String, RequestBody>
    ) =
        appService.sendLogs(storeNumber, model, logs)

    /**
     * Keyed by storeNumber alone, while switchRetireSetting also needs an Int satelliteNumber. The
     * Int flag is forwarded unchanged.
     */
    fun switchPoSetting(storeNumber: String, poSettingEnabled: Int) =
        appService.switchPoSetting(storeNumber, poSettingEnabled)

    fun switchRetireSetting(storeNumber: String, satelliteNumber: Int, retireSettingEnabled: Int) =
        appService.switchRetireSetting(storeNumber, satelliteNumber, retireSettingEnabled)

    /**
     * Retire and move both key on storeEquipmentId and send their action details in the model
     * body.
     */
    fun retireEquipment(storeEquipmentId: Int, retireEquipmentModel: RetireEquipmentModel) =
        appService.retireEquipment(storeEquipmentId, retireEquipmentModel)

    fun moveEquipment(storeEquipmentId: Int, moveEquipmentModel: MoveEquipmentModel) =
        appService.moveEquipment(storeEquipmentId, moveEquipmentModel)

    fun getPoSetting(storeNumber: String) =
        appService.getPoSetting(storeNumber)

    /**
     * satelliteNumber is an Int here, so a String value from the list screens must be converted
     * first.
     */
    fun getLocationSetting(storeNumber: String, satelliteNumber: Int) =
        appService.getLocationSetting(storeNumber, satelliteNumber)

    /**
     * All three arguments are Strings and positional, and accountType is a String here even though
     * login takes it as an Int.
     */
    fun listOfStoresOwned(subvToken: String, tenantId: String, accountType: String) =
        appService.listOfStoresOwned(subvToken, tenantId, accountType)

    fun getNotificationList() =
        appService.getNotificationList()

    /**
     * The whole list is sent in one call; no filtering or splitting happens here, so an empty list
     * is forwarded as is.
     */
    fun updateNotification(notificationList: List<NotificationResponse>) =
        appService.updateNotification(notificationList)
}
