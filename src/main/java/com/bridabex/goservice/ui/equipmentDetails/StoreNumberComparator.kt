/*
 * Orders store items by storeNumber using compareValues, so null items or null numbers sort before
 * any non-null number.
 */
package com.bridabex.goservice.ui.equipmentDetails

import com.bridabex.goservice.data.response.StoresItem

import java.util.Comparator

import kotlin.comparisons.compareValues

class StoreNumberComparator : Comparator<StoresItem?> {
    override fun compare(first: StoresItem?, second: StoresItem?): Int {
        return compareValues(first?.storeNumber, second?.storeNumber)
    }
}
