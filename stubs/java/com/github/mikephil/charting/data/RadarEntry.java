// Stand-in for the chart library, which no reachable registry serves: it holds only the
// members the app calls (plus what the chart needs internally to draw them).
package com.github.mikephil.charting.data;

/** One value of a radar data set; its spoke is its position in the set. data is only attached. */
public class RadarEntry {

    private final float value;
    private final Object data;

    public RadarEntry(float value, Object data) {
        this.value = value;
        this.data = data;
    }

    public float getValue() {
        return value;
    }

    public Object getData() {
        return data;
    }
}
