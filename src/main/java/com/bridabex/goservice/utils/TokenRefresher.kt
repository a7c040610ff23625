/*
 * Gets an access token for network calls by refreshing it against the service and reading the
 * result from preferences. refreshToken builds its own Retrofit client, picks partner or store
 * credentials from preferences and the chosen store, and tries up to three times. A successful
 * response is saved through UserUtils.saveUserSession, which also resets the local expiry data
 * that isTokenExpired checks. After three failed responses the session is deleted and the app
 * restarts at the splash screen.
 */
package com.bridabex.goservice.utils

import android.content.Intent
import android.content.SharedPreferences

import com.bridabex.goservice.BaseApp
import com.bridabex.goservice.data.network.AppService
import com.bridabex.goservice.data.network.DEVICE_TYPE_VALUE
import com.bridabex.goservice.ui.splash.SplashActivity
import com.bridabex.goservice.utils.interceptors.LoggingLocalInterceptor

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class TokenRefresher (private val prefs: SharedPreferences, var checkTokenValidationLocally: Boolean = false) {
    @Throws(IOException::class)
    fun getAccessToken (): String {
        // With local checking off, every call makes a refresh request. With it on, a refresh
        // happens only after the saved lifetime has passed.
        if(checkTokenValidationLocally){
            if(isTokenExpired()) {
                refreshToken()
            }
        }else{
            refreshToken()
        }
        // The token is read after any refresh, so it holds the newly saved value. After a failed
        // refresh, it holds whatever was stored before.
        return prefs.getString("access_token", "")!!
    }

    // Property form of getAccessToken, as the interceptors read it
    val accessToken: String @JvmName("accessTokenProperty") get() = getAccessToken()

    /**
     * A new OkHttpClient and Retrofit service are built on each call, using the service URL held
     * in preferences.
     */
    private fun refreshToken() {
        val httpClient: OkHttpClient = OkHttpClient.Builder()
            .readTimeout(1, TimeUnit.MINUTES)
            .connectTimeout(1, TimeUnit.MINUTES)
            .addNetworkInterceptor(LoggingLocalInterceptor())
            .build()
        val service = Retrofit.Builder()
            .baseUrl(BaseApp.getServiceUrl(prefs))
            .addConverterFactory(GsonConverterFactory.create())
            .client(httpClient)
            .build()
            .create(AppService::class.java)
        val refreshToken = prefs.getString("refresh_token", "")
        // Called without prefs, so only the in-memory chosen store is used. If none is loaded, the
        // store number is empty.
        val storeNumber = StoreListSingleton.getStoreNumber()
        val partnerIdText = prefs.getString("partner_id_text", "")
        val password = prefs.getString("password_text", "")
        val accessCode = prefs.getString("access_code_text", "")
        val appBrand = getAppBrand()

        //Handle Partner Selection Case
        val userName: String?
        val userPassword: String?
        val partnerStoreNumber: String
        // Partners sign in with partner id and password and also send the store number. Store
        // accounts use the store number as the user name and the access code as the password.
        val accType = if (UserUtils.isPartner(prefs)) {
            userName = partnerIdText
            userPassword = password
            partnerStoreNumber = storeNumber
            PARTNER_ID_ACCOUNT_TYPE
        } else {
            userName = storeNumber
            userPassword = accessCode
            partnerStoreNumber = ""
            ACCESS_CODE_ACCOUNT_TYPE
        }
        var retry = 1
        // Only unsuccessful HTTP responses are retried. An IOException from execute leaves the
        // loop and is thrown to the caller, as declared.
        while (retry <= 3) {
            val res = service.refreshToken(
                "CLIENT_ID_PLACEHOLDER",
                "CLIENT_SECRET_PLACEHOLDER",
                "refresh_token",
                "servicenet offline_access",
                accType,
                userName!!,
                userPassword!!,
                partnerStoreNumber,
                refreshToken!!,
                appBrand,
                DEVICE_TYPE_VALUE,
                Utilities.getUtilities().getVersionName(BaseApp.appContext),
                Utilities.getUtilities().getVersionCode(BaseApp.appContext)
            ).execute()
            if (res.isSuccessful) {
                // refreshing = true updates tokens, version and notification data but keeps the
                // stored store list and account type.
                UserUtils.saveUserSession(res.body()!!, prefs, true)
                break
            } else {
                //Invalid signout the current user and go to initial screen
                if (retry == 3 && BaseApp.appContext != null) {
                    UserUtils.deleteUserSession(prefs)
                    val intent = Intent(BaseApp.appContext, SplashActivity::class.java)
                    intent.putExtra("signed_out_action", true)
                    // This runs only on the third failure, and only if an app context exists. With
                    // no context, the session is kept.
                    clearAllActivitiesAndStart(BaseApp.appContext!!, intent)
                }
            }
            retry++
        }
    }

    /** Checking locally if token has expired */
    private fun isTokenExpired(): Boolean {
        // The duration is in milliseconds and already shortened by saveUserSession. If nothing is
        // saved, both defaults are 0, so any current time counts as expired.
        val expireTime = prefs.getInt("token_expire_duration", 0)
        val startDate = prefs.getLong("token_saved_start_date", 0L)
        val currentDate = System.currentTimeMillis()
        val tokenExpireDuration = currentDate - startDate
        return tokenExpireDuration > expireTime
    }
}
