/* Stand-in for MPAndroidChart 2.x's BarDataSet: a labelled list of bars and how to show them. */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class BarDataSet {

    private final List<BarEntry> yVals;
    private final String label;
    private float barSpacePercent;
    private int highLightAlpha;
    private int color = Color.GRAY;
    private boolean drawValues = true;

    public BarDataSet(List<BarEntry> yVals, String label) {
        this.yVals = yVals != null ? yVals : new ArrayList<BarEntry>();
        this.label = label;
    }

    public void setBarSpacePercent(float percent) {
        this.barSpacePercent = percent;
    }

    public void setHighLightAlpha(int alpha) {
        this.highLightAlpha = alpha;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setDrawValues(boolean enabled) {
        this.drawValues = enabled;
    }

    public List<BarEntry> getYVals() {
        return yVals;
    }

    public int getColor() {
        return color;
    }

    /** The entry at the given x index, or null when the set has none there. */
    public BarEntry getEntryForXIndex(int xIndex) {
        for (BarEntry entry : yVals) {
            if (entry.getXIndex() == xIndex) {
                return entry;
            }
        }
        return null;
    }
}
