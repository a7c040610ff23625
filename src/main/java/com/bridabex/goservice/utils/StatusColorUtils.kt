package com.bridabex.goservice.utils

import com.bridabex.goservice.R

object StatusColorUtils {
    fun getStatusColor(id: Int): Int {
        return when (id) {
            3, 4, 6 -> R.color.status_mid
            -1, 14, 15, 17, 18 -> R.color.black
            9, 12 -> R.color.status_closed_completed
            2, 8, 10, 16 -> R.color.status_closed
            13 -> R.color.app_red
            else -> R.color.status_open
        }
    }
}
