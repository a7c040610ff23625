/*
 * Forwards a log upload to the repository and emits the returned Observable through
 * publishSendLogs. Each call produces exactly one emission, which is lost if no subscriber is
 * attached at that moment.
 */
package com.bridabex.goservice.ui.sendLogs

import androidx.lifecycle.ViewModel

import com.bridabex.goservice.data.network.AppRepository
import com.bridabex.goservice.data.response.SuccessResponse

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import okhttp3.RequestBody

class SendLogsViewModel(private val appRepository: AppRepository) :
    ViewModel(), SendLogsContract.ViewModel {

    var publishSendLogs: PublishSubject<Observable<SuccessResponse>> = PublishSubject.create()

    override fun sendLogs(
        storeNumber: String,
        model: Map<String, RequestBody>,
        logs: Map<String, RequestBody>
    ) {
        publishSendLogs.onNext(appRepository.sendLogs(storeNumber,model,logs))
    }

}
