/*
 * Loads the notes and pictures of one work order and shows them with a filter. The request is
 * pushed through the view model's publishNotesAndPictures subject. The subscription made in
 * onCreate runs it off the main thread and delivers it to a new observer. The reply is merged,
 * sorted newest first and kept whole in notesAndPicturesList. applyFilter then derives the shown
 * list from that list and selectedFilter whenever the data or the filter changes. The adapter must
 * exist before setupFilter and before the first request, because applyFilter writes to it.
 */
package com.bridabex.goservice.ui.notesAndPictures

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxbinding2.view.clicks
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.R
import com.bridabex.goservice.ViewModelFactory
import com.bridabex.goservice.data.response.FilterModel
import com.bridabex.goservice.data.response.NotesAndPicturesItem
import com.bridabex.goservice.data.response.NotesAndPicturesResponse
import com.bridabex.goservice.data.response.WorkOrdersItem
import com.bridabex.goservice.ui.uiComponents.LoggedButton
import com.bridabex.goservice.ui.uiComponents.MainTitle
import com.bridabex.goservice.ui.uiComponents.QuickAction
import com.bridabex.goservice.ui.uiComponents.QuickActionListeners
import com.bridabex.goservice.ui.uiComponents.WoSummaryHeader
import com.bridabex.goservice.utils.FILTER_ALL_ATTACHMENTS
import com.bridabex.goservice.utils.FILTER_NOTES
import com.bridabex.goservice.utils.FILTER_PICTURES
import com.bridabex.goservice.utils.NOTE_TYPE
import com.bridabex.goservice.utils.PICTURE_TYPE
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.getErrorMessageFromThrowable
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

/**
 * Notes and pictures of the work order in "work_order_object", newest first, filtered to all,
 * pictures only or notes only.
 */
class MessagesAndFilesActivity : BaseActivity(), QuickActionListeners {

    /**
     * Read from the required "work_order_object" extra; a missing extra throws at the !! in
     * onCreate.
     */
    private lateinit var workOrder: WorkOrdersItem
    private lateinit var viewModel: NotesAndPicturesViewModel
    private lateinit var adapter: NotesRecyclerAdapter

    /**
     * Everything loaded, newest first. The filter only picks from this list.
     */
    private var notesAndPicturesList: List<NotesAndPicturesItem> = listOf()
    /**
     * Starts at all attachments, matching the first entry of the filter button.
     */
    private var selectedFilter = FILTER_ALL_ATTACHMENTS

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        childActivity = this
        setContentView(
            R.layout.activity_messages_and_files,
            true,
            true,
            R.layout.toolbar_custom,
            false
        )
        setHomeButtonEnabled()

        // Shows the chosen store's key in upper case, or nothing when no store is chosen.
        findViewById<TextView>(R.id.toolbar_title).text =
            StoreListSingleton.chosenStoreSingleton?.storeKey?.toUpperCase() ?: ""
        // Taps within SHORT_THROTTLE_DURATION milliseconds of the first one are dropped, so goHome
        // runs once per burst.
        compositeDisposable.add(
            findViewById<View>(R.id.toolbar_image).clicks()
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe { goHome() }
        )

        workOrder = intent.getParcelableExtra("work_order_object")!!

        findViewById<MainTitle>(R.id.main_title).setTitle(getString(R.string.messages_and_files))
        findViewById<WoSummaryHeader>(R.id.wo_summary_header).setupWoSummaryHeader(workOrder, alertDialog)

        // Starts empty; the list is filled only when the first reply arrives.
        adapter = NotesRecyclerAdapter(notesAndPicturesList)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter

        setupFilter()

        viewModel = ViewModelProvider(this, ViewModelFactory(application))
            .get(NotesAndPicturesViewModel::class.java)

        // Each emission is a request stream: run on a new thread, delivered on the main thread to
        // a new observer that is disposed with the activity.
        compositeDisposable.add(
            viewModel.publishNotesAndPictures.subscribe { request ->
                request.subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(getNotesAndPicturesObserver())
            }
        )

        // The request goes out only after the subject has a subscriber. Otherwise the emission
        // would be lost.
        getNotesAndPictures()
    }

    private fun setupFilter() {
        val filters = arrayListOf(
            FilterModel(getString(R.string.all_attachments), FILTER_ALL_ATTACHMENTS),
            FilterModel(getString(R.string.pictures), FILTER_PICTURES),
            FilterModel(getString(R.string.notes), FILTER_NOTES)
        )
        val filterButton = findViewById<LoggedButton>(R.id.attachments_filter_button)
        // The label shows the first filter, which matches the initial selectedFilter.
        filterButton.text = filters[0].name
        // The popup opens on a tap of the button and reports the choice to onFilterSelected.
        QuickAction(this, filterButton, filters, this)
    }

    override fun onFilterSelected(model: FilterModel) {
        // A filter without an id falls back to all attachments.
        selectedFilter = model.id ?: FILTER_ALL_ATTACHMENTS
        findViewById<LoggedButton>(R.id.attachments_filter_button).text = model.name
        applyFilter()
    }

    fun getNotesAndPictures() {
        // This same loading view is reused for the retry started from the error state.
        loadingWrapper.showLoadingView()
        loadingWrapper.loadingView.setLoading(true)
        ZYLog.log("Get Notes And Pictures Service Called")
        viewModel.getNotesAndPictures(workOrder.workOrderId)
    }

    private fun getNotesAndPicturesObserver(): DisposableObserver<NotesAndPicturesResponse> {
        val observer = object : DisposableObserver<NotesAndPicturesResponse>() {
            override fun onNext(response: NotesAndPicturesResponse) {
                // The sort keeps all items whatever filter is chosen. Because it is stable, items
                // with equal dates stay in merged order.
                notesAndPicturesList = response.getMergedLists().sortedByDescending { it.sortingDate }
                // Reapplies whatever filter is chosen, so a reload does not reset it.
                applyFilter()
                loadingWrapper.showContentView()
            }

            override fun onComplete() {
                ZYLog.log("Get Notes And Pictures Service Success")
            }

            override fun onError(e: Throwable) {
                ZYLog.log("Get Notes And Pictures Service Error")
                val message = getErrorMessageFromThrowable(appErrorConverter, e)
                // The error state shows the message, and a tap on it re-sends the request through
                // getNotesAndPictures.
                loadingWrapper.loadingView.set(false, message, View.OnClickListener {
                    getNotesAndPictures()
                })
            }
        }
        compositeDisposable.add(observer)
        return observer
    }

    private fun applyFilter() {
        // For example, FILTER_NOTES keeps only NOTE_TYPE items. Any value other than the pictures
        // or notes filter shows the whole list.
        val displayedList = when (selectedFilter) {
            FILTER_PICTURES -> notesAndPicturesList.filter { it.itemType == PICTURE_TYPE }
            FILTER_NOTES -> notesAndPicturesList.filter { it.itemType == NOTE_TYPE }
            else -> notesAndPicturesList
        }
        adapter.changeList(displayedList)
        adapter.notifyDataSetChanged()
        // The empty text follows the filtered list. For example, the notes filter on a work order
        // with only pictures shows it even though items exist.
        findViewById<TextView>(R.id.empty_list_text).visibility =
            if (displayedList.isEmpty()) View.VISIBLE else View.GONE
    }
}
