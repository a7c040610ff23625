/*
 * Keeps one process-wide work-order list: setters copy a list in, getters copy it out, and
 * replaceWoSingleton swaps the entry sharing a workOrderId.
 */
package com.bridabex.goservice.data.model

import com.bridabex.goservice.data.response.WorkOrdersItem

object WorkOrderSingleton {
    var workOrdersSingleton: MutableList<WorkOrdersItem>? = null

    fun replaceWoSingleton(wo: WorkOrdersItem) {
        workOrdersSingleton?.let { list ->
            val oldWo = list.find { it.workOrderId == wo.workOrderId }
            // With no match, find gives null and indexOf returns -1, so nothing changes; an unset
            // list is skipped too.
            val index = list.indexOf(oldWo)
            if (index != -1) {
                list[index] = wo
            }
        }
    }

    fun setWoSingletonList(list: List<WorkOrdersItem>) {
        workOrdersSingleton = list.toMutableList()
    }

    fun getWoSingletonList(): List<WorkOrdersItem> {
        return workOrdersSingleton?.toList() ?: ArrayList()
    }

    // Property form of the accessors above, as the screens use it
    var woSingletonList: List<WorkOrdersItem>?
        @JvmName("woSingletonListProperty") get() = getWoSingletonList()
        /**
         * Assigning null stores an empty list, not null.
         */
        @JvmName("woSingletonListProperty") set(value) = setWoSingletonList(value.orEmpty())
}
