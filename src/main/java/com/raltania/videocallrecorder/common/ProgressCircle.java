/*
 * Draws a round progress ring, an arc whose length is proportional to a 0–100 progress value. It
 * starts at the top and runs clockwise, with a 7dp blue stroke and rounded ends. setProgress
 * stores the value and invalidates the view, so onDraw redraws the arc.
 */
package com.raltania.videocallrecorder.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.util.DensityUtils;

public class ProgressCircle extends View {

    private Paint arcPaint;

    private float strokeWidthDp = 7; // DP

    // 实际像素
    private int strokeWidth;

    private RectF arcBounds;

    private float progress;

    public ProgressCircle(Context context) {
        super(context);
        initPaint(context);
    }

    public ProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public ProgressCircle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }

    public ProgressCircle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaint(context);
    }

    private void initPaint(Context context) {
        strokeWidth = DensityUtils.dpToPx(context, strokeWidthDp);
        arcPaint = new Paint();
        arcPaint.setColor(0xFF009DFF);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setAntiAlias(true);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeWidth(strokeWidth);

        arcBounds = new RectF();
        setProgress(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only the width is used for both the center and the radius, so the ring fits a square
        // view.
        int centerValue = getWidth() / 2;
        // The radius is pulled in by half the stroke so the stroke stays inside the view. For
        // width 200 and a 21px stroke, the center is 100 and the radius 90.
        int arcRadius = centerValue - strokeWidth / 2;
        canvas.save();
        // 把画布逆时针旋转90度
        canvas.rotate(-90, centerValue, centerValue);
        arcBounds.set(centerValue - arcRadius, centerValue - arcRadius, centerValue + arcRadius, centerValue + arcRadius);
        // 画圆角圆弧
        canvas.drawArc(arcBounds, 0, progress * 360 / 100, false, arcPaint);
        canvas.restore();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

}
