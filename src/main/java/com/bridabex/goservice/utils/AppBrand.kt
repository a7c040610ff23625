package com.bridabex.goservice.utils

/**
 * The brand id sent at login. Kept apart from ExtensionsKt.kt, whose getAppBrand() would clash
 * on the JVM with this property's getter.
 */
val appBrand: Int
    get() = getAppBrand()
