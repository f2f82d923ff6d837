/*
 * Stand-in for MPAndroidChart 2.x's BarChart: a View that keeps its settings and draws one plain
 * filled bar per entry of its first data set, in that set's colour, heights scaled to the largest
 * value. No axes, labels, legend or touch handling.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

public class BarChart extends View {

    /** Share of each bar's slot that the bar fills, so that bars stand apart. */
    private static final float BAR_WIDTH_SHARE = 0.65f;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint barPaint = new Paint();

    private OnChartValueSelectedListener listener;
    private boolean drawBarShadow;
    private boolean drawValueAboveBar = true;
    private String description = "";
    private boolean scaleEnabled = true;
    private int maxVisibleValueCount;
    private boolean pinchZoom;
    private boolean drawGridBackground = true;
    private BarData data;

    public BarChart(Context context) {
        super(context);
        barPaint.setStyle(Paint.Style.FILL);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setStyle(Paint.Style.FILL);
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    public void setDrawBarShadow(boolean enabled) {
        this.drawBarShadow = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        this.drawValueAboveBar = enabled;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setScaleEnabled(boolean enabled) {
        this.scaleEnabled = enabled;
    }

    public void setMaxVisibleValueCount(int count) {
        this.maxVisibleValueCount = count;
    }

    public void setPinchZoom(boolean enabled) {
        this.pinchZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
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

    public void setData(BarData data) {
        this.data = data;
    }

    public BarData getData() {
        return data;
    }

    /** Nothing to recompute: onDraw reads the data as it is. */
    public void notifyDataSetChanged() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        BarDataSet set = data != null ? data.getDataSetByIndex(0) : null;
        if (set == null || set.getYVals().isEmpty()) {
            return;
        }
        List<BarEntry> entries = set.getYVals();
        float max = 0f;
        int slots = data.getXVals().size();
        for (BarEntry entry : entries) {
            max = Math.max(max, entry.getVal());
            slots = Math.max(slots, entry.getXIndex() + 1);
        }
        if (max <= 0f) {
            return;
        }
        float left = getPaddingLeft();
        float bottom = getHeight() - getPaddingBottom();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = bottom - getPaddingTop();
        if (width <= 0f || height <= 0f) {
            return;
        }
        float slot = width / slots;
        // The width comes from the fixed share alone. The data set's bar space percent is ignored
        // here, while MPAndroidChart uses that percent to space its bars.
        float barWidth = slot * BAR_WIDTH_SHARE;
        barPaint.setColor(set.getColor());
        for (BarEntry entry : entries) {
            // Values of zero or less get no bar in this stub, whereas MPAndroidChart draws
            // negative values as bars below the zero line.
            if (entry.getVal() <= 0f || entry.getXIndex() < 0) {
                continue;
            }
            float barLeft = left + entry.getXIndex() * slot + (slot - barWidth) / 2f;
            float top = bottom - entry.getVal() / max * height;
            canvas.drawRect(barLeft, top, barLeft + barWidth, bottom, barPaint);
        }
    }
}
