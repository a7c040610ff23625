/*
 * Gson sets the success flag, which stays false when the key is absent.
 */
package com.bridabex.goservice.data.response

import com.google.gson.annotations.SerializedName

class SuccessResponse {
    @SerializedName("success")
    var success: Boolean = false
}
