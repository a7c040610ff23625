/*
 * Inflates a section title layout into this LinearLayout and, when the XML supplies a non-empty
 * title attribute, shows it in the inner text view. The setters pass text, color, size and
 * background on to that inner view, and each one looks the view up by id when it is called.
 */
package com.bridabex.goservice.ui.uiComponents

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import com.bridabex.goservice.R

class SectionTitle @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_section_title, this, true)
        val array = context.obtainStyledAttributes(attrs, R.styleable.TextViewAttrs, 0, 0)

        // Index 1 of TextViewAttrs holds the title
        val titleName = array.getString(1)
        if (titleName != null && titleName.isNotEmpty()) {
            setTitle(titleName)
        }
        array.recycle()
    }

    fun setTitle(name:String){
       findViewById<TextView>(R.id.section_title_text).setText(name)
    }

    fun setTitleColor(color:Int){
        findViewById<TextView>(R.id.section_title_text).setTextColor(color)
    }

    fun setTitleTextSize(textSize:Float){
        findViewById<TextView>(R.id.section_title_text).textSize = textSize
    }

    /**
     * Applies the background to the inner title text, not to this container.
     */
    override fun setBackgroundResource(resid: Int) {
        findViewById<TextView>(R.id.section_title_text).setBackgroundResource(resid)
    }

}
