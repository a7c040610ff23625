/*
 * Shows the manuals and videos for one piece of equipment as two lists, switched by a radio
 * segment that flips between the pages of view_flipper. onCreate reads the equipment model id from
 * the intent, builds the view model, wires the segment and the response observer, and only then
 * issues the request. Subscribing first means whatever the view model emits for that request
 * already has a listener. The view model emits Observables rather than responses: each one is
 * subscribed on a new thread and observed on the main thread, then drives the loading wrapper and
 * fills both recyclers. Taps on the toolbar image or title go home.
 */
package com.bridabex.goservice.ui.manualsAndVideos

import android.os.Bundle
import android.view.View
import android.widget.RadioGroup

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.R
import com.bridabex.goservice.ViewModelFactory
import com.bridabex.goservice.data.response.ManualsAndVideosResponse
import com.bridabex.goservice.data.response.ManualsVideosItem
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.getErrorMessageFromThrowable
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_manuals_videos.*
import kotlinx.android.synthetic.main.toolbar_custom.*

const val MANUALS_SCREEN = 0
/**
 * These are child indexes in view_flipper (0 for manuals, 1 for videos), used both by the radio
 * segment and when results arrive.
 */
const val VIDEOS_SCREEN = 1

class ManualsVideosActivity : BaseActivity() {

    private lateinit var viewModel: ManualsAndVideosViewModel

    /**
     * Both lists start empty and are replaced only by non-null response fields, so a null field in
     * a later response keeps the earlier list.
     */
    private var manualsList = listOf<ManualsVideosItem>()
    private var videosList = listOf<ManualsVideosItem>()

    /**
     * -1 marks a missing id, and getManualsAndVideos then shows an error instead of calling the
     * service.
     */
    private var equipmentModelId: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setChildActivity(this)
        setContentView(R.layout.activity_manuals_videos, true, true, R.layout.toolbar_custom, false)
        setHomeButtonEnabled()

        // The title is the chosen store's key in upper case, or empty when no store or key is
        // chosen.
        toolbar_title.text = StoreListSingleton.getChosenStoreSingleton()?.storeKey?.toUpperCase()?: ""

        // throttleFirst turns bursts of taps within SHORT_THROTTLE_DURATION ms into one goHome
        // call, and the subscription is disposed through compositeDisposable.
        compositeDisposable.add(
            RxView.clicks(toolbar_image)
                .map(VoidToUnit)
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe{
                    goHome()
                }
        )

        compositeDisposable.add(
            RxView.clicks(toolbar_title)
                .map(VoidToUnit)
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe{
                    goHome()
                }
        )

        // The int extra stored under "work_order_object" is the id sent to the service, and it
        // defaults to -1 when the extra is absent.
        equipmentModelId = intent.getIntExtra("work_order_object", -1)

        viewModel = ViewModelProvider(this, ViewModelFactory(this.application)).get(ManualsAndVideosViewModel::class.java)
        setupSegment()
        setupObserver()
        getManualsAndVideos()
    }

    /**
     * The retry action set in the observer's onError also calls this, so it must stay repeatable
     * with the same id.
     */
    fun getManualsAndVideos(){
        if(equipmentModelId !=-1) {
            ZYLog.log("Get Manuals and Videos Service Called")
            loadingWrapper.loadingView.setLoading(true)
            viewModel.getManualsAndVideos(equipmentModelId)
        } else{
            // With no id a retry cannot succeed, so the error view's action closes the screen
            // instead.
            loadingWrapper.loadingView.set(false, getString(R.string.something_went_wrong), View.OnClickListener {
                finish()
            })
        }
    }

    private fun setupObserver(){
        compositeDisposable.add(
            viewModel.publishManualsAndVideos.subscribe {
                // Each inner Observable gets a new observer, so every request is delivered
                // separately and its callbacks reach the views on the main thread.
                it.subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(getManualsAndVideosObserver())
            }
        )
    }

    /**
     * Each call builds a fresh observer and registers it in compositeDisposable, so it is disposed
     * along with the activity's other subscriptions.
     */
    private fun getManualsAndVideosObserver() = object : DisposableObserver<ManualsAndVideosResponse>() {
        override fun onComplete() {
            ZYLog.log("Get Manuals and Videos Service Success")
        }

        override fun onNext(resp: ManualsAndVideosResponse) {
            // The lists are filled before the content view replaces the loading view.
            initializeRecyclers(resp)
            loadingWrapper.showContentView()
        }

        override fun onError(e: Throwable) {
            ZYLog.log("Get Manuals and Videos Service Error")
            val errorMessage = getErrorMessageFromThrowable(appErrorConverter, e)
            // The error view's retry repeats the request with the same equipment model id.
            loadingWrapper.loadingView.set(false, errorMessage, View.OnClickListener {
                getManualsAndVideos()
            })
        }
    }.also { compositeDisposable.add(it) }

    fun initializeRecyclers(resp: ManualsAndVideosResponse){
        resp.manuals?.let{ manualsList = it}
        resp.videos?.let{ videosList = it}

        // When the list is empty, the empty1 placeholder is shown in place of the recycler.
        if(manualsList.isNotEmpty()) {
            val adapter = ManualsRecyclerAdapter(manualsList)
            manuals_recycler_view.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
            manuals_recycler_view.addItemDecoration(DividerItemDecoration(manuals_recycler_view.context, DividerItemDecoration.VERTICAL))
            manuals_recycler_view.adapter = adapter
            manuals_recycler_view.visibility = View.VISIBLE
            empty1.visibility = View.GONE
        } else{
            manuals_recycler_view.visibility = View.GONE
            empty1.visibility = View.VISIBLE
        }
        // The videos page follows the same rule, with empty2 as its placeholder.
        if(videosList.isNotEmpty()) {
            val adapter = VideosRecyclerAdapter(videosList)
            videos_recycler_view.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
            videos_recycler_view.addItemDecoration(DividerItemDecoration(videos_recycler_view.context, DividerItemDecoration.VERTICAL))
            videos_recycler_view.adapter = adapter
            videos_recycler_view.visibility = View.VISIBLE
            empty2.visibility = View.GONE
        } else{
            videos_recycler_view.visibility = View.GONE
            empty2.visibility = View.VISIBLE
        }
        // Every response returns the flipper to the manuals page.
        view_flipper.displayedChild = MANUALS_SCREEN
    }

    private fun setupSegment(){
        sorting_segment.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener{
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                // Only the two known button ids change the page, and any other id is ignored.
                when(checkedId){
                    R.id.manuals_button -> {
                        ZYLog.logButtonClick("Manuals Radio")
                        view_flipper.displayedChild = MANUALS_SCREEN
                    }
                    R.id.videos_button -> {
                        ZYLog.logButtonClick("Videos Radio")
                        view_flipper.displayedChild = VIDEOS_SCREEN
                    }
                }
            }
        })
    }
}
