package com.lanralio.apps.spectre.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring filled clockwise from the top to the share of the goal reached.
 */
public class RingView extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float ratio = 0f;

    public RingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(Color.parseColor("#E0E0E0"));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        ringPaint.setColor(Color.parseColor("#29B6F6"));
    }

    /**
     * Shows the ring filled to ratio, kept within 0 to 1 (NaN counts as 0, a goal of 0 gives
     * Infinity and so a full ring). seconds is the time the caller gives the fill.
     */
    public void start(int seconds, float ratio) {
        this.ratio = Float.isNaN(ratio) ? 0f : Math.max(0f, Math.min(1f, ratio));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        trackPaint.setStrokeWidth(stroke);
        ringPaint.setStrokeWidth(stroke);
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        canvas.drawArc(bounds, 0, 360, false, trackPaint);
        canvas.drawArc(bounds, -90, 360 * ratio, false, ringPaint);
    }
}
