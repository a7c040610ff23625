/*
 * Declares the store-list view-model call that requests the stores owned by an account.
 */
package com.bridabex.goservice.ui.storeList

interface StoreListContract {
    interface ViewModel {
        fun listOfStoresOwned(subvToken: String, tenantId: String, accountType: String)
    }
}
