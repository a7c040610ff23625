/*
 * Passes notes-and-pictures requests to the view as a stream of streams. getNotesAndPictures
 * pushes the repository's Observable for a work order into publishNotesAndPictures without
 * subscribing to it, so the observer decides how that request runs.
 */
package com.bridabex.goservice.ui.notesAndPictures

import androidx.lifecycle.ViewModel

import com.bridabex.goservice.data.network.AppRepository
import com.bridabex.goservice.data.response.NotesAndPicturesResponse

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class NotesAndPicturesViewModel(private val appRepository: AppRepository) : ViewModel(), NotesAndPicturesContract.ViewModel {
    /**
     * A PublishSubject only reaches observers already subscribed when onNext fires, so a request
     * made before the view subscribes is lost.
     */
    var publishNotesAndPictures: PublishSubject<Observable<NotesAndPicturesResponse>> = PublishSubject.create<Observable<NotesAndPicturesResponse>>()

    override fun getNotesAndPictures(workOrderId: Int) {
        publishNotesAndPictures.onNext(appRepository.getNotesAndPictures(workOrderId))
    }
}
