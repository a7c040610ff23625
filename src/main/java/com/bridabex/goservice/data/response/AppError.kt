/*
 * Models an error with a numeric code, a message, debugger text and a validation list; setting
 * code to one of the Code constants also rewrites description.
 */
package com.bridabex.goservice.data.response

import com.google.gson.annotations.SerializedName

class AppError {
    @SerializedName("success")
    var success: Boolean = false

    constructor()
    /**
     * Code is assigned before description, so the given message replaces any text that the code
     * setter chose.
     */
    constructor(code: Int, message: String, debuggerMessage: String) {
        this.code = code
        description = message
        this.debuggerMessage = debuggerMessage
    }

    @SerializedName("validation")
    var validation: List<ErrorValidationResponse>? = null

    @SerializedName("errorCode")
    var errorCode: String = ""

    @SerializedName("description")
    var description: String = ""

    var debuggerMessage: String = ""


    @SerializedName("code")
    var code: Int = 0
        set(value) {
            field = value
            // For example, code = -1001 sets description to "Unexpected error"; any code outside
            // the three constants leaves description unchanged.
            if (field==Code.NETWORK)
                description="No connectivity"
            else if(field==Code.DATA||field== Code.UNEXPECTED)description="Unexpected error"
        }

    interface Code {
        companion object {
            val NETWORK:Int=-1000
            val DATA:Int=-1001
            val UNEXPECTED:Int=-1002
        }
    }
    override fun toString(): String {
        return "AppError{" +
                "code=" + code +
                ", message='" + description + '\'' +
                ", debugger='" + debuggerMessage + '\'' +
                '}'
    }

}
