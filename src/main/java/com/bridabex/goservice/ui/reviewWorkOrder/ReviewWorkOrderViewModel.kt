/*
 * Passes each review action to the repository and pushes the returned Observable, not its result,
 * into a matching PublishSubject. Attachments are first re-encoded as JPEG at quality 50 into a
 * shared multipart map, which is cleared and rebuilt on every upload. PublishSubject does not
 * replay, so observers must subscribe before an action is called or they miss that emission.
 */
package com.bridabex.goservice.ui.reviewWorkOrder

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import androidx.lifecycle.ViewModel

import com.bridabex.goservice.data.model.CreateWorkOrderModel
import com.bridabex.goservice.data.model.UpdateWorkOrderModel
import com.bridabex.goservice.data.network.AppRepository
import com.bridabex.goservice.data.response.AddAttachmentsResponse
import com.bridabex.goservice.data.response.SuccessAddEquipmentResponse
import com.bridabex.goservice.data.response.WorkOrdersItem

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.ArrayList

import okhttp3.MediaType
import okhttp3.RequestBody

class ReviewWorkOrderViewModel(private val appRepository: AppRepository) :
    ViewModel(), ReviewWorkOrderContract.ViewModel {

    /**
     * Filled by prepareFiles with the files of one call only. A repeated file name replaces its
     * entry.
     */
    private val attachmentMap = hashMapOf<String, RequestBody>()

    /**
     * Each emission is the repository's Observable for one call, so a subscriber must also
     * subscribe to that inner Observable to get the response.
     */
    var publishCreateWorkOrder: PublishSubject<Observable<WorkOrdersItem>> = PublishSubject.create()
    var publishUpdateWorkOrder: PublishSubject<Observable<WorkOrdersItem>> = PublishSubject.create()
    var publishAddAttachments: PublishSubject<Observable<List<AddAttachmentsResponse>>> = PublishSubject.create()
    val publishAddStoreEquipment: PublishSubject<Observable<SuccessAddEquipmentResponse>> =
        PublishSubject.create()

    override fun createWorkOrder(createWorkOrderModel: CreateWorkOrderModel) {
        publishCreateWorkOrder.onNext(appRepository.createWorkOrder(createWorkOrderModel))
    }

    override fun updateWorkOrder(updateWorkOrderModel: UpdateWorkOrderModel) {
        publishUpdateWorkOrder.onNext(appRepository.updateWorkOrder(updateWorkOrderModel))
    }

    override fun addAttachments(
        workOrderId: Int,
        withWorkOrder: Boolean,
        attachments: ArrayList<File>
    ) {
        // An empty list emits nothing, so subscribers to publishAddAttachments hear nothing for
        // that call.
        if (attachments.size > 0) {
            prepareFiles(attachments)
            // The same map instance is handed on and is cleared by the next addAttachments call.
            publishAddAttachments.onNext(appRepository.addAttachments(workOrderId, withWorkOrder, attachmentMap))
        }
    }

    override fun addStoreEquipment(
        fromWorkOrder: Boolean,
        equipmentModelId: Int,
        manufacturerId: Int,
        storeNumber: String,
        satelliteNumber: Int,
        serialNumber: String
    ) {
        publishAddStoreEquipment.onNext(
            appRepository.addStoreEquipment(
                fromWorkOrder,
                equipmentModelId,
                manufacturerId,
                storeNumber,
                satelliteNumber,
                serialNumber
            )
        )
    }

    private fun prepareFiles(attachments: ArrayList<File>) {
        attachmentMap.clear()
        // For a file named a.jpg the key becomes Files"; filename="a.jpg, so two files with the
        // same name from different folders collide and only the later one is kept.
        attachments.forEach {
            // decodeFile returns null for a file it cannot decode; the null-safe compress then
            // writes nothing, and that file is still sent as an empty image part.
            val bmp = BitmapFactory.decodeFile(it.canonicalPath)
            val baos = ByteArrayOutputStream()
            bmp?.compress(Bitmap.CompressFormat.JPEG, 50, baos)
            val imageInByte = baos.toByteArray()
            val requestBody: RequestBody =
                RequestBody.create(MediaType.parse("image/jpeg"), imageInByte)
            // The key carries the multipart part name together with the file name
            attachmentMap["Files\"; filename=\"" + it.name] = requestBody
        }

    }

}
