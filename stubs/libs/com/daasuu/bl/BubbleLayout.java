/*
 * Stand-in for BubbleLayout (com.daasuu.bl). Its only releases were on JCenter, which is gone,
 * and no registry this build reaches serves it. Written from the app's use in QuickAction and
 * layout_sample_popup: a layout drawn as a speech bubble, shown in a PopupWindow.
 */
package com.daasuu.bl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout drawn as a white rounded box with a thin grey outline and a small arrow on its
 * top edge, near the left. The top padding is increased by the arrow's height so the children
 * sit inside the box, below the arrow.
 */
public class BubbleLayout extends FrameLayout {

    private static final int FILL_COLOR = Color.WHITE;
    private static final int STROKE_COLOR = 0xFFCCCCCC;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path bubblePath = new Path();
    private final Path arrowPath = new Path();
    private final RectF boxRect = new RectF();

    private final float arrowWidth;
    private final float arrowHeight;
    private final float arrowOffset;
    private final float cornerRadius;
    private final float strokeWidth;

    // The padding from the layout file, before room for the arrow is added.
    private final int basePaddingTop;

    private ArrowDirection arrowDirection = ArrowDirection.TOP;

    public BubbleLayout(Context context) {
        this(context, null);
    }

    public BubbleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        arrowWidth = 16 * density;
        arrowHeight = 8 * density;
        arrowOffset = 16 * density;
        cornerRadius = 4 * density;
        strokeWidth = Math.max(1f, density);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(FILL_COLOR);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(STROKE_COLOR);
        strokePaint.setStrokeWidth(strokeWidth);

        // A ViewGroup skips onDraw unless told otherwise.
        setWillNotDraw(false);

        basePaddingTop = getPaddingTop();
        applyArrowPadding();
    }

    public ArrowDirection getArrowDirection() {
        return arrowDirection;
    }

    /**
     * Moves the arrow to the given edge and redraws.
     */
    public void setArrowDirection(ArrowDirection arrowDirection) {
        if (arrowDirection == null) {
            return;
        }
        this.arrowDirection = arrowDirection;
        applyArrowPadding();
        invalidate();
    }

    // TOP is the only direction: the arrow takes room above the box.
    private void applyArrowPadding() {
        setPadding(getPaddingLeft(), basePaddingTop + (int) Math.ceil(arrowHeight), getPaddingRight(),
                getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = strokeWidth / 2f;
        float left = half;
        float top = arrowHeight + half;
        float right = getWidth() - half;
        float bottom = getHeight() - half;
        if (right <= left || bottom <= top) {
            return;
        }

        boxRect.set(left, top, right, bottom);
        bubblePath.reset();
        bubblePath.addRoundRect(boxRect, cornerRadius, cornerRadius, Path.Direction.CW);

        // Keep the arrow within the straight part of the top edge.
        float arrowLeft = Math.min(left + arrowOffset, right - cornerRadius - arrowWidth);
        arrowLeft = Math.max(arrowLeft, left + cornerRadius);
        arrowPath.reset();
        arrowPath.moveTo(arrowLeft, top);
        arrowPath.lineTo(arrowLeft + arrowWidth / 2f, half);
        arrowPath.lineTo(arrowLeft + arrowWidth, top);
        arrowPath.close();

        // One outline around box and arrow together, with no line across the arrow's base.
        bubblePath.op(arrowPath, Path.Op.UNION);

        canvas.drawPath(bubblePath, fillPaint);
        canvas.drawPath(bubblePath, strokePaint);
        super.onDraw(canvas);
    }
}
