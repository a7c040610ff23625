/*
 * Returns 1, 2, 3 and so on; the atomic increment keeps concurrent calls distinct.
 */
package com.bridabex.goservice.utils

import java.util.concurrent.atomic.AtomicInteger

object NotificationID
{
    private val idCounter = AtomicInteger(0)
    fun getId(): Int
    {
        return idCounter.incrementAndGet()
    }
}
