/*
 * Draws a focus mark, a plus-shaped cross centred on the point last passed to showCanvas, which
 * stores the coordinates and invalidates the view so onDraw repaints it.
 */
package jp.co.evvilor.hadacamera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CustomFocusView extends View {
    /**
     * Half the length of each arm, so each line spans 40 pixels; e.g. centre (100, 200) draws from
     * x 80 to 120 and from y 180 to 220.
     */
    private int HALF_OF_THE_LINE = 20;
    private int centerX = 0;
    private int centerY = 0;

    public CustomFocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showCanvas(int centerX, int centerY) {
        this.centerX = centerX;
        this.centerY = centerY;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();

        paint.setColor(getResources().getColor(R.color.focusmark_bg, null));
        paint.setStrokeWidth(4);

        canvas.drawLine(centerX - HALF_OF_THE_LINE,
                centerY,
                centerX + HALF_OF_THE_LINE,
                centerY,
                paint);
        canvas.drawLine(centerX,
                centerY - HALF_OF_THE_LINE,
                centerX,
                centerY + HALF_OF_THE_LINE,
                paint);
    }
}
