/*
 * Wraps a content view in a layout that holds a ViewSwitcher, with a LoadingView as child 0 and
 * the content as child 1. wrap must run before any other method, because it fills the switcher and
 * loadingView fields.
 */
package com.bridabex.goservice.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;

import com.bridabex.goservice.R;

public class LoadingWrapper implements LayoutWrapper {

    private ViewSwitcher switcher;
    private LoadingView loadingView;
    private final Context context;

    public LoadingWrapper(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public View wrap(@NonNull View view) {
        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        // The throwaway LinearLayout parent lets the root's layout params be read. Passing false
        // for attachToRoot leaves the root unattached so the caller can place it.
        final View layout = layoutInflater.inflate(R.layout.base_loading_wrapper_layout, new LinearLayout(context), false);
        switcher = layout.findViewById(R.id.view_switcher);
        loadingView = layout.findViewById(R.id.loading_view);
        final FrameLayout content = layout.findViewById(R.id.content);
        // The content fills the frame whichever layout params it had before.
        content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return layout;
    }

    public void showLoadingView() {
        // Index 0 is the LoadingView child, matching isLoading below.
        this.switcher.setDisplayedChild(0);
    }

    public void showContentView() {
        this.switcher.setDisplayedChild(1);
    }

    public boolean isLoading() {
        return this.switcher.getDisplayedChild() == 0;
    }

    public LoadingView getLoadingView() {
        return loadingView;
    }
}
