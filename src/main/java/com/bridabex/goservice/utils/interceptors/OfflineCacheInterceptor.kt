package com.bridabex.goservice.utils.interceptors

import android.content.Context
import com.bridabex.goservice.utils.isNetworkAvailable
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Application interceptor, the counterpart of CacheInterceptor: while the device has no network
 * it asks for the cached copy only, accepting one up to 30 days stale. A request with nothing in
 * the cache then gets OkHttp's 504 "Unsatisfiable Request" instead of a connection attempt. Online
 * requests pass through unchanged.
 */
class OfflineCacheInterceptor(private val context: Context) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()

        if (!isNetworkAvailable(context)) {
            val maxStale = 30
            val cacheControl = CacheControl.Builder()
                .onlyIfCached()
                .maxStale(maxStale, TimeUnit.DAYS)
                .build()

            request = request.newBuilder()
                .removeHeader(HeaderConstants.HEADER_PRAGMA)
                .cacheControl(cacheControl)
                .build()
        }

        return chain.proceed(request)
    }
}
