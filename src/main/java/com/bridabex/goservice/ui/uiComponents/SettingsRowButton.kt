/*
 * Inflates a settings row layout into this LinearLayout and configures it from TextViewAttrs: a
 * title, a top border and an arrow. The border and arrow are shown by default and become
 * INVISIBLE, still keeping their space, when their attribute is false. Title access and click
 * handling go to inner views found by id, so the layout must contain them.
 */
package com.bridabex.goservice.ui.uiComponents

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bridabex.goservice.R

class SettingsRowButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_settings_row_button, this, true)
        val array = context.obtainStyledAttributes(attrs, R.styleable.TextViewAttrs, 0, 0)

        // TextViewAttrs indices: 0 = arrow, 1 = title, 2 = top border
        val titleName = array.getString(1)
        // Null or empty titles skip setTitle, so the inflated text stays as it is.
        if (!titleName.isNullOrEmpty()) {
            setTitle(titleName)
        }

        if (array.getBoolean(2, true)) {
            findViewById<View>(R.id.topView).setVisibility(View.VISIBLE)
        } else {
            findViewById<View>(R.id.topView).setVisibility(View.INVISIBLE)
        }

        if (array.getBoolean(0, true)) {
            findViewById<ImageView>(R.id.arrow_image).setVisibility(View.VISIBLE)
        } else {
            findViewById<ImageView>(R.id.arrow_image).setVisibility(View.INVISIBLE)
        }
        array.recycle()
    }

    fun setTitle(name:String){
        findViewById<TextView>(R.id.title_text).setText(name)
    }

    fun getTitle():String{
        return findViewById<TextView>(R.id.title_text).text.toString()
    }

    // Property form of the title accessors, as the screens use it
    var title: String
        /**
         * JvmName renames the JVM accessors so they do not clash with getTitle/setTitle above.
         */
        @JvmName("titleProperty") get() = getTitle()
        @JvmName("titleProperty") set(value) = setTitle(value)

    /**
     * Clicks are registered on the inner container, not on this view.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        findViewById<ConstraintLayout>(R.id.button_container).setOnClickListener(l)
    }
}
