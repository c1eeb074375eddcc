// Stand-in for the chart library, which no reachable registry serves: it holds only the
// members the app calls (plus what the chart needs internally to draw them).
package com.github.mikephil.charting.components;

/**
 * Whether the chart draws its description. The app sets no description text (there is no setter
 * here), so the text is empty and an enabled description draws nothing visible.
 */
public class Description {

    private boolean enabled = true;
    private String text = "";

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getText() {
        return text;
    }
}
