package com.bridabex.goservice.ui.signIn

import com.bridabex.goservice.data.response.StoresItem

// Comparator implementation for sorting stores by store number.
internal class StoreNumberComparator<T>: Comparator<T>{
    /**
     * Unchecked cast: a non-StoresItem element throws ClassCastException. compareValues sorts null
     * items and null store numbers first.
     */
    override fun compare(o1: T, o2: T): Int = compareValues((o1 as StoresItem?)?.storeNumber,(o2 as StoresItem?)?.storeNumber)
}
