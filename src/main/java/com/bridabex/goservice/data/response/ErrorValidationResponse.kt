package com.bridabex.goservice.data.response

/**
 *   Validation error for a single field
 */
class ErrorValidationResponse {
    /**
     * Gson uses the no-arg constructor, so missing keys leave empty strings.
     */
    var fieldName: String = ""
    var errorMessage: String = ""
}
