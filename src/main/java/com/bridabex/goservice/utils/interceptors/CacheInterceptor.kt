package com.bridabex.goservice.utils.interceptors

import android.content.Context
import com.bridabex.goservice.utils.isNetworkAvailable
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Response

class CacheInterceptor(private val context: Context) : Interceptor {
    private val TAG = CacheInterceptor::class.java.name

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {

        val originalResponse = chain.proceed(chain.request())

        // With a connection the header becomes "max-age=0", so a stored copy counts as stale at
        // once; without one it allows stale use for up to 30 days.
        val maxAge = 0

        val cacheControl: CacheControl
        if (isNetworkAvailable(context)) {
            cacheControl = CacheControl.Builder()
                .maxAge(maxAge, TimeUnit.SECONDS)
                .build()
        } else {
            val maxStale = 30
            cacheControl = CacheControl.Builder()
                .maxStale(maxStale, TimeUnit.DAYS)
                .build()
        }

        return originalResponse.newBuilder()
            .removeHeader(HeaderConstants.HEADER_PRAGMA)
            .removeHeader(HeaderConstants.HEADER_CACHE_CONTROL)
            .header(HeaderConstants.HEADER_CACHE_CONTROL, cacheControl.toString())
            .build()
    }
}
