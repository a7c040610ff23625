/*
 * Turns each equipment-details request into a repository call and publishes the returned
 * Observable, not its result, on the matching PublishSubject. A subscriber to a subject receives
 * the Observable itself and must subscribe to it to obtain the response, choosing its own threads
 * there. PublishSubject does not replay, so an Observable emitted before anyone subscribes to that
 * subject is lost. Observers should therefore attach before any request method is called.
 */
package com.bridabex.goservice.ui.equipmentDetails

import androidx.lifecycle.ViewModel
import com.bridabex.goservice.data.model.DeleteQrModel
import com.bridabex.goservice.data.model.GenerateQrModel
import com.bridabex.goservice.data.model.MoveEquipmentModel
import com.bridabex.goservice.data.model.RetireEquipmentModel
import com.bridabex.goservice.data.network.AppRepository
import com.bridabex.goservice.data.response.EquipmentDetailsResponse
import com.bridabex.goservice.data.response.SuccessResponse
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class EquipmentDetailsViewModel(private val appRepository: AppRepository) : ViewModel(),
        EquipmentDetailsContract.ViewModel {

    /**
     * Each subject emits one Observable per call of its matching method. These are var, so
     * assigning a new subject leaves existing subscribers on the old one, and they receive no
     * later emissions.
     */
    var publishEquipmentDetails: PublishSubject<Observable<EquipmentDetailsResponse>> = PublishSubject.create()
    var publishGenerateQR: PublishSubject<Observable<SuccessResponse>> = PublishSubject.create()
    var publishDeleteQR: PublishSubject<Observable<SuccessResponse>> = PublishSubject.create()
    var publishRetireEquipment: PublishSubject<Observable<SuccessResponse>> = PublishSubject.create()
    var publishMoveEquipment: PublishSubject<Observable<SuccessResponse>> = PublishSubject.create()

    /**
     * The id arguments are passed to the repository unchanged.
     */
    override fun getEquipmentDetails(storeNumber: String, satelliteNumber: Int, storeEquipmentId: Int) {
        publishEquipmentDetails.onNext(appRepository.getEquipmentDetails(storeNumber, satelliteNumber, storeEquipmentId))
    }
    override fun retireEquipment(storeEquipmentId: Int, retireEquipmentModel: RetireEquipmentModel) {
        publishRetireEquipment.onNext(appRepository.retireEquipment(storeEquipmentId, retireEquipmentModel))
    }

    override fun moveEquipment(storeEquipmentId: Int, moveEquipmentModel: MoveEquipmentModel) {
        publishMoveEquipment.onNext(appRepository.moveEquipment(storeEquipmentId, moveEquipmentModel))
    }


    override fun generateQr(body: GenerateQrModel) {
        publishGenerateQR.onNext(appRepository.generateQR(body))
    }

    override fun deleteQr(body: DeleteQrModel) {
        publishDeleteQR.onNext(appRepository.deleteQR(body))
    }

}
