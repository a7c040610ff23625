/*
 * Opens AddActionActivity whenever the stream it is subscribed to emits. It passes the work order
 * and the quote request's id as extras and starts the activity for a result with request code 0,
 * so the outcome comes back to WorkOrderDetailsActivity.
 */
package com.bridabex.goservice.ui.workOrderDetails

import android.content.Intent
import com.bridabex.goservice.data.response.QuoteRequestModel
import com.bridabex.goservice.data.response.WorkOrdersItem
import com.bridabex.goservice.ui.workOrderActions.AddActionActivity
import io.reactivex.functions.Consumer

internal class AddActionConsumer(private val quoteRequest: QuoteRequestModel, private val activity: WorkOrderDetailsActivity, private val workOrderItem: WorkOrdersItem) : Consumer<Unit> {
    override fun accept(t: Unit) {
        val intent = Intent(activity.getActivity(), AddActionActivity::class.java)
        intent.putExtra("action_type", 0)
        intent.putExtra("work_order_object", workOrderItem)
        intent.putExtra("work_order_quote_id_object", quoteRequest.quoteRequestId)
        activity.startActivityForResult(intent, 0)
    }
}
