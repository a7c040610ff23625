/*
 * Holds header names as string constants. CacheInterceptor reads HEADER_PRAGMA and
 * HEADER_CACHE_CONTROL from here, while the other interceptors spell the same names as literals,
 * so a change here does not reach them.
 */
package com.bridabex.goservice.utils.interceptors

object HeaderConstants {
    const val HEADER_PRAGMA = "Pragma"
    const val HEADER_CACHE_CONTROL = "Cache-Control"
    const val AUTH_TOKEN_HEADER = "Authorization"
    const val ACCEPT_LANGUAGE = "Accept-Language"
    const val DEVICE_NAME = "deviceName"
    const val DEVICE_SYSTEM_NAME = "deviceSystemName"
    const val DEVICE_SYSTEM_VERSION = "deviceSystemVersion"
    const val DEVICE_MODEL = "deviceModel"
    const val DEVICE_LOCALIZED_MODEL = "deviceLocalizedModel"
    const val DEVICE_PLATFORM = "devicePlatform"
    const val APP_NAME = "appName"
    /**
     * The lower-case "appversion" matches the literal the interceptors send.
     */
    const val APP_VERSION = "appversion"
    const val APP_BUILD = "appBuild"
    const val APP_TYPE = "appType"
    const val APP_INSTANCE_ID = "appInstanceId"
    const val STORE_KEY = "storeKey"
    const val DEVICE_TOKEN = "pushDeviceToken"
    const val TIMEZONE = "Timezone"
    const val TENANT_ID = "TenantId"
}
