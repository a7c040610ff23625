/*
 * Interface for objects that put a given view inside a larger layout and return it.
 */
package com.bridabex.goservice.widget;

import android.view.View;

public interface LayoutWrapper {
    View wrap(View view);
}
