/*
 * Callback through which QuickAction reports the filter a user tapped.
 */
package com.bridabex.goservice.ui.uiComponents

import com.bridabex.goservice.data.response.FilterModel

interface QuickActionListeners {
    fun onFilterSelected(model: FilterModel)
}
