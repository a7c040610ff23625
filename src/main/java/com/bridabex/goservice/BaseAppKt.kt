/*
 * Holds a process-wide debug flag, set in onCreate, read during network setup.
 */
@file:JvmName("BaseAppKt")

package com.bridabex.goservice

private var debugMode: Boolean = false

fun isDebugMode(): Boolean {
    return debugMode
}

fun setDebugMode(isDebugMode: Boolean) {
    debugMode = isDebugMode
}
