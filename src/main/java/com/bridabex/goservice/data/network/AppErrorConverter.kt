/*
 * Turns any Throwable from a Retrofit call into an AppError. An HTTP failure is parsed from its
 * error body by the injected converter. An I/O failure becomes a NETWORK error, and anything else
 * becomes an UNEXPECTED error. Each fallback carries a localized message from the Application's
 * resources plus a debugger message built from the throwable.
 */
package com.bridabex.goservice.data.network

import android.app.Application
import com.bridabex.goservice.R
import com.bridabex.goservice.data.response.AppError
import java.io.IOException
import java.util.Locale
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.HttpException

class AppErrorConverter(
    private val context: Application,
    private val converter: Converter<ResponseBody, AppError>
) {
    fun convert(t: Throwable) =
        when (t) {
            is HttpException ->
                try {
                    converter.convert(t.response()!!.errorBody()!!)
                } catch (e: IOException) {
                    // An error body that cannot be read or parsed yields UNEXPECTED, not NETWORK,
                    // even though the caught type is IOException.
                    AppError(
                        AppError.Code.UNEXPECTED,
                        context.getString(R.string.error_unexpected),
                        debuggerMessage = getDebuggerMessage(t)
                    )
                }
            is IOException ->
                AppError(
                    AppError.Code.NETWORK,
                    context.getString(R.string.error_network),
                    debuggerMessage = getDebuggerMessage(t)
                )
            else ->
                AppError(
                    AppError.Code.UNEXPECTED,
                    context.getString(R.string.error_unexpected),
                    debuggerMessage = getDebuggerMessage(t)
                )
        }

    /**
     * Locale.ENGLISH keeps the text independent of the device locale. For example, a
     * SocketTimeoutException with message "timeout" gives "SocketTimeoutException (timeout)", and
     * a null message prints as "null".
     */
    private fun getDebuggerMessage(t: Throwable) =
        String.format(Locale.ENGLISH, "%s (%s)", t::class.java.simpleName, t.message)
}
