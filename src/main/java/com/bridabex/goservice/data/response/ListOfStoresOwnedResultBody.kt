/*
 * Gson-mapped reply listing owned stores and a master access code; both stay null when absent.
 */
package com.bridabex.goservice.data.response

import com.google.gson.annotations.SerializedName

class ListOfStoresOwnedResultBody {

    @SerializedName("masterAccessCode")
    var masterAccessCode: Int? = null

    @SerializedName("stores")
    var stores: List<StoresItem>? = null

}
