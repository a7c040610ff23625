/*
 * Handles the license-agreement lookup after sign-in. If the saved accepted version matches the
 * server's version, sign-in continues straight away. Otherwise the agreement screen is started
 * with the version, the URL, the temporary token and the store numbers.
 */
package com.bridabex.goservice.ui.signIn

import android.content.Intent
import com.bridabex.goservice.data.response.GetLicenseResponse
import com.bridabex.goservice.ui.licenseAgreement.LicenseAgreementActivity
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.dismissDialog
import io.reactivex.observers.DisposableObserver
import java.util.ArrayList

internal class LicenseAgreementCheckObserver(private val consumer: LicenseAgreementCheckConsumer) : DisposableObserver<GetLicenseResponse>() {

    override fun onNext(value: GetLicenseResponse) {
        ZYLog.log("Get License Agreement Service Success")
        consumer.activity.pDialog.dismissDialog()
        // Case is ignored, so a saved "1.2A" matches a server "1.2a" and the agreement screen is
        // skipped.
        if (consumer.activity.prefs.getString("license_agreement_version", "").equals(value.version, ignoreCase = true)) {
            consumer.activity.proceedAfterLicenseAgreement()
        } else {
            val agreementIntent = Intent(consumer.activity.activity, LicenseAgreementActivity::class.java)
                .putExtra("license_agreement_version", value.version)
                .putExtra("license_agreement_url",value.url)
                .putExtra("temp_subv_token",consumer.activity.signInResponse.subvtoken)
            // Null store entries are skipped, but a store whose storeNumber is null still adds a
            // null element. The extra is attached only when at least one element was added.
            val storeList : ArrayList<String?> = ArrayList()
            consumer.activity.signInResponse.stores?.forEach { store->
                if (store != null) storeList.add(store.storeNumber)
            }
            if (storeList.isNotEmpty()) agreementIntent.putStringArrayListExtra("stores_list",storeList)
            // The agreement screen returns its result to the activity under request code 7535.
            consumer.activity.startActivityForResult(agreementIntent,7535)
        }
    }

    /**
     * On failure the keyboard and progress dialog are closed and nothing is retried, so the user
     * stays on the sign-in screen.
     */
    override fun onError(e: Throwable) {
        consumer.activity.hideKeyboard()
        ZYLog.log("Get License Agreement Service Error")
        consumer.activity.pDialog.dismissDialog()
    }

    override fun onComplete() {

    }
}
