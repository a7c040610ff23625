/*
 * A SwitchCompat that tints its thumb and track when it is built, so no theme setup is needed.
 * Each constructor calls the superclass first, then init, which calls setSwitchColor, which sets
 * both tint lists from the switch_track_color resource.
 */
package com.bridabex.goservice.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.bridabex.goservice.R;

public class BrandSwitch extends SwitchCompat {
    /**
     * Every constructor applies the tints through init.
     */
    public BrandSwitch(Context context) {
        super(context);
        init(context);
    }

    public BrandSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BrandSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(@NonNull Context context) {
        setSwitchColor(context);
    }

    private void setSwitchColor(@NonNull Context context) {
        int withAlpha = ContextCompat.getColor(context, R.color.switch_track_color);
        // Keeps the RGB of switch_track_color but sets alpha to 77 of 255, about 30% opacity, for
        // the disabled and checked track.
        withAlpha = Color.argb(77, Color.red(withAlpha), Color.green(withAlpha), Color.blue(withAlpha));

        // Both states map to white, so the thumb looks the same checked or unchecked.
        DrawableCompat.setTintList(getThumbDrawable(), new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{Color.WHITE, Color.WHITE}));

        // A ColorStateList uses the first state set that matches, so disabled and checked must
        // come before plain checked, or a disabled checked switch would get the full color. The
        // empty set matches anything left over, giving light gray.
        DrawableCompat.setTintList(getTrackDrawable(), new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked},
                        new int[]{android.R.attr.state_checked},
                        new int[]{}},
                new int[]{withAlpha, ContextCompat.getColor(context, R.color.switch_track_color), Color.LTGRAY}));
    }
}
