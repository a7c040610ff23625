/*
 * Subscribes to each tenants observable on a new thread and observes on the main thread. It passes
 * the results to a TenantsObserver, which updates the activity's brand picker.
 */
package com.bridabex.goservice.ui.signIn

import com.bridabex.goservice.data.response.TenantsResponse
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

internal class TenantsConsumer(val activity: SignInActivity) : Consumer<Observable<TenantsResponse>> {
    override fun accept(tenantsObservable : Observable<TenantsResponse>) {
        tenantsObservable.subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(TenantsObserver(this))
    }

}
