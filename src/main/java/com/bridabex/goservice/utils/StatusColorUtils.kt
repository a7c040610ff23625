/*
 * Maps a work order status id to a color resource for display, giving several statuses the same
 * color and giving any id not listed the open-status color.
 */
package com.bridabex.goservice.utils

import com.bridabex.goservice.R
import com.bridabex.goservice.data.enums.WorkOrderStatus

object StatusColorUtils {
    fun getStatusColor(id: Int): Int {
        return when (id) {
            WorkOrderStatus.DispatchConfirmed.value, WorkOrderStatus.OnSite.value, WorkOrderStatus.Incomplete.value -> R.color.status_mid
            -1, WorkOrderStatus.AutoCompleted.value, WorkOrderStatus.WaitingForReview.value, WorkOrderStatus.ReviewCancelled.value, WorkOrderStatus.Scheduled.value -> R.color.black
            WorkOrderStatus.ProposalApproved.value, WorkOrderStatus.ClosedCompleted.value -> R.color.status_closed_completed
            WorkOrderStatus.ClosedCancelled.value, WorkOrderStatus.ClosedDeclined.value, WorkOrderStatus.ClosedUnsatisfied.value, WorkOrderStatus.ClosedRejected.value -> R.color.status_closed
            // On hold is the only status that gets the red app color.
            WorkOrderStatus.OnHold.value -> R.color.app_red
            else -> R.color.status_open
        }
    }
}
