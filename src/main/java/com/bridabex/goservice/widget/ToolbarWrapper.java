/*
 * Builds a screen layout with an AppBarLayout on top and the given content below. The toolbar part
 * comes from a layout id chosen by the caller. wrap picks the elevated or no-elevation base
 * layout, adds the toolbar layout to the app bar and stores the toolbar, collapsing layout and tab
 * layout it finds. The getters return null before wrap runs, or when the toolbar layout lacks the
 * matching id.
 */
package com.bridabex.goservice.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.bridabex.goservice.R;

public class ToolbarWrapper implements LayoutWrapper {
    private Context context;
    private int toolbarLayoutId;
    /**
     * Always overwritten by the constructor, so the true here never takes effect.
     */
    private boolean elevation = true;
    private AppBarLayout appBarLayout;
    private Toolbar toolbar;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private TabLayout tabLayout;

    public ToolbarWrapper(Context context, int toolbarLayoutId, boolean elevation) {
        this.context = context;
        this.toolbarLayoutId = toolbarLayoutId;
        this.elevation = elevation;
    }

    @Override
    public View wrap(@NonNull View view) {
        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        ViewGroup layout;
        if (elevation) {
            layout = (ViewGroup) layoutInflater
                    .inflate(R.layout.base_toolbar_wrapper_layout, new LinearLayout(context), false);
        } else {
            layout = (ViewGroup) layoutInflater
                    .inflate(R.layout.base_toolbar_wrapper_no_elevation_layout, new LinearLayout(context), false);
        }
        // Inflated against layout only to get its layout params, then attached to the app bar by
        // hand below.
        final View toolbarLayout = layoutInflater
                .inflate(toolbarLayoutId, layout, false);
        this.appBarLayout = layout.findViewById(R.id.app_bar);
        appBarLayout.addView(toolbarLayout);
        // Each of these three lookups gives null if toolbarLayoutId has no view with that id, so
        // layouts without tabs or collapsing behavior still work.
        toolbar = toolbarLayout.findViewById(R.id.toolbar);
        collapsingToolbarLayout = toolbarLayout.findViewById(R.id.collapsing_toolbar_layout);
        tabLayout = toolbarLayout.findViewById(R.id.tab_layout);
        ((FrameLayout) layout.findViewById(R.id.content))
                .addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return layout;
    }

    public AppBarLayout getAppBarLayout() {
        return appBarLayout;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public CollapsingToolbarLayout getCollapsingToolbarLayout() {
        return collapsingToolbarLayout;
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }
}
