/*
 * Declares the Retrofit endpoints of the app's main backend. Retrofit turns each annotated method
 * into an HTTP request and parses the reply into the declared type. Every method returns an RxJava
 * Observable except refreshToken, which returns a Retrofit Call. Login and refreshToken post form
 * fields to the same connect/token path, using field names from NetworkConstants. Most other calls
 * put a location in the path as store number and satellite number joined by a hyphen, or a work
 * order as its numeric id.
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
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Paths without a leading slash are added to the base URL's path. The four that start with '/'
 * (addStoreEquipment, getCountries, generateQR, deleteQR) instead resolve from the host root, so
 * they differ whenever the base URL has a path. login sends TenantId and deviceToken on top of the
 * shared credential and device fields, and its Int accountType and brand go into the form as
 * decimal text.
 */
interface AppService {

    /** Login **/

    @FormUrlEncoded
    @POST("connect/token")
    fun login(@Field(CLIENT_ID_PARAM) client_id: String,
              @Field(CLIENT_SECRET_PARAM) client_secret: String,
              @Field(GRANT_TYPE_PARAM) grant_type: String,
              @Field(SCOPE_PARAM) scope: String,
              @Field(ACCOUNT_TYPE_PARAM) accountType: Int,
              @Field(USERNAME_PARAM) username: String,
              @Field(PASSWORD_PARAM) password: String,
              @Field(STORE_KEY_PARAM) storeKey: String,
              @Field(TENANT_ID_PARAM) tenantId: String,
              @Field(BRAND_PARAM) brand: Int,
              @Field(DEVICE_TYPE_PARAM) deviceType: Int,
              @Field(APP_VERSION) appversion: String,
              @Field(APP_BUILD) appBuild: String,
              @Field(DEVICE_TOKEN) deviceToken: String): Observable<SignInResponse>

    /**
     * Posts to the same path as login, but sends refresh_token where login sends TenantId and
     * leaves out deviceToken. Returning Call rather than Observable leaves it to the caller to run
     * it with execute() or enqueue().
     */
    @FormUrlEncoded
    @POST("connect/token")
    fun refreshToken(@Field(CLIENT_ID_PARAM) client_id: String,
                     @Field(CLIENT_SECRET_PARAM) client_secret: String,
                     @Field(GRANT_TYPE_PARAM) grant_type: String,
                     @Field(SCOPE_PARAM) scope: String,
                     @Field(ACCOUNT_TYPE_PARAM) accountType: Int,
                     @Field(USERNAME_PARAM) username: String,
                     @Field(PASSWORD_PARAM) password: String,
                     @Field(STORE_KEY_PARAM) storeKey: String,
                     @Field(REFRESH_TOKEN_PARAM) refresh_token: String,
                     @Field(BRAND_PARAM) brand: Int,
                     @Field(DEVICE_TYPE_PARAM) deviceType: Int,
                     @Field(APP_VERSION) appversion: String,
                     @Field(APP_BUILD) appBuild: String): Call<SignInResponse>

    @FormUrlEncoded
    @POST("/api/Equipment/StoreEquipment/Add/{fromWorkOrder}")
    fun addStoreEquipment(@Path("fromWorkOrder") fromWorkOrder: Boolean,
                          @Field("EquipmentModelId") equipmentModelId: Int,
                          @Field("ManufacturerId") manufacturerId: Int,
                          @Field("StoreNumber") storeNumber: String,
                          @Field("SatelliteNumber") satelliteNumber: Int,
                          @Field("SerialNumber") serialNumber: String,
                          @Field("WarrantyActiveDate") warrantyActiveDate: String?,
                          @Field("WarrantyExpirationDate") warrantyExpirationDate: String?,
                          @Field("source") source: Int = 3)
            : Observable<SuccessAddEquipmentResponse>

    /** WorkOrders **/

    @GET("api/workorder/WorkOrdersListlight/{store_number}-{satellite_number}")
    fun getWorkOrdersList(@Path("store_number") storeNumber: String,
                          @Path("satellite_number") satelliteNumber: String)
            : Observable<WorkOrdersListResponse>

    /**
     * Both values fill one path segment joined by a literal hyphen, so store "1234" and satellite
     * "0" request api/Equipment/EquipmentTypeDetails/1234-0.
     */
    @GET("api/Equipment/EquipmentTypeDetails/{store_number}-{satellite_number}")
    fun getEquipmentList(@Path("store_number") storeNumber: String,
                         @Path("satellite_number") satelliteNumber: String)
            : Observable<EquipmentListResponse>

    /**
     * Uses the same segment layout as getEquipmentList, then adds a true or false segment from
     * withNonExisting.
     */
    @GET("api/Equipment/AllEquipmentTypeDetails/{store_number}-{satellite_number}/{with_non_existing}")
    fun getAllEquipmentTypesList(@Path("store_number") storeNumber: String,
                                 @Path("satellite_number") satelliteNumber: String,
                                 @Path("with_non_existing") withNonExisting: Boolean)
            : Observable<EquipmentListResponse>

    @GET("api/Equipment/{store_number}-{satellite_number}/{equip_type_id}/Models")
    fun getEquipmentTypeModelsList(@Path("store_number") storeNumber: String,
                                   @Path("satellite_number") satelliteNumber: String,
                                   @Path("equip_type_id") equipTypeId: Int)
            : Observable<List<RequestServicingEquipmentModelsItem>>

    /**
     * Parses into the same WorkOrdersItem type that the create, update, cancel, reject and retry
     * calls emit.
     */
    @GET("api/WorkOrder/{wo_id}")
    fun getWorkOrderById(@Path("wo_id") workOrderId: Int): Observable<WorkOrdersItem>

    /**
     * The argument named storeEquipmentId fills the {equipment_number} placeholder, because the
     * Path annotation decides where the value goes, not the parameter name.
     */
    @GET("api/equipment/{equipment_number}/ManualsAndVideos")
    fun getManualsAndVideos(@Path("equipment_number") storeEquipmentId: Int): Observable<ManualsAndVideosResponse>

    @GET("api/workorder/{wo_id}/workOrderHistory")
    fun getHistory(@Path("wo_id") workOrderId: Int): Observable<List<WorkOrderHistoryResponse>>

    @POST("api/WorkOrder/create")
    fun createWorkOrder(@Body model: CreateWorkOrderModel): Observable<WorkOrdersItem>

    /**
     * POST on the same path that getMaintenanceSchedule reads with GET, so the HTTP method alone
     * selects creating over listing.
     */
    @POST("api/Maintenance/Schedules/{storeNumber}-{satelliteNumber}")
    fun createMaintenanceSchedule(@Path("storeNumber") storeNumber: String,
                                  @Path("satelliteNumber") satelliteNumber: String,
                                  @Body scheduleDetailsModel: ScheduleDetailsModel): Observable<SuccessMaintenanceSchedule>

    @POST("api/WorkOrder/update")
    fun updateWorkOrder(@Body model: UpdateWorkOrderModel): Observable<WorkOrdersItem>

    /**
     * PUT with the id in the path and a CancelWorkOrderModel body. retryWorkOrder sends the same
     * model type with POST to another path.
     */
    @PUT("api/WorkOrder/{wo_id}/cancel")
    fun cancelWorkOrder(@Path("wo_id") workOrderId: Int,
                        @Body body: CancelWorkOrderModel): Observable<WorkOrdersItem>

    /**
     * acceptAdditionalCost and refuseAdditionalCost take identical arguments and reply types. Only
     * the AcceptProposal or DeclineProposal suffix tells the server which answer was given.
     */
    @PUT("api/WorkOrder/{wo_id}/AcceptProposal")
    fun acceptAdditionalCost(@Path("wo_id") workOrderId: Int,
                             @Body proposalActionModel: ProposalActionModel): Observable<SuccessWorkOrderActionResponse>

    @PUT("api/WorkOrder/{wo_id}/DeclineProposal")
    fun refuseAdditionalCost(@Path("wo_id") workOrderId: Int,
                             @Body proposalActionModel: ProposalActionModel): Observable<SuccessWorkOrderActionResponse>

    /**
     * UnSatisfy and Satisfy each take their own body model but share
     * SuccessWorkOrderActionResponse.
     */
    @PUT("api/WorkOrder/{wo_id}/UnSatisfy")
    fun rateUnsatisfactoryWO(@Path("wo_id") workOrderId: Int,
                             @Body unsatisfactoryModel: UnsatisfactoryModel): Observable<SuccessWorkOrderActionResponse>

    @PUT("api/WorkOrder/{wo_id}/Satisfy")
    fun rateSatisfactoryWO(@Path("wo_id") workOrderId: Int,
                           @Body satisfactoryModel: SatisfactoryModel): Observable<SuccessWorkOrderActionResponse>

    @PUT("api/WorkOrder/{wo_id}/RejectWorkOrder")
    fun rejectWorkOrder(@Path("wo_id") workOrderId: Int,
                        @Body body: RejectWoModel): Observable<WorkOrdersItem>

    /**
     * Nothing in this path says accept or decline, so that choice can only travel in the
     * ProposalActionModel body. The order sits under api/Request, with the quote id in a second
     * segment.
     */
    @POST("api/Request/{wo_id}/Quote/{quote_id}")
    fun acceptDeclineAdditionalCost(@Path("wo_id") workOrderId: Int,
                                    @Path("quote_id") quoteId: Int,
                                    @Body proposalActionModel: ProposalActionModel): Observable<SuccessWorkOrderActionResponse>

    /**
     * checked is an Int path value, so 1 requests .../editsettings/1. satelliteNumber is a String
     * here but an Int in getLocationSetting and switchRetireSetting; both render as the same text.
     */
    @PUT("api/Settings/{storeNumber}-{SatelliteNumber}/editsettings/{checked}")
    fun canChangeSettings(@Path("storeNumber") storeNumber: String,
                          @Path("SatelliteNumber") satelliteNumber: String,
                          @Path("checked") checked: Int): Observable<SuccessResponse>

    /**
     * The Int satellite number is converted with toString, so 0 yields a segment such as 1234-0.
     */
    @GET("api/Settings/{storeNumber}-{satelliteNumber}/locationsettings")
    fun getLocationSetting(@Path("storeNumber") storeNumber: String,
                           @Path("satelliteNumber") satelliteNumber: Int): Observable<LocationSettingsResponse>

    /**
     * PO settings are read and switched by store number alone, with no satellite part in the path.
     */
    @GET("api/Settings/{storeNumber}/posettings")
    fun getPoSetting(@Path("storeNumber") storeNumber: String): Observable<PoSettingsResponse>

    @PUT("api/Settings/{storeNumber}/posettings/{poSettingEnabled}")
    fun switchPoSetting(@Path("storeNumber") storeNumber: String,
                        @Path("poSettingEnabled") poSettingEnabled: Int): Observable<SuccessResponse>

    @PUT("api/Settings/{storeNumber}-{satelliteNumber}/canRetireSettings/{checked}")
    fun switchRetireSetting(@Path("storeNumber") storeNumber: String,
                            @Path("satelliteNumber") satelliteNumber: Int,
                            @Path("checked") checked: Int): Observable<SuccessResponse>

    /**
     * Store and satellite share one hyphen-joined segment, and the store equipment id fills the
     * next one.
     */
    @GET("api/equipment/StoreEquipmentModelDetails/{StoreNumber}-{SatelliteNumber}/{StoreEquipmentId}")
    fun getEquipmentDetails(@Path("StoreNumber") storeNumber: String,
                            @Path("SatelliteNumber") satelliteNumber: Int,
                            @Path("StoreEquipmentId") storeEquipmentId: Int)
            : Observable<EquipmentDetailsResponse>

    @GET("api/equipment/EquipmentHistory/{StoreEquipmentId}")
    fun getEquipmentHistory(@Path("StoreEquipmentId") storeEquipmentId: Int)
            : Observable<List<EquipmentHistoryResponse>>

    /**
     * The leading slash makes this resolve from the host root rather than under the base URL's
     * path.
     */
    @GET("/api/settings/countries")
    fun getCountries(): Observable<List<CountriesResponse>>

    /**
     * generateQR and deleteQR both POST a JSON body and reply with SuccessResponse, with no id in
     * the path.
     */
    @POST("/api/QRCode/GenerateQRCode")
    fun generateQR(@Body body: GenerateQrModel): Observable<SuccessResponse>

    @POST("/api/QRCode/DeleteQRCode")
    fun deleteQR(@Body body: DeleteQrModel): Observable<SuccessResponse>

    /**
     * Sends all three values as query parameters. Text is marked encoded, so Retrofit inserts
     * qrText unchanged and the caller must percent-encode it first; otherwise a raw '&' or '#' in
     * the scanned text would cut the query short. The reply parses into the same
     * EquipmentDetailsResponse as getEquipmentDetails.
     */
    @GET("api/QRCode/ScanQRCode")
    @Headers("Content-Type:application/x-www-form-urlencoded; charset=utf-8")
    fun getScannedQR(@Query("StoreNumber") storeNumber: String,
                     @Query("SatelliteNumber") satelliteNumber: String,
                     @Query("Text", encoded = true) qrText: String)
            : Observable<EquipmentDetailsResponse>

    @GET("api/Equipment/EquipmentComplaintTypes/{equipmentTypeId}")
    fun getEquipmentsComplaintTypes(@Path("equipmentTypeId") equipmentTypeId: Int)
            : Observable<List<ComplaintTypeResponse>>

    /**
     * Lists the manufacturers for one equipment type. getModelsByEquipTypeManufacturer then takes
     * a type id and a manufacturer id together, in that path order.
     */
    @GET("api/Equipment/{equipmentTypeId}/Manufacturers")
    fun getManufacturersByEquipType(@Path("equipmentTypeId") equipmentTypeId: Int)
            : Observable<List<ManufacturerModel>>

    @GET("api/Equipment/{equipmentTypeId}/Models/{manufacturerId}")
    fun getModelsByEquipTypeManufacturer(@Path("equipmentTypeId") equipmentTypeId: Int,
                                         @Path("manufacturerId") manufacturerId: Int)
            : Observable<List<EquipmentModelResponse>>

    @GET("api/Maintenance/Schedules/{storeNumber}-{satelliteNumber}")
    fun getMaintenanceSchedule(@Path("storeNumber") storeNumber: String,
                               @Path("satelliteNumber") satelliteNumber: String)
            : Observable<List<MaintenanceScheduleResponse>>

    @GET("api/Workorder/{wo_id}/workOrderNotesAndAttachments")
    fun getNotesAndPictures(@Path("wo_id") workOrderId: Int): Observable<NotesAndPicturesResponse>

    @POST("api/workorder/{wo_id}/Note")
    fun addNote(@Path("wo_id") workOrderId: Int, @Body body: AddNoteModel): Observable<AddNoteResponse>

    @Multipart
    @POST("api/workorder/{wo_id}/Attachment")
    fun addAttachments(@Path("wo_id") workOrderId: Int,
                       @Part("WithWorkOrder") withWorkOrder: Boolean,
                       @PartMap form: Map<String, @JvmSuppressWildcards RequestBody>)
            : Observable<List<AddAttachmentsResponse>>

    @POST("api/PushNotification/CreateOrUpdateToken")
    fun registerNotification(@Body body: NotificationTokenModel): Observable<SuccessResponse>

    /**
     * Retrofit percent-encodes the token, including any '/', so it always stays one path segment.
     */
    @POST("api/PushNotification/ClearToken/{token}")
    fun clearToken(@Path("token") token: String): Observable<SuccessResponse>

    @GET("api/Notification/NotificationList")
    fun getNotificationList(): Observable<List<NotificationResponse>>

    /**
     * Posts the full notification list as a JSON array and parses the reply as a list of the same
     * type.
     */
    @POST("api/Notification/Update")
    fun updateNotification(@Body notificationList: List<NotificationResponse>): Observable<List<NotificationResponse>>

    /**
     * POST on the same path that getPaymentDetails reads with GET.
     */
    @POST("api/payment/card/{store}-{satellite}")
    fun addCreditCard(@Path("store") storeNumber: String,
                      @Path("satellite") satelliteNumber: String,
                      @Body creditCardModel: CreditCardModel): Observable<SuccessResponse>

    /**
     * Reuses CancelWorkOrderModel as the body and returns the work order, like cancelWorkOrder.
     */
    @POST("api/WorkOrder/{wo_id}/RetryAction")
    fun retryWorkOrder(@Path("wo_id") workOrderId: Int, @Body body: CancelWorkOrderModel)
            : Observable<WorkOrdersItem>

    /**
     * retireEquipment and moveEquipment both PUT to a per-equipment path. They differ only in the
     * Retire or Move suffix and the body model.
     */
    @PUT("api/Equipment/{StoreEquipmentId}/Retire")
    fun retireEquipment(@Path("StoreEquipmentId") storeEquipmentId: Int,
                        @Body body: RetireEquipmentModel): Observable<SuccessResponse>

    @PUT("api/Equipment/{StoreEquipmentId}/Move")
    fun moveEquipment(@Path("StoreEquipmentId") storeEquipmentId: Int,
                      @Body body: MoveEquipmentModel): Observable<SuccessResponse>

    /**
     * accountType is a String here, whereas login sends it as an Int form field.
     */
    @GET("api/Settings/ListOfStoresOwned/{subvToken}/{tenantId}/{accountType}")
    fun listOfStoresOwned(@Path("subvToken") subvToken: String,
                          @Path("tenantId") tenantId: String,
                          @Path("accountType") accountType: String)
            : Observable<ListOfStoresOwnedResponse>

    @GET("api/Equipment/PMExecutions/{storeNumber}-{satelliteNumber}")
    fun getEquipmentLogs(@Path("storeNumber") storeNumber: String,
                         @Path("satelliteNumber") satelliteNumber: String)
            : Observable<List<MaintenanceLogsResponse>>

    @GET("api/payment/card/{store}-{satellite}")
    fun getPaymentDetails(@Path("store") storeNumber: String,
                          @Path("satellite") satelliteNumber: String)
            : Observable<PaymentDetailsResponse>

    /**
     * Both PartMap arguments add their entries to the same multipart body, so model fields and
     * files travel in one request addressed by store number only.
     */
    @Multipart
    @POST("api/Support/UploadLogs/{storeNumber}")
    fun sendLogs(@Path("storeNumber") storeNumber: String,
                 @PartMap model: Map<String, @JvmSuppressWildcards RequestBody>,
                 @PartMap files: Map<String, @JvmSuppressWildcards RequestBody>)
            : Observable<SuccessResponse>

}
