/*
 * Declares the login entry point a sign-in view model implements. Credentials, tenant, app version
 * and device token all arrive in one call.
 */
package com.bridabex.goservice.ui.signIn

interface SignInContract {
    interface ViewModel{
        fun attemptLogin(
            username: String,
            password: String,
            storeKey: String,
            accountType: Int,
            tenantId: String,
            appVersion: String,
            appBuild: String,
            deviceToken: String
        )
    }
}
