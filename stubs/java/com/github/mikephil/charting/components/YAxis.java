// Stand-in for the chart library, which no reachable registry serves: it holds only the
// members the app calls (plus what the chart needs internally to draw them).
package com.github.mikephil.charting.components;

/**
 * The value axis of the radar chart: the range mapped from the centre (minimum) to the rim
 * (maximum), and whether the ring values are labelled. An unset bound follows the data.
 */
public class YAxis {

    private boolean drawLabels = true;
    private Float axisMinimum;
    private Float axisMaximum;

    public void setDrawLabels(boolean enabled) {
        this.drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public void setAxisMinimum(float min) {
        this.axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        this.axisMaximum = max;
    }

    /** The set minimum, or null when it follows the data. */
    public Float getAxisMinimum() {
        return axisMinimum;
    }

    /** The set maximum, or null when it follows the data. */
    public Float getAxisMaximum() {
        return axisMaximum;
    }
}
