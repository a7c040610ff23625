package com.bridabex.goservice.data.response

import com.google.gson.annotations.SerializedName

/**
 * Reply of api/Settings/ListOfStoresOwned: {result: {body: {masterAccessCode, stores}}}.
 */
class ListOfStoresOwnedResponse {

    @SerializedName("result")
    var result: ListOfStoresOwnedResult? = null

}
