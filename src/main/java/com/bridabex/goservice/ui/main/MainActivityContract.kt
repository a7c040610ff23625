/*
 * Declares the view model operations the main screen calls: clearing a token and looking up QR
 * information.
 */
package com.bridabex.goservice.ui.main

interface MainActivityContract {

    interface ViewModel {

        fun clearToken(token: String)

        fun getQRInfo(
            storeNumber: String,
            satelliteNumber: String,
            qrText: String
        )

    }

}
