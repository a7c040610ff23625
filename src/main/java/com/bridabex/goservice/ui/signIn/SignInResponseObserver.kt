/*
 * Reacts to the login result by first storing it on the activity. With no stores it shows a
 * failure snackbar. Otherwise BOHA brands skip the license check and other brands start it. A
 * service error offers a retry that restarts from the storage-permission check.
 */
package com.bridabex.goservice.ui.signIn

import android.os.Handler
import com.bridabex.goservice.R
import com.bridabex.goservice.data.response.SignInResponse
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.dismissDialog
import com.bridabex.goservice.utils.isBohaBrand
import io.reactivex.observers.DisposableObserver

internal class SignInResponseObserver(private val consumer: SignInResponseConsumer) : DisposableObserver<SignInResponse>() {

    override fun onNext(t: SignInResponse) {
        // Stored before branching so that later steps, such as the license observer, can read the
        // token and the store list.
        consumer.activity.signInResponse = t
        if(consumer.activity.signInResponse.stores.isNullOrEmpty())
            with(consumer.activity){
                pDialog.dismissDialog()
                ZYLog.log("Login Service Error")
                showServiceErrorSnackbar(findViewById(R.id.password_text), "Sign In failed",R.string.empty_string,IgnoreMessageCallback)
            }
        // the license agreement is skipped for BOHA brands
        else
            if(isBohaBrand()) consumer.activity.proceedAfterLicenseAgreement()
            else consumer.activity.checkLicenseAgreement()
    }

    override fun onComplete() {

    }

    override fun onError(e: Throwable) {
        consumer.activity.pDialog.dismissDialog()
        ZYLog.log("Login Service Error")
        // Retry reruns the flow from checkStoragePermission rather than resubmitting the login.
        // Returning true marks the message as handled.
        consumer.activity.showServiceErrorSnackbar(consumer.activity.findViewById(R.id.password_text), "Sign In failed",R.string.retry,Handler.Callback {
            consumer.activity.checkStoragePermission()
            true
        })

    }
}
