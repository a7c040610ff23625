/*
 * Declares the single action that uploads logs for a store as multipart maps.
 */
package com.bridabex.goservice.ui.sendLogs

import okhttp3.RequestBody

interface SendLogsContract {

    interface ViewModel {
        fun sendLogs(
            storeNumber: String,
            model: Map<String, RequestBody>,
            logs: Map<String, RequestBody>
        )
    }
}
