/*
 * Wraps an optional AppError, which stays null unless assigned.
 */
package com.bridabex.goservice.data.response

class ApiResponse {
    var error: AppError? = null


}
