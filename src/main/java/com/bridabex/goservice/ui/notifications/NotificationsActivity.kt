/*
 * Shows the account's notifications in a RecyclerView and lets a row's read state be changed on
 * the server. The view model emits request Observables, and setupObservers subscribes to each one,
 * running the work on a new thread and delivering the result on the main thread. The subscriptions
 * are set up before the first load is requested. notificationList holds what the adapter shows: a
 * load replaces it, and an update maps new copies into it. pendingUpdate carries the sent item
 * from changeNotificationStatus to the update observer. After every change, showList refreshes the
 * adapter, the empty-state text and the stored unread count.
 */
package com.bridabex.goservice.ui.notifications

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.R
import com.bridabex.goservice.ViewModelFactory
import com.bridabex.goservice.data.enums.NotificationStatus
import com.bridabex.goservice.data.response.NotificationResponse
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.appear
import com.bridabex.goservice.utils.dismissDialog
import com.bridabex.goservice.utils.getErrorMessageFromThrowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

/**
 * Lists the account's notifications. A long press on a row offers "seen" or "unseen", which is
 * sent to the server; the unread count is kept in num_of_unread_notification for the badge.
 */
class NotificationsActivity : BaseActivity() {

    private lateinit var viewModel: NotificationsViewModel
    private lateinit var recyclerAdapter: NotificationsRecyclerAdapter

    /**
     * Starts empty. It is replaced whole by each load and rebuilt by map after each update, so its
     * order and size change only when a load arrives.
     */
    private var notificationList: List<NotificationResponse> = listOf()

    // The notifications sent in the last update, applied when the server answers.
    private var pendingUpdate: List<NotificationResponse> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        childActivity = this
        setContentView(R.layout.activity_notifications)
        setHomeButtonEnabled()
        title = getString(R.string.notifications)

        viewModel = ViewModelProvider(this, ViewModelFactory(application)).get(NotificationsViewModel::class.java)

        // The adapter starts with the empty list; showList hands it each new list through
        // changeList.
        recyclerAdapter = NotificationsRecyclerAdapter(notificationList) { item -> changeNotificationStatus(item) }
        findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(this@NotificationsActivity, RecyclerView.VERTICAL, false)
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
            adapter = recyclerAdapter
        }

        setupObservers()
        getNotificationList()
    }

    private fun setupObservers() {
        // Reading notificationListObserver builds a new observer, so each emitted request gets its
        // own observer.
        compositeDisposable.add(
            viewModel.publishNotificationList.subscribe { observable ->
                observable.subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(notificationListObserver)
            }
        )
        compositeDisposable.add(
            viewModel.publishUpdateNotification.subscribe { observable ->
                observable.subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(updateNotificationObserver)
            }
        )
    }

    private fun getNotificationList() {
        ZYLog.log("Get Notification List Service Called")
        // The loading view stays up until the list observer's onNext shows the content, or onError
        // turns it into an error with retry.
        loadingWrapper.loadingView.setLoading(true)
        loadingWrapper.showLoadingView()
        viewModel.getNotificationList()
    }

    /**
     * Flips the row between read and unread.
     */
    private fun changeNotificationStatus(item: NotificationResponse) {
        // Only Unread turns into Read; any other status id turns into Unread.
        val newStatus = if (item.notificationStatusId == NotificationStatus.Unread.value)
            NotificationStatus.Read.value
        else
            NotificationStatus.Unread.value
        // copy keeps every other field of the row. Only one item is pending, so a second tap
        // before the server answers replaces the first.
        pendingUpdate = listOf(item.copy(notificationStatusId = newStatus))
        ZYLog.log("Update Notification Service Called")
        pDialog.appear(getString(R.string.updating_))
        viewModel.updateNotification(pendingUpdate)
    }

    private fun showList() {
        recyclerAdapter.changeList(notificationList)
        findViewById<TextView>(R.id.no_notifications_text).visibility =
            if (notificationList.isEmpty()) View.VISIBLE else View.GONE
        // Counts the unread rows of the list just shown and stores the count under
        // num_of_unread_notification for the badge.
        val unread = notificationList.count { it.notificationStatusId == NotificationStatus.Unread.value }
        prefs.edit().putInt("num_of_unread_notification", unread).apply()
    }

    /**
     * The getter adds each new observer to compositeDisposable, so it is disposed with the
     * activity.
     */
    private val notificationListObserver: DisposableObserver<List<NotificationResponse>>
        get() {
            val observer = object : DisposableObserver<List<NotificationResponse>>() {
                override fun onNext(t: List<NotificationResponse>) {
                    notificationList = t
                    showList()
                    loadingWrapper.showContentView()
                }

                override fun onError(e: Throwable) {
                    ZYLog.log("Get Notification List Service Error")
                    // The click listener retries by calling getNotificationList again, which shows
                    // the loading state first.
                    loadingWrapper.loadingView.set(
                        false,
                        getErrorMessageFromThrowable(appErrorConverter, e),
                        View.OnClickListener { getNotificationList() })
                }

                override fun onComplete() {
                    ZYLog.log("Get Notification List Service Success")
                }
            }
            compositeDisposable.add(observer)
            return observer
        }

    /**
     * The server's copy of a notification wins; one it did not send back takes the status that
     * was sent.
     */
    private val updateNotificationObserver: DisposableObserver<List<NotificationResponse>>
        get() {
            val observer = object : DisposableObserver<List<NotificationResponse>>() {
                override fun onNext(t: List<NotificationResponse>) {
                    pDialog.dismissDialog()
                    // Server items come first, so firstOrNull prefers them over the pending copy.
                    // Example: the list is [A unread, B] and A is sent as read. If the server
                    // returns [], A becomes read; if it returns A still unread, A stays unread.
                    val updated = t + pendingUpdate
                    // map keeps the list's order and size; returned items whose id is not in the
                    // list are ignored.
                    notificationList = notificationList.map { notification ->
                        updated.firstOrNull { it.notificationId == notification.notificationId } ?: notification
                    }
                    pendingUpdate = listOf()
                    showList()
                }

                override fun onError(e: Throwable) {
                    ZYLog.log("Update Notification Service Error")
                    pDialog.dismissDialog()
                    // notificationList is left as it was, so the row keeps its old status.
                    pendingUpdate = listOf()
                    showServiceErrorSnackbar(
                        findViewById<RecyclerView>(R.id.recycler_view),
                        getErrorMessageFromThrowable(appErrorConverter, e),
                        -1,
                        null
                    )
                }

                override fun onComplete() {
                    ZYLog.log("Update Notification Service Success")
                }
            }
            compositeDisposable.add(observer)
            return observer
        }
}
