// Stand-in for the chart library, which no reachable registry serves: it holds only the
// members the app calls (plus what the chart needs internally to draw them).
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

/** The labels drawn at the outer end of each spoke: text size (dp), colour and formatter. */
public class XAxis {

    private float textSize = 10f;
    private int textColor = 0xFF000000;
    private IndexAxisValueFormatter valueFormatter;

    /** Text size in dp. */
    public void setTextSize(float size) {
        this.textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setValueFormatter(IndexAxisValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    /** The formatter, or null when the spoke index itself is drawn. */
    public IndexAxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
