/*
 * On a reject trigger, calls showMessageWithCancel on the activity's shared alertDialog with the
 * reject title, the confirmation question and yes/no labels, and passes rejectWO as its action
 * lambda.
 */
package com.bridabex.goservice.ui.createWorkOrder

import com.bridabex.goservice.R
import com.bridabex.goservice.utils.showMessageWithCancel

import io.reactivex.functions.Consumer

class RejectConsumer(private val activity: CreateWorkOrderActivity) : Consumer<Unit> {
    override fun accept(it: Unit) {
        showMessageWithCancel(activity.alertDialog, activity.getString(R.string.reject), activity.getString(R.string.are_you_sure_you_want_to_reject_this_work_order), activity.getString(R.string.yes), activity.getString(R.string.no)) {
            activity.rejectWO()
        }
    }
}
