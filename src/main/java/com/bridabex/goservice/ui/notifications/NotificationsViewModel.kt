package com.bridabex.goservice.ui.notifications

import androidx.lifecycle.ViewModel

import com.bridabex.goservice.data.network.AppRepository
import com.bridabex.goservice.data.response.NotificationResponse

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class NotificationsViewModel(private val appRepository: AppRepository) : ViewModel(), NotificationsContract.ViewModel {

    val publishNotificationList: PublishSubject<Observable<List<NotificationResponse>>> = PublishSubject.create()
    val publishUpdateNotification: PublishSubject<Observable<List<NotificationResponse>>> = PublishSubject.create()

    override fun getNotificationList(){
        publishNotificationList.onNext(appRepository.getNotificationList())
    }

    override fun updateNotification(notificationList: List<NotificationResponse>) {
        publishUpdateNotification.onNext(appRepository.updateNotification(notificationList))
    }
}
