/*
 * Turns each registration request into a repository observable and emits that observable, not its
 * result, through a PublishSubject. Whoever subscribes to the subject chooses the threading and
 * consumes the response.
 */
package com.bridabex.goservice.ui.signIn

import androidx.lifecycle.ViewModel
import com.bridabex.goservice.data.model.NotificationTokenModel
import com.bridabex.goservice.data.network.AppRepository
import com.bridabex.goservice.data.response.SuccessResponse
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class NotificationRegistrationViewModel(
        private val appRepository: AppRepository
) : ViewModel(), NotificationRegistrationContract.ViewModel {

    /**
     * A PublishSubject delivers only to current subscribers, so subscribe before calling
     * registerNotification.
     */
    var publishNotificationRegistration : PublishSubject<Observable<SuccessResponse>> = PublishSubject.create()

    override fun registerNotification(notificationTokenModel: NotificationTokenModel) {
        publishNotificationRegistration.onNext(appRepository.registerNotification(notificationTokenModel))
    }

}
