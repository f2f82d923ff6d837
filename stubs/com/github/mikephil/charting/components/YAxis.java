/* Stand-in for MPAndroidChart 2.x's YAxis: keeps its settings, draws nothing. */
package com.github.mikephil.charting.components;

public class YAxis {

    private boolean enabled = true;
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private int labelCount;
    private boolean forceLabels;
    private float spaceTop;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
        this.drawAxisLine = enabled;
    }

    /**
     * The count is kept as given, whereas MPAndroidChart clamps it to between 2 and 25.
     */
    public void setLabelCount(int count, boolean force) {
        this.labelCount = count;
        this.forceLabels = force;
    }

    public void setSpaceTop(float percent) {
        this.spaceTop = percent;
    }
}
