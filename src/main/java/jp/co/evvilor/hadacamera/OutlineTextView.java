/*
 * Draws its text twice to create an outline: first in general_bg with a filled stroke 2 dp wide,
 * then in general_text with a plain fill on top. The wider first pass shows only as a border
 * around the glyphs.
 */
package jp.co.evvilor.hadacamera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class OutlineTextView extends AppCompatTextView {

    Context context;
    Paint paint;

    public OutlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onDraw(Canvas c) {
        // layoutのtextViewに対して縁取る
        setTextColor(getResources().getColor(R.color.general_bg, null));
        paint = getPaint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // On a screen with density 3.0 this gives a 6-pixel stroke.
        float DENSITY = context.getResources().getDisplayMetrics().density;
        paint.setStrokeWidth(DENSITY * 2);
        super.onDraw(c);
        setTextColor(getResources().getColor(R.color.general_text, null));
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        super.onDraw(c);
    }
}
