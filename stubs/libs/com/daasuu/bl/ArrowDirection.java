/*
 * Stand-in for BubbleLayout (com.daasuu.bl). Its only releases were on JCenter, which is gone,
 * and no registry this build reaches serves it. Written from the app's use in QuickAction and
 * layout_sample_popup: a layout drawn as a speech bubble, shown in a PopupWindow.
 */
package com.daasuu.bl;

/**
 * Edge of the bubble the arrow sticks out of. The app only points it up, at the view the popup
 * opens under.
 */
public enum ArrowDirection {
    TOP
}
