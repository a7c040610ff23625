/*
 * Builds a work order details button from TextViewAttrs: a non-empty title is applied, and the top
 * border and arrow stay visible unless their flags are false. When false they become INVISIBLE and
 * still take up space. Title, click and disable calls all act on inner views found by id in the
 * inflated layout.
 */
package com.bridabex.goservice.ui.uiComponents

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout

import com.bridabex.goservice.R

/**
 * Custom view for buttons in WO details screen, contains a title,
 * an optional top border and an optional arrow
 * */
class WoDetailsButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_wo_details_button, this, true)
        val array = context.obtainStyledAttributes(attrs, R.styleable.TextViewAttrs, 0, 0)

        // TextViewAttrs indices: 0 = arrow, 1 = title, 2 = top border
        val titleName = array.getString(1)
        if (!titleName.isNullOrEmpty()) {
            setTitle(titleName)
        }

        // The default of true keeps the border shown when the attribute is absent.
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

    fun getTitle():String{
        return findViewById<TextView>(R.id.title_text).text.toString()
    }

    fun setTitle(name:String){
        findViewById<TextView>(R.id.title_text).setText(name)
    }

    // Property form of the title accessors, as the screens use it
    var title: String
        /**
         * JvmName keeps these accessors from clashing with getTitle/setTitle on the JVM.
         */
        @JvmName("titleProperty") get() = getTitle()
        @JvmName("titleProperty") set(value) = setTitle(value)

    /**
     * Only restyles the button: the text turns grey and the container background transparent,
     * while any click listener stays attached.
     */
    fun disable(){
        findViewById<TextView>(R.id.title_text).setTextColor(AppCompatResources.getColorStateList(context, R.color.grey))
        findViewById<ConstraintLayout>(R.id.button_container).setBackgroundColor(resources.getColor(R.color.transparent))
    }

    /**
     * Registers on the inner container, so the listener receives that view, not this one.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        findViewById<ConstraintLayout>(R.id.button_container).setOnClickListener(l)
    }
}
