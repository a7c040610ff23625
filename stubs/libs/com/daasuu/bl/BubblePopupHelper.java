/*
 * Stand-in for BubbleLayout (com.daasuu.bl). Its only releases were on JCenter, which is gone,
 * and no registry this build reaches serves it. Written from the app's use in QuickAction and
 * layout_sample_popup: a layout drawn as a speech bubble, shown in a PopupWindow.
 */
package com.daasuu.bl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Builds the PopupWindow that shows a BubbleLayout.
 */
public class BubblePopupHelper {

    private BubblePopupHelper() {
    }

    /**
     * The popup wraps the bubble's size, has a transparent background so only the bubble shape
     * shows, and closes on a touch outside it or on Back.
     */
    public static PopupWindow create(Context context, BubbleLayout bubbleLayout) {
        PopupWindow popupWindow = new PopupWindow(context);
        popupWindow.setContentView(bubbleLayout);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        return popupWindow;
    }
}
