/*
 * Adds an Authorization header plus device, app, install, store, push-token and time-zone headers
 * to every request before sending it. On a 401 it closes that response and sends the same request
 * once more with a token from TokenRefresher(prefs). App name, version and build come from
 * Utilities, and a non-blank alternateAppName replaces only the name. The tokenType field holds
 * the prefix read at the start of a call so that the retry reuses it.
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

class CustomInterceptor(
    private val prefs: SharedPreferences,
    private val context: Context,
    private val tempAccessToken: String = "",
    private val alternateAppName: String = ""
) : Interceptor {
    private var tokenType = ""

    /**
     * Fixed at construction from isDebugMode(), not worked out per request.
     */
    private val appType = if (isDebugMode()) "Debug" else "Release"

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // A missing key gives "Bearer", so token "abc" yields the header "Bearer abc".
        tokenType = prefs.getString("token_type", "Bearer") ?: ""
        val mSelectedStore = StoreListSingleton.chosenStoreSingleton
        var storeNumber = mSelectedStore?.storeNumber ?: ""

        // tempAccessToken wins when it is non-blank; otherwise TokenRefresher(prefs, true)
        // supplies the token. Each "[^ -~]" replacement maps characters outside printable ASCII to
        // "?", because OkHttp refuses such header values, so "Café" is sent as "Caf?".
        // pushDeviceToken is empty when no "FCMtoken" is stored.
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
            .header("appName", alternateAppName.ifBlank { Utilities.getUtilities().getAppName(context) })
            .header("appversion", Utilities.getUtilities().getVersionName(context))
            .header("appBuild", Utilities.getUtilities().getVersionCode(context))
            .header("appType", appType)
            .header("appInstanceId", appInstanceId(context))
            .header("storeKey", storeNumber)
            .header("pushDeviceToken", prefs.getString("FCMtoken", "") ?: "")
            .header("Timezone", TimeZone.getDefault().id)

        val request = requestBuilder.build()
        val response = chain.proceed(request)
        // Only one retry is made, and its response is returned even if it is another 401.
        if (response.code() == 401) {
            // Closing the first response frees its connection before the chain is used again.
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
