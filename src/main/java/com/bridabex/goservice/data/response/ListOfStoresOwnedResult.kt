package com.bridabex.goservice.data.response

import com.google.gson.annotations.SerializedName

/**
 * The "result" object of ListOfStoresOwnedResponse, holding the body with the stores.
 */
class ListOfStoresOwnedResult {

    @SerializedName("body")
    var body: ListOfStoresOwnedResultBody? = null

}
