package com.bridabex.goservice.utils.interceptors

import com.bridabex.goservice.utils.ZYLog
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Network interceptor of the sign-in client. It logs each request line and the status and timing
 * of its response through ZYLog.logApiDetails. Bodies and headers are not logged, because the
 * sign-in form carries the user's credentials.
 */
class LoggingInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // The URL goes in as an argument, never as the pattern: an encoded URL contains '%'.
        ZYLog.logApiDetails("--> %s %s", request.method(), request.url())

        val startNs = System.nanoTime()
        val response: Response
        try {
            // A network interceptor must call proceed exactly once.
            response = chain.proceed(request)
        } catch (e: IOException) {
            ZYLog.logApiDetails("<-- HTTP FAILED %s: %s", request.url(), e.toString())
            throw e
        }
        val tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs)

        ZYLog.logApiDetails(
            "<-- %d %s %s (%dms)",
            response.code(), response.message(), response.request().url(), tookMs
        )
        return response
    }
}
