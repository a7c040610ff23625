/*
 * Lets store list rows hand selections, info requests and code resets to their host.
 */
package com.bridabex.goservice.ui.storeList

import com.bridabex.goservice.data.response.StoresItem

interface StoreListCallback {
    fun storeSelected(storeKey: String)
    fun openStoreInformation(storesItem: StoresItem)
    fun resetMasterAccessCode()
}
