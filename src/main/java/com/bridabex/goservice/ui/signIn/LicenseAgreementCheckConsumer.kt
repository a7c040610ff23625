/*
 * Subscribes to each license-agreement observable it receives. The request runs on a new thread,
 * and the result comes back on the main thread to a LicenseAgreementCheckObserver, which reaches
 * the activity through this consumer.
 */
package com.bridabex.goservice.ui.signIn

import com.bridabex.goservice.data.response.GetLicenseResponse
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

internal class LicenseAgreementCheckConsumer(val activity: SignInActivity) : Consumer<Observable<GetLicenseResponse>> {
    override fun accept(oGetLicenseAgreement: Observable<GetLicenseResponse>) {
        oGetLicenseAgreement.subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(LicenseAgreementCheckObserver(this))
    }

}
