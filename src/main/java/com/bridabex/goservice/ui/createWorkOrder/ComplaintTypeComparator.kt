/*
 * Sorts by isCustom in descending order because lhs and rhs are swapped, so null isCustom sorts
 * last.
 */
package com.bridabex.goservice.ui.createWorkOrder

import com.bridabex.goservice.data.model.SearchableListObjectModel

import java.util.Comparator

class ComplaintTypeComparator<T> : Comparator<T> {
    override fun compare(lhs: T, rhs: T): Int {
        // Both items must be SearchableListObjectModel instances, or the casts throw
        // ClassCastException.
        return compareValues((rhs as SearchableListObjectModel).isCustom, (lhs as SearchableListObjectModel).isCustom)
    }
}
