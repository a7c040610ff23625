/*
 * Forwards equipment information requests to AppRepository and publishes each returned Observable
 * on its own subject, one subject per request kind. The view subscribes to a subject, calls the
 * matching method, then subscribes to the Observable it receives to get manufacturers, models or
 * the save result. Because these are PublishSubjects, a result emitted before the view subscribes
 * is lost.
 */
package com.bridabex.goservice.ui.addEquipment.addEquipmentInformation

import androidx.lifecycle.ViewModel

import com.bridabex.goservice.data.model.ManufacturerModel
import com.bridabex.goservice.data.network.AppRepository
import com.bridabex.goservice.data.response.EquipmentModelResponse
import com.bridabex.goservice.data.response.SuccessAddEquipmentResponse

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class AddEquipmentInformationViewModel constructor(
    private val appRepository: AppRepository
) : ViewModel(), AddEquipmentInformationContract.ViewModel {

    /**
     * Repeated calls to getManufacturersByEquipType emit one Observable per call, so each new type
     * selection produces a separate item.
     */
    val publishManufacturersByEquipmentType: PublishSubject<Observable<List<ManufacturerModel>>> =
        PublishSubject.create()

    val publishModelsByEquipTypeManufacturer: PublishSubject<Observable<List<EquipmentModelResponse>>> =
        PublishSubject.create()

    val publishAddStoreEquipment: PublishSubject<Observable<SuccessAddEquipmentResponse>> =
        PublishSubject.create()

    override fun getManufacturersByEquipType(equipmentTypeId: Int) {
        publishManufacturersByEquipmentType.onNext(
            appRepository.getManufacturersByEquipType(
                equipmentTypeId
            )
        )
    }

    override fun getModelsByEquipTypeManufacturer(
        equipmentTypeId: Int,
        manufacturerId: Int
    ) {
        publishModelsByEquipTypeManufacturer.onNext(
            appRepository.getModelsByEquipTypeManufacturer(
                equipmentTypeId,
                manufacturerId
            )
        )
    }

    override fun addStoreEquipment(
        fromWorkOrder: Boolean,
        equipmentModelId: Int,
        manufacturerId: Int,
        storeNumber: String,
        satelliteNumber: Int,
        serialNumber: String,
        warrantyActiveDate: String,
        warrantyExpirationDate: String
    ) {
        // All eight arguments reach the repository in the order they arrive; reordering them here
        // would silently swap same-typed values such as the two dates or the two ids.
        publishAddStoreEquipment.onNext(
            appRepository.addStoreEquipment(
                fromWorkOrder,
                equipmentModelId,
                manufacturerId,
                storeNumber,
                satelliteNumber,
                serialNumber,
                warrantyActiveDate,
                warrantyExpirationDate
            )
        )
    }
}
