/*
 * Inflates a switch row layout into this LinearLayout and fills its main and sub text from the
 * SettingsSwitch styleable when those attributes are non-empty. Title, subtitle, the check
 * listener and the enabled state go to inner views, which are looked up by id on each call.
 */
package com.bridabex.goservice.ui.uiComponents

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView

import com.bridabex.goservice.R
import com.bridabex.goservice.widget.BrandSwitch

class SettingsSwitch @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    init {
        LayoutInflater.from(context).inflate(R.layout.view_settings_switch, this, true)
        val array = context.obtainStyledAttributes(attrs, R.styleable.SettingsSwitch, 0, 0)

        // SettingsSwitch indices: 0 = title, 1 = sub title
        val titleName = array.getString(0)
        val subTitleName = array.getString(1)


        if (!titleName.isNullOrEmpty()) {
            setTitle(titleName)
        }

        if (!subTitleName.isNullOrEmpty()) {
            setSubTitle(subTitleName)
        }
        array.recycle()
    }


    fun setTitle(name:String){
        findViewById<TextView>(R.id.mainText).setText(name)
    }


    fun setSubTitle(name:String){
        findViewById<TextView>(R.id.subText).setText(name)
    }

    // Property forms of the setters above, as the screens use them
    var title: String
        /**
         * JvmName is needed because the default setter name would clash with setTitle(String)
         * above; the getter reads the shown text back.
         */
        @JvmName("titleProperty") get() = findViewById<TextView>(R.id.mainText).text.toString()
        @JvmName("titleProperty") set(value) = setTitle(value)
    var subTitle: String
        @JvmName("subTitleProperty") get() = findViewById<TextView>(R.id.subText).text.toString()
        @JvmName("subTitleProperty") set(value) = setSubTitle(value)


    fun setOnCheckedChangeListener(onCheckedChangeListener:CompoundButton.OnCheckedChangeListener){
        findViewById<BrandSwitch>(R.id.mSwitch).setOnCheckedChangeListener(onCheckedChangeListener)
    }

    /**
     * Calls super so this row's own enabled flag changes too, then mirrors the flag onto the
     * switch so it stops or resumes taking user toggles.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        findViewById<BrandSwitch>(R.id.mSwitch).setEnabled(enabled)
    }
}
