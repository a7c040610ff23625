/*
 * A compound view that inflates base_loading_view into itself and flips a ViewSwitcher between a
 * loading child and a message-and-button child. Appearance comes from the LoadingView styleable,
 * using R.style.AppTheme_LoadingView when neither the XML nor the theme attribute sets a value.
 * Callers drive it with setLoading, setMessage and the button methods, or all three at once
 * through set.
 */
package com.bridabex.goservice.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bridabex.goservice.R;

public class LoadingView extends FrameLayout {
    private TextView message;
    private Button button;
    private ViewSwitcher viewSwitcher;
    private ProgressBar progressBar;

    public LoadingView(@NonNull Context context) {
        // Passes null attrs and uses loadingViewStyle as the default style, the same as the
        // two-argument constructor.
        super(context, null);
        init(context, null, R.attr.loadingViewStyle);
    }

    public LoadingView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, R.attr.loadingViewStyle);
    }

    public LoadingView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        // Must run before the findViewById calls below, because the children only exist once
        // inflated into this view.
        inflate(getContext(), R.layout.base_loading_view, this);
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LoadingView, defStyleAttr, R.style.AppTheme_LoadingView);
        this.viewSwitcher = findViewById(R.id.loading_view_switcher);
        this.message = findViewById(R.id.loading_view_message);
        this.button = findViewById(R.id.loading_view_button);
        progressBar = findViewById(R.id.progress_bar);
        // MULTIPLY tints the progress spinner's drawable with colorPrimary.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        // Styleable indices: 0 message color, 1 button background, 2 button text color, 3 apply style overrides
        if (typedArray.getBoolean(3, true)) {
            // Message color falls back to colorPrimary and button text to white when the style
            // does not set them.
            this.message.setTextColor(typedArray.getColor(0, getResources().getColor(R.color.colorPrimary)));
            this.button.setTextColor(typedArray.getColor(2, getResources().getColor(R.color.white)));
            final Drawable drawable = typedArray.getDrawable(1);
            // The button keeps the background from the layout unless the style gives one.
            if (drawable != null) {
                this.button.setBackgroundDrawable(drawable);
            }
        }
        // Called only after every read, since the TypedArray cannot be used once recycled.
        typedArray.recycle();
    }

    public void setLoading(boolean isLoading) {
        // Child 0 of the switcher is shown while loading and child 1 otherwise, so the child order
        // in base_loading_view sets the meaning.
        this.viewSwitcher.setDisplayedChild(isLoading ? 0 : 1);
    }

    public void setMessage(String message) {
        this.message.setText(message);
    }

    public void setButtonOnClickListener(OnClickListener onClickListener) {
        this.button.setOnClickListener(onClickListener);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        // INVISIBLE keeps the view's space in the layout, unlike GONE.
        setVisibility(INVISIBLE);
    }

    public Button getButton() {
        return button;
    }

    public void setDisplayButton(boolean display) {
        button.setVisibility(display ? VISIBLE : GONE);
    }

    /**
     * The first argument goes to setLoading and picks the switcher child. It does not change this
     * view's visibility.
     */
    public void set(boolean visible, String message, OnClickListener onClickListener) {
        setLoading(visible);
        setMessage(message);
        setButtonOnClickListener(onClickListener);
    }
}
