/*
 * Builds a password-grant login request from the user's input plus fixed client and scope values.
 * The resulting observable is emitted through publishLogin for a subscriber to run and observe.
 */
package com.bridabex.goservice.ui.signIn

import androidx.lifecycle.ViewModel
import com.bridabex.goservice.data.network.AppRepository
import com.bridabex.goservice.data.response.SignInResponse
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class SignInViewModel(
        private val appRepository: AppRepository
) : ViewModel(), SignInContract.ViewModel {

    /**
     * Emits the login observable itself, not its result. A PublishSubject drops emissions made
     * before anyone subscribes.
     */
    var publishLogin : PublishSubject<Observable<SignInResponse>> = PublishSubject.create()

    override fun attemptLogin(
        username: String,
        password: String,
        storeKey: String,
        accountType: Int,
        tenantId: String,
        appVersion: String,
        appBuild: String,
        deviceToken: String
    ) {
        // grant_type, scope and the client values are fixed here. Only the method's own arguments
        // vary from call to call.
        publishLogin.onNext(appRepository.login(
            client_id = "YOUR_CLIENT_ID",
            client_secret = "YOUR_CLIENT_SECRET",
            grant_type = "password",
            scope = "servicenet offline_access",
            accountType = accountType,
            username = username,
            password = password,
            storeKey = storeKey,
            tenantId = tenantId,
            appVersion = appVersion,
            appBuild = appBuild,
            deviceToken = deviceToken
        ))
    }

}
