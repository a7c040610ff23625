/*
 * Wraps each repository add-note request as an Observable and pushes it through a subject, so the
 * subscribing fragment picks the threads and owns the subscription.
 */
package com.bridabex.goservice.ui.workOrderActions.actionFragments.addNoteAction

import androidx.lifecycle.ViewModel

import com.bridabex.goservice.data.model.AddNoteModel
import com.bridabex.goservice.data.network.AppRepository
import com.bridabex.goservice.data.response.AddNoteResponse

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class AddNoteViewModel(private val appRepository: AppRepository) : ViewModel(), AddNoteContract.ViewModel {
    var publishAddNote: PublishSubject<Observable<AddNoteResponse>> = PublishSubject.create()

    override fun addNote(workOrderId: Int, addNoteModel: AddNoteModel) {
        // A PublishSubject drops items sent before anyone subscribes, so the fragment must
        // subscribe first.
        publishAddNote.onNext(appRepository.addNote(workOrderId, addNoteModel))
    }
}
