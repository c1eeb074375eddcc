// Stand-in for the chart library, which no reachable registry serves: it holds only the
// members the app calls (plus what the chart needs internally to draw them).
package com.github.mikephil.charting.formatter;

/** Maps a spoke index to the label at that position of the given array. */
public class IndexAxisValueFormatter {

    private final String[] values;

    public IndexAxisValueFormatter(String[] values) {
        this.values = values != null ? values.clone() : new String[0];
    }

    /** The label at the rounded index, or "" when the index is outside the array. */
    public String getFormattedValue(float value) {
        int index = Math.round(value);
        return index >= 0 && index < values.length && values[index] != null ? values[index] : "";
    }
}
