/*
 * A title bar that inflates a layout holding one TextView and routes title, color, text size and
 * background changes to it. The title can also come from the XML title attribute.
 */
package com.bridabex.goservice.ui.uiComponents

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

import com.bridabex.goservice.R

class MainTitle @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
): LinearLayout(context, attrs, defStyleAttr) {
    init { inflate(context, R.layout.view_main_title, this)
        context.theme.obtainStyledAttributes(attrs, R.styleable.TextViewAttrs, 0, 0).apply {
            // title attribute of TextViewAttrs
            var title = getString(1)

            if(!title.isNullOrEmpty()) this@MainTitle.setTitle(title)

            // The TypedArray must be recycled once it has been read.
            recycle()
        }
    }

    fun setTitle(name: String){
        findViewById<TextView>(R.id.main_title_text).text = name
    }

    // Property form of setTitle, as the screens use it
    var title: String
        /**
         * Both accessors take a JvmName because the setter's default JVM name would clash with
         * setTitle(String).
         */
        @JvmName("titleProperty") get() = findViewById<TextView>(R.id.main_title_text).text.toString()
        @JvmName("titleProperty") set(value) = setTitle(value)

    fun setTitleColor(color: Int){
        findViewById<TextView>(R.id.main_title_text).setTextColor(color)
    }

    fun setTitleTextSize(textSize: Float){
        findViewById<TextView>(R.id.main_title_text).textSize = textSize
    }

    /**
     * Sets the background on the inner TextView, not on this layout.
     */
    override fun setBackgroundResource(resid: Int) {
        findViewById<TextView>(R.id.main_title_text).setBackgroundResource(resid)
    }
}
