package com.bridabex.goservice.ui.signIn

import com.bridabex.goservice.data.response.StoresItem

// Function for filtering the store list down to GoService enabled stores.
internal object GoServiceEnabledFilter: (StoresItem?) -> Boolean{
    override fun invoke(item: StoresItem?): Boolean {
        // Null items and a null flag both count as not enabled.
        return item?.goServiceEnabled ?: false
    }
}
