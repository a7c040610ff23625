package com.bridabex.goservice.data.response

/**
 * This class represents token received from Go Ventory API
 */
class GoVentorySignInResult {
    var token: String? = null
        /**
         * Callers cannot assign token. It stays null unless JSON parsing fills it.
         */
        private set
}
