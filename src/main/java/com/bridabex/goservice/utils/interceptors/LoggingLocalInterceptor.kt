package com.bridabex.goservice.utils.interceptors

import okhttp3.Interceptor

/**
 * Network interceptor of the authorised clients: logs as LoggingInterceptor does. Headers are not
 * logged, because they carry the access token.
 */
class LoggingLocalInterceptor : Interceptor by LoggingInterceptor()
