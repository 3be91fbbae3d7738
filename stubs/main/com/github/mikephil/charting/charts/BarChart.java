/*
 * Stand-in for MPAndroidChart (the 2.x API), which no registry here serves: only the members that
 * WaterActivityWeek calls, written for this app. BarChart draws the bars, their labels and the
 * goal line.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class BarChart extends View {
    /**
     * onDraw never draws this legend, unlike MPAndroidChart, which draws the legend unless it is
     * disabled.
     */
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    /**
     * onDraw never draws this axis either, whereas MPAndroidChart draws the right axis labels
     * while the axis is enabled.
     */
    private final YAxis axisRight = new YAxis();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;
    private String description = "";
    private boolean drawBarShadow = false;
    private boolean drawGridBackground = true;
    private float extraTopOffset = 0f;
    private float extraBottomOffset = 0f;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * This stub ignores its argument, unlike MPAndroidChart, where false turns off pinch and
     * double-tap zoom.
     */
    public void setScaleEnabled(boolean enabled) {
    }

    public void setTouchEnabled(boolean enabled) {
        setClickable(enabled);
    }

    /** The bars are drawn at their full height at once. */
    public void animateXY(int durationMillisX, int durationMillisY) {
        invalidate();
    }

    public void setDrawGridBackground(boolean draw) {
        drawGridBackground = draw;
    }

    public void setDrawBarShadow(boolean draw) {
        drawBarShadow = draw;
    }

    public void setExtraTopOffset(float offset) {
        extraTopOffset = offset;
    }

    public void setExtraBottomOffset(float offset) {
        extraBottomOffset = offset;
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    private float px(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private float sp(float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) {
            return;
        }
        BarDataSet dataSet = data.getDataSet();
        int count = data.getXVals().size();
        float labelSize = sp(xAxis.getTextSize());
        RectF content = viewPortHandler.getContentRect();
        content.set(0, px(extraTopOffset) + sp(data.getValueTextSize()), getWidth(),
                getHeight() - px(extraBottomOffset) - (xAxis.isEnabled() ? labelSize * 1.5f : 0));
        float max = axisLeft.getAxisMaxValue();
        if (Float.isNaN(max)) {
            max = 1f;
            for (BarEntry entry : dataSet.getEntries()) {
                max = Math.max(max, entry.getVal());
            }
        }
        float min = axisLeft.getAxisMinValue();
        float range = max - min;
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFF0F0F0);
            canvas.drawRect(content, paint);
        }
        float slot = content.width() / Math.max(count, 1);
        float barWidth = slot * (1f - dataSet.getBarSpacePercent() / 100f);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        for (BarEntry entry : dataSet.getEntries()) {
            float center = content.left + slot * (entry.getXIndex() + 0.5f);
            float top = content.bottom - content.height() * (entry.getVal() - min) / range;
            if (drawBarShadow) {
                paint.setColor(dataSet.getBarShadowColor());
                canvas.drawRect(center - barWidth / 2, content.top, center + barWidth / 2, content.bottom, paint);
            }
            paint.setColor(dataSet.getColor(entry.getXIndex()));
            canvas.drawRect(center - barWidth / 2, Math.max(top, content.top), center + barWidth / 2, content.bottom, paint);
            String value = data.getValueFormatter() == null ? "" + entry.getVal()
                    : data.getValueFormatter().getFormattedValue(entry.getVal(), entry, 0, viewPortHandler);
            paint.setTextSize(sp(data.getValueTextSize()));
            canvas.drawText(value, center, top - px(2), paint);
        }
        if (xAxis.isEnabled()) {
            paint.setColor(xAxis.getTextColor());
            paint.setTextSize(labelSize);
            for (int i = 0; i < count; i++) {
                canvas.drawText(data.getXVals().get(i), content.left + slot * (i + 0.5f), content.bottom + labelSize * 1.2f, paint);
            }
        }
        for (LimitLine line : axisLeft.getLimitLines()) {
            float y = content.bottom - content.height() * (line.getLimit() - min) / range;
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(line.getLineColor());
            paint.setStrokeWidth(px(line.getLineWidth()));
            paint.setPathEffect(line.getDashPathEffect());
            canvas.drawLine(content.left, y, content.right, y, paint);
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(line.getTextColor());
            paint.setTextSize(sp(line.getTextSize()));
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(line.getLabel(), content.right - px(4), y - px(3), paint);
            paint.setTextAlign(Paint.Align.CENTER);
        }
        if (!description.isEmpty()) {
            paint.setColor(0xFF000000);
            canvas.drawText(description, content.centerX(), content.top, paint);
        }
    }
}
