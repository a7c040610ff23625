/*
 * Adds device, app and install headers to each request and sends it once. It sets no
 * Authorization, store, push-token or time-zone header and does not handle a 401. App name,
 * version and build come from Utilities, and a non-blank alternateAppName replaces only the name.
 */
package com.bridabex.goservice.utils.interceptors

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.bridabex.goservice.isDebugMode
import com.bridabex.goservice.utils.Utilities
import com.bridabex.goservice.utils.appInstanceId
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class CustomLoginInterceptor(
    private val prefs: SharedPreferences,
    private val context: Context,
    private val alternateAppName: String = ""
) : Interceptor {
    private var tokenType = ""

    /**
     * Fixed at construction from isDebugMode(), so every request carries the same value.
     */
    private val appType = if (isDebugMode()) "Debug" else "Release"

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        tokenType = prefs.getString("token_type", "Bearer") ?: ""

        // Each "[^ -~]" replacement turns any character outside space to tilde into "?", because
        // OkHttp rejects such header values, so "Café" becomes "Caf?".
        val requestBuilder = chain.request().newBuilder()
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

        val request = requestBuilder.build()
        // The response is returned untouched, whatever its status.
        return chain.proceed(request)
    }
}
