// Stand-in for the chart library, which no reachable registry serves: it holds only the
// members the app calls (plus what the chart needs internally to draw them).
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;

import java.util.List;

/**
 * A radar (spider) chart. Spoke i carries entry i of every data set, the first spoke points up and
 * the rest follow clockwise. Values are scaled from the y-axis minimum (centre) to its maximum
 * (rim). Draws, in order: the web (spokes and five rings), the ring values, each data set as a
 * polygon (filled if asked, then outlined, with its values if their text size is above 0), the
 * x-axis labels past the spoke ends, then the legend and description.
 */
public class RadarChart extends View {

    private static final int WEB_RINGS = 5;

    private final XAxis xAxis = new XAxis();
    private final YAxis yAxis = new YAxis();
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    private RadarData data;
    private boolean rotationEnabled = true;
    private boolean drawWeb = true;
    /** Fraction (0 to 1) of each value's distance from the centre that is drawn; animated. */
    private float phaseY = 1f;
    private ValueAnimator animator;

    public RadarChart(Context context) {
        super(context);
    }

    public RadarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(RadarData data) {
        this.data = data;
        invalidate();
    }

    /** Kept only as a flag: this stand-in has no drag-to-rotate, and the chart never turns. */
    public void setRotationEnabled(boolean enabled) {
        this.rotationEnabled = enabled;
    }

    /** Whether the spokes and rings are drawn. */
    public void setDrawWeb(boolean enabled) {
        this.drawWeb = enabled;
        invalidate();
    }

    public YAxis getYAxis() {
        return yAxis;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    /** Grows the data polygons out from the centre over the given time. */
    public void animateY(int durationMillis) {
        if (animator != null) {
            animator.cancel();
        }
        phaseY = 0f;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseY = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.end(); // jumps to phase 1 and releases the animator
            animator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        List<IRadarDataSet> sets = data.getDataSets();
        int spokes = 0;
        float dataMin = Float.MAX_VALUE;
        float dataMax = -Float.MAX_VALUE;
        for (IRadarDataSet set : sets) {
            spokes = Math.max(spokes, set.getEntryCount());
            for (int i = 0; i < set.getEntryCount(); i++) {
                float v = set.getEntryForIndex(i).getValue();
                dataMin = Math.min(dataMin, v);
                dataMax = Math.max(dataMax, v);
            }
        }
        if (spokes == 0) {
            return;
        }
        float min = yAxis.getAxisMinimum() != null ? yAxis.getAxisMinimum() : Math.min(0f, dataMin);
        float max = yAxis.getAxisMaximum() != null ? yAxis.getAxisMaximum() : dataMax;
        if (max <= min) {
            max = min + 1f;
        }

        float density = getResources().getDisplayMetrics().density;
        float labelPx = xAxis.getTextSize() * density;
        float smallPx = 10f * density;
        float legendHeight = legend.isEnabled() ? smallPx * 2f : 0f;

        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom() - legendHeight;
        float cx = (left + right) / 2f;
        float cy = (top + bottom) / 2f;
        float radius = Math.min(right - left, bottom - top) / 2f - labelPx * 2f;
        if (radius <= 0) {
            return;
        }

        // Web: a spoke per axis and evenly spaced rings, not animated.
        if (drawWeb) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1f * density);
            paint.setColor(Color.argb(150, 122, 122, 122));
            for (int i = 0; i < spokes; i++) {
                canvas.drawLine(cx, cy, pointX(cx, radius, i, spokes), pointY(cy, radius, i, spokes), paint);
            }
            for (int ring = 1; ring <= WEB_RINGS; ring++) {
                float r = radius * ring / WEB_RINGS;
                path.reset();
                for (int i = 0; i < spokes; i++) {
                    lineOrMove(pointX(cx, r, i, spokes), pointY(cy, r, i, spokes), i == 0);
                }
                path.close();
                canvas.drawPath(path, paint);
            }
        }

        // Ring values along the first spoke.
        if (yAxis.isDrawLabelsEnabled()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(smallPx);
            paint.setColor(Color.DKGRAY);
            paint.setTextAlign(Paint.Align.LEFT);
            for (int ring = 0; ring <= WEB_RINGS; ring++) {
                float r = radius * ring / WEB_RINGS;
                String text = formatNumber(min + (max - min) * ring / WEB_RINGS);
                canvas.drawText(text, pointX(cx, r, 0, spokes) + 2f * density, pointY(cy, r, 0, spokes), paint);
            }
        }

        // Data sets in list order, each a closed polygon.
        for (IRadarDataSet set : sets) {
            int count = set.getEntryCount();
            if (count == 0) {
                continue;
            }
            path.reset();
            for (int i = 0; i < count; i++) {
                float r = scaled(set.getEntryForIndex(i).getValue(), min, max) * radius * phaseY;
                lineOrMove(pointX(cx, r, i, spokes), pointY(cy, r, i, spokes), i == 0);
            }
            path.close();
            if (set.isDrawFilledEnabled()) {
                int fill = set.getFillColor();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.argb(set.getFillAlpha(), Color.red(fill), Color.green(fill), Color.blue(fill)));
                canvas.drawPath(path, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f * density);
            paint.setColor(set.getColor());
            canvas.drawPath(path, paint);

            if (set.getValueTextSize() > 0f) {
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(set.getValueTextSize() * density);
                paint.setTextAlign(Paint.Align.CENTER);
                for (int i = 0; i < count; i++) {
                    float v = set.getEntryForIndex(i).getValue();
                    float r = scaled(v, min, max) * radius * phaseY;
                    canvas.drawText(formatNumber(v), pointX(cx, r, i, spokes),
                            pointY(cy, r, i, spokes) - 4f * density, paint);
                }
            }
        }

        // X-axis labels just past the end of each spoke, centred on it.
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(labelPx);
        paint.setColor(xAxis.getTextColor());
        paint.setTextAlign(Paint.Align.CENTER);
        float baselineShift = -(paint.ascent() + paint.descent()) / 2f;
        IndexAxisValueFormatter formatter = xAxis.getValueFormatter();
        float labelRadius = radius + labelPx;
        for (int i = 0; i < spokes; i++) {
            String text = formatter != null ? formatter.getFormattedValue(i) : String.valueOf(i);
            canvas.drawText(text, pointX(cx, labelRadius, i, spokes),
                    pointY(cy, labelRadius, i, spokes) + baselineShift, paint);
        }

        // Legend: a colour square and the label of each data set, along the bottom left.
        float textBase = getHeight() - getPaddingBottom() - smallPx * 0.5f;
        if (legend.isEnabled()) {
            paint.setTextSize(smallPx);
            paint.setTextAlign(Paint.Align.LEFT);
            float x = left;
            for (IRadarDataSet set : sets) {
                paint.setColor(set.getColor());
                canvas.drawRect(x, textBase - smallPx * 0.8f, x + smallPx * 0.8f, textBase, paint);
                x += smallPx * 1.2f;
                String label = set.getLabel() != null ? set.getLabel() : "";
                paint.setColor(Color.BLACK);
                canvas.drawText(label, x, textBase, paint);
                x += paint.measureText(label) + smallPx;
            }
        }

        // Description text at the bottom right (empty unless text is set, which the app never does).
        if (description.isEnabled() && !description.getText().isEmpty()) {
            paint.setTextSize(smallPx);
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setColor(Color.BLACK);
            canvas.drawText(description.getText(), right, textBase, paint);
        }
    }

    private void lineOrMove(float x, float y, boolean first) {
        if (first) {
            path.moveTo(x, y);
        } else {
            path.lineTo(x, y);
        }
    }

    private static float scaled(float value, float min, float max) {
        return (value - min) / (max - min);
    }

    /** Spoke i's angle in radians: spoke 0 points up, the rest follow clockwise. */
    private double spokeAngle(int i, int spokes) {
        return Math.toRadians(-90f + 360f * i / spokes);
    }

    private float pointX(float cx, float r, int i, int spokes) {
        return cx + r * (float) Math.cos(spokeAngle(i, spokes));
    }

    private float pointY(float cy, float r, int i, int spokes) {
        return cy + r * (float) Math.sin(spokeAngle(i, spokes));
    }

    private static String formatNumber(float v) {
        return v == Math.rint(v) ? String.valueOf(Math.round(v)) : String.valueOf(v);
    }
}
