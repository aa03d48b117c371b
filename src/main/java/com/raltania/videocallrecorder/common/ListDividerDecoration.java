/*
 * Separates RecyclerView items with dividers, either a line below each item (orientation 0) or a
 * bar to the right of each item (orientation 1). The constructors pick what is drawn: the theme's
 * listDivider drawable, plus a solid painted rectangle when a color is given. getItemOffsets
 * reserves dividerHeight pixels on the matching side, and onDraw paints the dividers into that gap
 * beneath the item views. Both must use the same orientation, or the dividers would overlap the
 * items.
 */
package com.raltania.videocallrecorder.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ListDividerDecoration extends RecyclerView.ItemDecoration {
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };

    private Drawable divider;
    private int orientation;
    private Paint dividerPaint;
    /**
     * Thickness in pixels, since it goes straight into setBounds and drawRect. It is 2 unless the
     * four-argument constructor sets it.
     */
    private int dividerHeight = 2;

    public ListDividerDecoration(Context context, int orientation) {
        // 1: vertical, 0: horizontal
        if (orientation != 1
                && orientation != 0) {
            throw new IllegalArgumentException("请输入正确的参数！");
        }

        this.orientation = orientation;
        // Reads the current theme's listDivider drawable. Divider may stay null if the theme
        // defines none, so the draw methods check before using it.
        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        divider = a.getDrawable(0);
        a.recycle();
    }

    public ListDividerDecoration(Context context, int orientation, int dividerHeight, int dividerColor) {
        this(context, orientation);
        this.dividerHeight = dividerHeight;
        // With this constructor both the drawable and this paint are set, so the rectangle is
        // drawn on top of the drawable in the same bounds.
        dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dividerPaint.setColor(dividerColor);
        dividerPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * 绘制水平方向Item分割线
     */
    private void drawHorizontalDividers(Canvas canvas, RecyclerView parent) {
        // Each line spans the parent's width inside its padding. It starts just below the child's
        // bottom margin: for bottom 300, margin 4 and height 2, it runs from 304 to 306.
        final int left = parent.getPaddingLeft();
        final int right = parent.getMeasuredWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + dividerHeight;
            if (divider != null) {
                // The drawable is stretched to dividerHeight rather than kept at its own intrinsic
                // height.
                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
            if (dividerPaint != null) {
                canvas.drawRect(left, top, right, bottom, dividerPaint);
            }
        }
    }

    /**
     * 绘制垂直方向Item分割线
     */
    private void drawVerticalDividers(Canvas canvas, RecyclerView parent) {
        // Each bar spans the parent's height inside its padding and starts just right of the
        // child's right margin.
        final int top = parent.getPaddingTop();
        final int bottom = parent.getMeasuredHeight() - parent.getPaddingBottom();
        final int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int left = child.getRight() + params.rightMargin;
            final int right = left + dividerHeight;
            if (divider != null) {
                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
            if (dividerPaint != null) {
                canvas.drawRect(left, top, right, bottom, dividerPaint);
            }
        }
    }

    /**
     * 由于显示分割线需要占用一定位置，故重写该方法使用Item间存在间距
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // The space is reserved where the divider is drawn: right of each item for 1, below it
        // for 0.
        if (orientation == 1) {
            outRect.set(0, 0, dividerHeight, 0);
        } else {
            outRect.set(0, 0, 0, dividerHeight);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);

        // Orientation 1 draws the vertical bars to the right of items, matching the right-hand
        // offset reserved above.
        if (orientation == 1) {
            drawVerticalDividers(c, parent);
        } else {
            drawHorizontalDividers(c, parent);
        }
    }

}
