/*
 * Subscribes to each login observable on a new thread and delivers the results on the main thread.
 * The results go to a SignInResponseObserver, which acts on the activity.
 */
package com.bridabex.goservice.ui.signIn

import com.bridabex.goservice.data.response.SignInResponse
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

internal class SignInResponseConsumer(val activity: SignInActivity) : Consumer<Observable<SignInResponse>> {
    override fun accept(loginObservable : Observable<SignInResponse>) {
        loginObservable.subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(SignInResponseObserver(this))
    }

}
