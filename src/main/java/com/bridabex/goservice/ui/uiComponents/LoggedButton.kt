/*
 * A button that logs its text on every click before running the listener given to
 * setOnClickListener.
 */
package com.bridabex.goservice.ui.uiComponents

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatButton

import com.bridabex.goservice.utils.ZYLog

class LoggedButton : AppCompatButton {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)


    override fun setOnClickListener(l: OnClickListener?) {
        // A wrapper is installed even for a null listener, so clicks are still logged and the
        // button becomes clickable.
        super.setOnClickListener {
            ZYLog.logButtonClick(text.toString())
            if (l != null) {
                l.onClick(this)
            }
        }
    }
}
