/*
 * Shows a note form for a single work order, which arrives as a parcelable argument, and sends the
 * note through the view model. When the activity is created, the fragment first subscribes to the
 * view model's subject of request Observables and then wires the throttled save button to
 * saveNote. saveNote checks the text, shows the progress dialog and asks the view model for a
 * request. Each request Observable that comes back runs on a new thread and is observed on the
 * main thread by a fresh observer. That observer dismisses the dialog, offers a retry snackbar on
 * error, and on completion sets RESULT_OK and finishes the host activity.
 */
package com.bridabex.goservice.ui.workOrderActions.actionFragments.addNoteAction

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.bridabex.goservice.BaseFragment
import com.bridabex.goservice.R
import com.bridabex.goservice.ViewModelFactory
import com.bridabex.goservice.data.model.AddNoteModel
import com.bridabex.goservice.data.response.AddNoteResponse
import com.bridabex.goservice.data.response.WorkOrdersItem
import com.bridabex.goservice.ui.notesAndPictures.MessagesAndFilesActivity
import com.bridabex.goservice.ui.uiComponents.LoggedButton
import com.bridabex.goservice.ui.workOrderDetails.WorkOrderDetailsActivity
import com.bridabex.goservice.utils.Utilities
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.appear
import com.bridabex.goservice.utils.dismissDialog
import com.bridabex.goservice.utils.getErrorMessageFromThrowable
import com.bridabex.goservice.utils.showSnack
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

class AddNoteFragment : BaseFragment() {
    //Initializing View model
    private lateinit var viewModel: AddNoteViewModel
    /**
     * Stays null until onActivityCreated reads it from the arguments, and saveNote force-unwraps
     * its id.
     */
    private var workOrder: WorkOrdersItem? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_add_note, container, false)
    }

    companion object {
        /**
         * The bundle key must match the key read in onActivityCreated and the extra passed to the
         * messages screen.
         */
        fun newInstance(workOrder: WorkOrdersItem): AddNoteFragment {
            val fragment = AddNoteFragment()
            val args = Bundle()
            args.putParcelable("work_order_object", workOrder)
            fragment.arguments = args
            return fragment
        }
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        workOrder = arguments?.getParcelable("work_order_object")

        viewModel = ViewModelProvider(this, ViewModelFactory(activity!!.application)).get(AddNoteViewModel::class.java)

        // Subscribes before any save is possible, because a PublishSubject drops requests emitted
        // while it has no subscriber; each read of addNoteDisposable builds a new observer, so
        // every request gets its own.
        compositeDisposable.add(viewModel.publishAddNote.subscribe { o -> o.subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(addNoteDisposable) })

        populateUI()

        // throttleFirst lets one tap through and drops any others within SHORT_THROTTLE_DURATION
        // milliseconds, which guards against duplicate submissions.
        compositeDisposable.add(RxView.clicks(view!!.findViewById<LoggedButton>(R.id.save_button)).map(VoidToUnit).throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
            .subscribe { saveNote() })
    }

    fun saveNote() {
        val note = view!!.findViewById<EditText>(R.id.note_edittext).text.toString()
        Utilities.dismissKeyboard(context, view!!.findViewById<EditText>(R.id.note_edittext))
        // Only a zero-length note is rejected, so text made only of spaces is still sent.
        if (note.isEmpty()) {
            view!!.findViewById<EditText>(R.id.note_edittext)
                .showSnack(getString(R.string.all_fields_are_required))
        } else {
            pDialog.appear(getString(R.string.adding_message_))
            ZYLog.log("Add Note Service Called")
            // The work order id is passed both as the first argument and inside the model, and a
            // missing work order throws here.
            viewModel.addNote(
                workOrder?.workOrderId!!, AddNoteModel(
                    workOrder?.workOrderId!!,
                    note
                )
            )
        }
    }

    private fun populateUI() {
        view!!.findViewById<TextView>(R.id.service_provider_name).text = workOrder?.serviceProviderName
    }

    override fun onResume() {
        super.onResume()
        Utilities.dismissKeyboard(context, view!!.findViewById<EditText>(R.id.note_edittext))
    }

    /**
     * @property addNoteDisposable Disposable of add note response
     * Dismisses the progress dialog on a response, offers a retry on error and
     * finishes the activity on completion, opening the messages screen when started from the work order details.
     */
    private val addNoteDisposable: DisposableObserver<AddNoteResponse>
        get() {
            val observer: DisposableObserver<AddNoteResponse> = object : DisposableObserver<AddNoteResponse>() {
                override fun onNext(t: AddNoteResponse) {
                    pDialog.dismissDialog()
                }

                override fun onError(e: Throwable) {
                    ZYLog.log("Add Note Service Error")
                    pDialog.dismissDialog()
                    val error = appErrorConverter.getErrorMessageFromThrowable(e)
                    // Retry calls saveNote again, which re-reads the current text, so edits made
                    // after the failure are the ones sent.
                    view!!.findViewById<TextView>(R.id.work_order_title).showServiceErrorSnackbar(
                        error, R.string.retry,
                        Handler.Callback {
                            saveNote()
                            true
                        })
                }

                override fun onComplete() {
                    ZYLog.log("Add Note Service Success")
                    // callingActivity is set only when this activity was started for a result, and
                    // the messages screen opens only when that caller was the work order details
                    // screen.
                    if (activity?.callingActivity != null && activity?.callingActivity?.className == WorkOrderDetailsActivity::class.java.name) {
                        val intent = Intent(activity, MessagesAndFilesActivity::class.java)
                        intent.putExtra("work_order_object", workOrder)
                        startActivity(intent)
                    }
                    // The activity finishes after the messages screen is started, so the note form
                    // is not left behind it.
                    activity?.setResult(Activity.RESULT_OK, null)
                    activity?.finish()
                }
            }
            // Adding the observer to compositeDisposable lets a pending request be disposed
            // together with the fragment's other subscriptions.
            compositeDisposable.add(observer)
            return observer
        }

}
