/*
 * Fills the activity's tenant picker from the response, reselects a saved tenant and hides the
 * progress bar. The gettingTenants flag is cleared on completion or on error, so it stays set
 * until the stream ends. On errors an alert is shown whose Retry button calls getTenants.
 */
package com.bridabex.goservice.ui.signIn

import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.ProgressBar
import com.bridabex.goservice.R
import com.bridabex.goservice.data.response.TenantsResponse
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.showAlertMessage
import io.reactivex.observers.DisposableObserver

internal class TenantsObserver(private val consumer: TenantsConsumer) : DisposableObserver<TenantsResponse>() {
    override fun onComplete() {
        consumer.activity.gettingTenants = false
    }

    override fun onNext(value: TenantsResponse) {
        // A null tenantResult leaves the existing tenant list and picker untouched.
        value.tenantResult?.let { tenantResult->
            consumer.activity.tenantsList = tenantResult.tenants
            consumer.activity.setupTenantAutoComplete() }
        // Restore the previously selected tenant, if it is still in the list
        if(consumer.activity.prefs.contains("selected_tenant_id")){
            // The id match ignores case. With tenants [A, B] and a saved id "b", the index is 1.
            // With no match, indexOfFirst gives -1, getOrNull(-1) is null and nothing is selected.
            consumer.activity.tenantsList?.indexOfFirst { tenantsItem -> (tenantsItem?.tenantId).equals(consumer.activity.prefs.getString("selected_tenant_id", ""),true) }?.let {
                index -> consumer.activity.tenantsList?.getOrNull(index)?.let{
                    consumer.activity.findViewById<AutoCompleteTextView>(R.id.autoCompleteTextView).setText(it.name)
                    // Calls the listener directly, with null views and the tenant's position, so
                    // the selection logic runs as if the user picked the item.
                    consumer.activity.findViewById<AutoCompleteTextView>(R.id.autoCompleteTextView).onItemClickListener.onItemClick(null,null,index,index.toLong())
            }
            }
        }
        // Hidden even when tenantResult was null or no saved tenant matched.
        consumer.activity.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
    }

    override fun onError(e: Throwable) {
        consumer.activity.hideKeyboard()
        ZYLog.log("Get Tenants Service Error")
        consumer.activity.alertDialog.showAlertMessage("There was an error retrieving the Brands. Please make sure you are connected to the Internet and try again.", "Warning", "Retry", false) {consumer.activity.getTenants()}
        consumer.activity.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
        // Cleared here too because an observer gets no onComplete after onError.
        consumer.activity.gettingTenants = false
    }

}
