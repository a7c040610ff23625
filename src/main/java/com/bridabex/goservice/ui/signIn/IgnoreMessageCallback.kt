package com.bridabex.goservice.ui.signIn

import android.os.Handler
import android.os.Message

// Callback implementation which does nothing- meant to not respond to any message.
internal object IgnoreMessageCallback: Handler.Callback{
    /**
     * Returning true marks the message as handled, so the Handler's own handleMessage is never
     * reached.
     */
    override fun handleMessage(msg: Message): Boolean = true
}
