/*
 * Stamps each outgoing request with an Authorization header, device details limited to printable
 * ASCII, a fixed app name and version, tenant, install id, selected store and time zone, then
 * sends it. A 401 answer is closed and the request is sent once more with a token from a second
 * TokenRefresher, and whatever that call returns is passed back. The tokenType field carries the
 * prefix read at the start of a call into that retry.
 */
package com.bridabex.goservice.utils.interceptors

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.bridabex.goservice.isDebugMode
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.TokenRefresher
import com.bridabex.goservice.utils.Utilities
import com.bridabex.goservice.utils.appInstanceId
import java.io.IOException
import java.util.TimeZone
import okhttp3.Interceptor
import okhttp3.Response

class CustomGoVentoryInterceptor(
    private val prefs: SharedPreferences,
    private val context: Context,
    private val tempAccessToken: String = ""
) : Interceptor {
    private var tokenType = ""

    /**
     * Worked out once when the interceptor is built, so every request carries the same value.
     */
    private val appType = if (isDebugMode()) "Debug" else "Release"

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // A missing key gives "Bearer", so token "abc" yields the header "Bearer abc".
        tokenType = prefs.getString("token_type", "Bearer") ?: ""
        val mSelectedStore = StoreListSingleton.chosenStoreSingleton
        // With no chosen store, storeKey is sent as an empty string.
        var storeNumber = mSelectedStore?.storeNumber ?: ""

        // A non-blank tempAccessToken is used as is; only a blank one makes TokenRefresher(prefs,
        // true) supply the token. Each "[^ -~]" replacement turns any character outside space to
        // tilde into "?", since OkHttp rejects non-ASCII header values, so "Café" goes out as
        // "Caf?".
        val requestBuilder = chain.request().newBuilder()
            .header(
                "Authorization",
                String.format(
                    "$tokenType %s",
                    tempAccessToken.ifBlank { TokenRefresher(prefs, true).accessToken }
                )
            )
            .header(
                "deviceName",
                Utilities.getUtilities().getDeviceName(false)
                    .replace("[^ -~]".toRegex(), "?")
            )
            .header(
                "deviceSystemName",
                Utilities.getUtilities().deviceSystemName()
                    .replace("[^ -~]".toRegex(), "?")
            )
            .header(
                "deviceSystemVersion",
                Utilities.getUtilities().deviceSystemVersion()
                    .replace("[^ -~]".toRegex(), "?")
            )
            .header(
                "deviceModel",
                Utilities.getUtilities().deviceModel()
                    .replace("[^ -~]".toRegex(), "?")
            )
            .header(
                "deviceLocalizedModel",
                Utilities.getUtilities().deviceLocalizedModel()
                    .replace("[^ -~]".toRegex(), "?")
            )
            .header(
                "devicePlatform", Build.MODEL
                    .replace("[^ -~]".toRegex(), "?")
            )
            .header("appName","subventory")
            .header("appversion", "6.5")
            .header("appType", appType)
            .header("TenantId", prefs.getString("selected_tenant_id", "") ?: "")
            .header("appInstanceId", appInstanceId(context))
            .header("storeKey", storeNumber)
            .header("Timezone", TimeZone.getDefault().id)

        val request = requestBuilder.build()
        val response = chain.proceed(request)
        // The first response is closed to free its connection before the chain proceeds again. The
        // retry happens only once, and its result is returned even if it is another 401.
        if (response.code() == 401) {
            response.close()
            // Copying the built request keeps every other header; header() replaces only
            // Authorization.
            val requestAfterRetry = request.newBuilder()
                .header(
                    "Authorization",
                    String.format(
                        "$tokenType %s",
                        TokenRefresher(prefs).accessToken
                    )
                )
                .build()
            return chain.proceed(requestAfterRetry)
        }
        return response
    }
}
