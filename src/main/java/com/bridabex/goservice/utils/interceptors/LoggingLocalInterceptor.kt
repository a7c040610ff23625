package com.bridabex.goservice.utils.interceptors

import com.bridabex.goservice.utils.ZYLog
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Network interceptor of the authorised clients. It logs each request line, then the status,
 * timing and the start of the response body through ZYLog.logApiDetails. Headers are not logged,
 * because they carry the access token.
 */
class LoggingLocalInterceptor : Interceptor {

    // At most this many bytes of a response body are copied into the log.
    private val maxLoggedBodyBytes = 4096L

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
        if (isReadableBody(response)) {
            // peekBody copies the first bytes and leaves the body unread for the caller.
            ZYLog.logApiDetails("%s", response.peekBody(maxLoggedBodyBytes).string())
        }
        return response
    }

    /**
     * Only uncompressed JSON or text bodies are logged. A network interceptor sees the body as it
     * came over the wire, so a gzip-encoded one would log as garbage, and so would a file.
     */
    private fun isReadableBody(response: Response): Boolean {
        val body = response.body() ?: return false
        val encoding = response.header("Content-Encoding")
        if (encoding != null && !encoding.equals("identity", ignoreCase = true)) return false
        val contentType = body.contentType() ?: return false
        return contentType.type() == "text" || contentType.subtype().contains("json")
    }
}
